package solrafen.clouds.ibm.icos;

import solrafen.clouds.ibm.icos.IcosStorageAccess.AccessKeys;
import solrafen.clouds.ibm.icos.IcosStorageAccess.IbmCloudCredentials;
import solrafen.clouds.ibm.icos.IcosStorageAccess.WithAccessToken;
import solrafen.clouds.ibm.icos.IcosStorageAccess.WithApiKey;
import solrafen.clouds.ibm.icos.IcosStorageAccess.WithToken;
import solrafen.clouds.ibm.icos.oauth.DefaultTokenProvider;
import solrafen.clouds.ibm.icos.oauth.SimpleTokenManager;
import solrafen.clouds.ibm.icos.oauth.TokenProvider;
import solrafen.frameworks.remote.IdAndKeyAuthProvider;

/**
 * Provides access keys or a token provider for IBM Cloud Object Storage.
 */
public class IcosAuthProvider implements IdAndKeyAuthProvider {
	/**
	 * The token provider.
	 */
	private TokenProvider mTokenProvider;

	/**
	 * Used authentication,
	 */
	private IbmCloudCredentials mIbmCloudCredentials;
	
	/**
	 * Instances are created by IcosConnector.
	 */
	IcosAuthProvider() {}

	/* (non-Javadoc)
	 * @see solrafen.frameworks.remote.IdAndKeyAuthProvider#getAccessId()
	 */
	@Override
	public String getAccessId() {
		// Only AccessKeys credentials carry an access id. Token-based credentials return null,
		// which configureAuthFromConfig reads as "no access keys set yet".
		return mIbmCloudCredentials instanceof AccessKeys ? ((AccessKeys) mIbmCloudCredentials).getAccessKeyId() : null;
	}

	/* (non-Javadoc)
	 * @see solrafen.frameworks.remote.IdAndKeyAuthProvider#getSecretKey()
	 */
	@Override
	public String getSecretKey() {
		return mIbmCloudCredentials instanceof AccessKeys ? ((AccessKeys) mIbmCloudCredentials).getSecretAccessKey() : null;
	}

	/**
	 * Set the credentials to be used for authentication and create the matching token provider.
	 * @param pCredentials the credentials.
	 */
	void setIbmCloudCredentials(final IbmCloudCredentials pCredentials) {
		mIbmCloudCredentials = pCredentials;
		// AccessKeys get no token provider. Every other known type builds one here from the
		// credentials as they are now, so client id and secret must be filled in before this call.
		if (mIbmCloudCredentials instanceof AccessKeys) {
			// access keys need no token provider, and one set before must not stay
			mTokenProvider = null;
		} else if (mIbmCloudCredentials instanceof WithAccessToken) {
			mTokenProvider = new SimpleTokenManager(((WithAccessToken) mIbmCloudCredentials).getAccessToken());
		} else if (mIbmCloudCredentials instanceof WithToken) {
			final WithToken wt = (WithToken) mIbmCloudCredentials;
			// WithToken and WithApiKey both use DefaultTokenProvider, which receives the client id
			// and secret.
			mTokenProvider = new DefaultTokenProvider(wt.getToken(), wt.getClientId(), wt.getClientSecret());
		} else if (mIbmCloudCredentials instanceof WithApiKey) {
			final WithApiKey wk = (WithApiKey) mIbmCloudCredentials;
			mTokenProvider = new DefaultTokenProvider(wk.getApiKey(), wk.getClientId(), wk.getClientSecret());
		}
	}

	/**
	 * @param pIamEndpoint the IAM endpoint, applied to a DefaultTokenProvider only.
	 */
	void setIamEndpoint(String pIamEndpoint) {
		// Works only after setIbmCloudCredentials. Without a token provider (access keys, or no
		// credentials) the endpoint is dropped.
		if (pIamEndpoint == null || mTokenProvider == null) {
			return;
		}
		// Other providers, such as the SimpleTokenManager built for a raw access token, get no
		// endpoint.
		if (mTokenProvider instanceof DefaultTokenProvider) {
			((DefaultTokenProvider) mTokenProvider).setIamEndpoint(pIamEndpoint);
		}
	}
	
	/**
	 * @return the token provider.
	 */
	public TokenProvider getTokenProvider() {
		return mTokenProvider;
	}

	/**
	 * @param pTokenProvider the token provider.
	 */
	public void setTokenProvider(TokenProvider pTokenProvider) {
		mTokenProvider = pTokenProvider;
	}



}
