/*
 * Holds the credential and token-service settings for an S3-compatible object store on top of the
 * inherited S3 configuration, and switches off several S3 features for it. Values come in through
 * initFrom for a fresh load with fixed defaults, or doUpdateFrom to overlay changed keys. They go
 * back out through doToProperties. Each of these overrides calls the superclass first, so the
 * inherited S3 keys are handled before the ones here.
 */
package solrafen.clouds.ibm.icos;

import solrafen.clouds.aws.s3.S3Options;
import solrafen.clouds.aws.s3.S3ServiceConfig;
import solrafen.frameworks.config.ConfigProps;

import java.util.Properties;

public class IcosServiceConfig extends S3ServiceConfig implements IcosConstants
{

	/**
	 * After initFrom, each of these fields is null when its key is absent, except the credential
	 * type and the token endpoint, which get defaults.
	 */
	private String mCredentialType;
	private String mAccessKey;
	private String mAccessToken;
	private String mToken;
	private String mApiKey;
	private String mIamEndpoint;
	private String mIbmServiceInstanceId;
	private String mIamDefaultClientId;
	private String mIamDefaultClientSecret;

	public IcosServiceConfig(final Properties pProps) {
		super(pProps);

		// These run after the superclass constructor, so they replace whatever storage class and
		// encryption it set up. Encryption is off and the key id is the empty string rather than
		// null.
		getJets3tConfig().setStorageClass(S3Options.StorageClass.STANDARD);
		getJets3tConfig().setServerSideEncryption(S3Options.ServerSideEncryption.NONE);
		getJets3tConfig().setServerSideEncryptionKeyId("");
	}

	@Override
	protected void initFrom(final ConfigProps pProps) {
		super.initFrom(pProps);

		// For a fresh load, an absent key falls back to a fixed default, not to the current field
		// value. So nothing from an earlier load survives a second initFrom.
		mCredentialType = pProps.getStringProperty("solrafen.ibm-icos.credentials.type", AS_ICOS_CREDENTIAL_TYPE_DEF);
		mAccessKey = pProps.getStringProperty("solrafen.ibm-icos.credentials.access-key", null);
		mAccessToken = pProps.getStringProperty("solrafen.ibm-icos.credentials.access-token", null);
		mToken = pProps.getStringProperty("solrafen.ibm-icos.credentials.token", null);
		mApiKey = pProps.getStringProperty("solrafen.ibm-icos.credentials.api-key", null);
		mIamEndpoint = pProps.getStringProperty("solrafen.ibm-icos.iam.endpoint", "https://iam.ng.bluemix.net/oidc/token");
		mIbmServiceInstanceId = pProps.getStringProperty("solrafen.ibm-icos.ibm.service.instance-id", null);
		mIamDefaultClientId = pProps.getStringProperty("solrafen.ibm-icos.iam.default-client-id", null);
		mIamDefaultClientSecret = pProps.getStringProperty("solrafen.ibm-icos.iam.default-client-secret", null);
	}

	@Override
	protected void doUpdateFrom(final ConfigProps pProps) {
		super.doUpdateFrom(pProps);

		// For an overlay, each getter supplies the current value as the default, so a key missing
		// from pProps leaves its field unchanged. For example, an update holding only the api-key
		// key changes mApiKey and nothing else.
		mCredentialType = pProps.getStringProperty("solrafen.ibm-icos.credentials.type", getCredentialType());
		mAccessKey = pProps.getStringProperty("solrafen.ibm-icos.credentials.access-key", getAccessKey());
		mAccessToken = pProps.getStringProperty("solrafen.ibm-icos.credentials.access-token", getAccessToken());
		mToken = pProps.getStringProperty("solrafen.ibm-icos.credentials.token", getToken());
		mApiKey = pProps.getStringProperty("solrafen.ibm-icos.credentials.api-key", getApiKey());
		mIamEndpoint = pProps.getStringProperty("solrafen.ibm-icos.iam.endpoint", getIamEndpoint());
		mIbmServiceInstanceId = pProps.getStringProperty("solrafen.ibm-icos.ibm.service.instance-id", getIbmServiceInstanceId());
		mIamDefaultClientId = pProps.getStringProperty("solrafen.ibm-icos.iam.default-client-id", getIamDefaultClientId());
		mIamDefaultClientSecret = pProps.getStringProperty("solrafen.ibm-icos.iam.default-client-secret", getIamDefaultClientSecret());
	}

	@Override
	protected void doToProperties(final Properties pProps) {
		super.doToProperties(pProps);

		// Null fields are skipped because Properties rejects null values. So the output only has
		// keys for fields that are set, and feeding it back through doUpdateFrom keeps unset
		// fields as they are.
		if (getCredentialType() != null)
			pProps.setProperty("solrafen.ibm-icos.credentials.type", String.valueOf(getCredentialType()));
		if (getAccessKey() != null)
			pProps.setProperty("solrafen.ibm-icos.credentials.access-key", String.valueOf(getAccessKey()));
		if (getAccessToken() != null)
			pProps.setProperty("solrafen.ibm-icos.credentials.access-token", String.valueOf(getAccessToken()));
		if (getToken() != null)
			pProps.setProperty("solrafen.ibm-icos.credentials.token", String.valueOf(getToken()));
		if (getApiKey() != null)
			pProps.setProperty("solrafen.ibm-icos.credentials.api-key", String.valueOf(getApiKey()));
		if (getIamEndpoint() != null)
			pProps.setProperty("solrafen.ibm-icos.iam.endpoint", String.valueOf(getIamEndpoint()));
		if (getIbmServiceInstanceId() != null)
			pProps.setProperty("solrafen.ibm-icos.ibm.service.instance-id", String.valueOf(getIbmServiceInstanceId()));
		if (getIamDefaultClientId() != null)
			pProps.setProperty("solrafen.ibm-icos.iam.default-client-id", String.valueOf(getIamDefaultClientId()));
		if (getIamDefaultClientSecret() != null)
			pProps.setProperty("solrafen.ibm-icos.iam.default-client-secret", String.valueOf(getIamDefaultClientSecret()));
	}

	/**
	 * @return the credentialType
	 */
	public String getCredentialType() {
		return mCredentialType;
	}

	/**
	 * @return the accessKey
	 */
	public String getAccessKey() {
		return mAccessKey;
	}

	/**
	 * @return the accessToken
	 */
	public String getAccessToken() {
		return mAccessToken;
	}

	/**
	 * @return the token
	 */
	public String getToken() {
		return mToken;
	}

	/**
	 * @return the apiKey
	 */
	public String getApiKey() {
		return mApiKey;
	}

	/**
	 * @return the iamEndpoint
	 */
	public String getIamEndpoint() {
		return mIamEndpoint;
	}

	/**
	 * @return the ibmServiceInstanceId
	 */
	public String getIbmServiceInstanceId() {
		return mIbmServiceInstanceId;
	}

	/**
	 * @return the iamDefaultClientId
	 */
	public String getIamDefaultClientId() {
		return mIamDefaultClientId;
	}

	/**
	 * @return the iamDefaultClientSecret
	 */
	public String getIamDefaultClientSecret() {
		return mIamDefaultClientSecret;
	}

	@Override
	public IcosServiceConfig clone() {
		// The cast holds only if the superclass clone keeps the runtime class, as Object.clone
		// does.
		return (IcosServiceConfig)super.clone();
	}

	/**
	 * This and the overrides below return constants, so no property can turn these S3 features
	 * back on for this store.
	 */
	@Override
	public boolean isEc2LocationDetectionEnabled() {
		return false;
	}

	@Override
	public boolean isInputUriUseDnsBucket() {
		return false;
	}

	/**
	 * Null means this service has no default Solrafen transfer metadata key.
	 */
	@Override
	protected String getDefaultSolrafenTransferMetaKey() {
		return null;
	}

	@Override
	public boolean hasS3FoxFolderSupport() {
		return false;
	}

	@Override
	public boolean isCheckBucketTransfer() {
		return false;
	}

	@Override
	public boolean isRetrieveBucketVersioning() {
		return false;
	}

	@Override
	public boolean isBucketVersioningAssumed() {
		return false;
	}

	@Override
	public boolean isIoMonitoringAutoEnabled() {
		return false;
	}

	/**
	 * Resets the iam endpoint
	 */
	public void setIamEndpoint(final String pIamEndpoint) {
		// Setting null here makes doToProperties leave out the endpoint key, and a later
		// doUpdateFrom without that key keeps the null.
		mIamEndpoint = pIamEndpoint;
	}

	/**
	 * Resets the ibmServiceInstanceId
	 */
	public void setIbmServiceInstanceId(final String pIbmServiceInstanceId) {
		// Only the token-service and instance fields have setters; the credential fields change
		// only through initFrom and doUpdateFrom.
		mIbmServiceInstanceId = pIbmServiceInstanceId;
	}

	/**
	 * Resets the iamDefaultClientId
	 */
	public void setIamDefaultClientId(final String pIbmServiceDefaultClientId) {
		// This is what a later doUpdateFrom keeps as the client id when its properties lack the
		// default-client-id key.
		mIamDefaultClientId = pIbmServiceDefaultClientId;
	}

	/**
	 * Resets the iamDefaultClientSecret
	 */
	public void setIamDefaultClientSecret(final String pDefaultClientSecret) {
		// Like every field here, this is written out as a property by doToProperties whenever it
		// is non-null.
		mIamDefaultClientSecret = pDefaultClientSecret;
	}
}
