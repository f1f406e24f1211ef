/*
 * Holds the Google Cloud Storage connection settings (endpoint, compose segment limit and
 * credentials) and checks them with validate. The credentials are one of two subclasses, chosen by
 * Jackson from a "type" property, and each subclass has its own validate rule, which the outer
 * validate calls last. toSafeMap rewrites secret values inside a map that has a "credentials"
 * entry. Equality and hashing cover the endpoint, the segment limit and the credentials on top of
 * the base class fields; credential equality starts from the class and type and adds each
 * subclass's fields.
 */
package solrafen.clouds.google.gs;

import solrafen.frameworks.remote.CloudStorageAccess;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.HashMap;
import java.util.Map;

import org.jets3t.service.Constants;

/**
 * Connection definitions for a GS configuration.
 * 
 * 
 */
public class GsAccess extends CloudStorageAccess {

	/** The expected access type. */
	public static final String ALIAS = "google-gcs";


	/**
	 * Values of the "type" property that Jackson reads to pick the credentials subclass, as listed
	 * in the JsonSubTypes annotation below.
	 */
	private static final String TYPE_SERVICE_ACCOUNT = "service_account";
	private static final String TYPE_OAUTH = "oauth";

	/**
	 * Keys looked up in the nested credentials map by toSafeMap; their values are the ones it
	 * masks.
	 */
	private static final String ACCESS_TOKEN = "access_token";
	private static final String REFRESH_TOKEN = "refresh_token";
	private static final String PRIVATE_KEY = "private_key";
	private static final String CLIENT_ID = "client_id";

	/**
	 * Gate way to services. Defaults to the GS host name.
	 */
	private String mStorageEndpoint = Constants.GS_DEFAULT_HOSTNAME;
	

	/**
	 * One of the two credential subclasses; validate rejects a null value, so it must be set
	 * before validate is called.
	 */
	private GoogleCredentials mCredentials;

	/** Maximum number of segments in one compose request. */
	private int mMaxSegmentsPerCompose = 1024;

	String getBucket() {
		return mBucket;
	}

	void setBucket(String pContainer) {
		mBucket = pContainer;
	}

	public GoogleCredentials getCredentials() {
		return mCredentials;
	}

	void setCredentials(GoogleCredentials pCredentials) {
		mCredentials = pCredentials;
	}

	public String getStorageEndpoint() {
		return mStorageEndpoint;
	}

	void setStorageEndpoint(String pStorageEndpoint) {
		mStorageEndpoint = pStorageEndpoint;
	}

	public int getMaxSegmentsPerCompose() {
		return mMaxSegmentsPerCompose;
	}

	void setMaxSegmentsPerCompose(int pMaxSegmentsPerCompose) {
		mMaxSegmentsPerCompose = pMaxSegmentsPerCompose;
	}

	/**
	 * The checks run in this order, and the null check must come before mCredentials.validate() so
	 * the last line cannot throw a NullPointerException. A type other than ALIAS is passed to
	 * illegal with a message naming the found and expected values.
	 */
	protected void validate() throws IllegalStateException {
		if (!ALIAS.equals(getType())) {
			illegal("Illegal type [" + getType() + "]. Expecting [" + ALIAS + "]");
		}
		if (mCredentials == null)
			throw new IllegalStateException("No credentials defined.");
		if (mMaxSegmentsPerCompose <= 0)
			throw new IllegalStateException("Max segments in compose must be positive. Not [" + mMaxSegmentsPerCompose + "]");
		mCredentials.validate();
	}

	/**
	 * Rewrites the given map in place and returns the same instance. Only a non-null "credentials"
	 * entry is touched, and it must be a Map holding a String client id, or the casts throw
	 * ClassCastException. Tokens and the private key are replaced by a fixed placeholder only when
	 * present, so absent keys stay absent.
	 */
	protected HashMap<String, Object> toSafeMap(HashMap<String, Object> pMap) {
		if (pMap.get("credentials") != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> creds = (Map<String, Object>) pMap.get("credentials");
			if (creds.get(ACCESS_TOKEN) != null) {
				creds.put(ACCESS_TOKEN, "xxxxx");
			}
			if (creds.get(REFRESH_TOKEN) != null) {
				creds.put(REFRESH_TOKEN, "xxxxx");
			}
			if (creds.get(PRIVATE_KEY) != null) {
				creds.put(PRIVATE_KEY, "xxxxx");
			}
			// The client id keeps its text before the first hyphen: "abc-def" becomes "abc-xxxxx",
			// while an id with no hyphen or one starting with a hyphen (pos -1 or 0) is put back
			// unchanged.
			if (creds.get(CLIENT_ID) != null) {
				String cl = (String) creds.get(CLIENT_ID);
				int pos = cl.indexOf('-');
				if (pos > 0)
					cl = cl.substring(0, pos) + "-" + "xxxxx";
				creds.put(CLIENT_ID, cl);
			}
		}
		return pMap;
	}


	/**
	 * Mixes the base hash with the credentials, segment limit and endpoint using the usual 31
	 * multiplier, with null counting as 0; it uses the same fields as equals, so equal objects
	 * hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((mCredentials == null) ? 0 : mCredentials.hashCode());
		result = prime * result + mMaxSegmentsPerCompose;
		result = prime * result + ((mStorageEndpoint == null) ? 0 : mStorageEndpoint.hashCode());
		return result;
	}

	/**
	 * Base-class equality is checked first, then the exact runtime class, so a subclass instance
	 * never equals a GsAccess; the three fields are then compared with null-safe equals.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		GsAccess other = (GsAccess) obj;
		if (mCredentials == null) {
			if (other.mCredentials != null)
				return false;
		} else if (!mCredentials.equals(other.mCredentials))
			return false;
		if (mMaxSegmentsPerCompose != other.mMaxSegmentsPerCompose)
			return false;
		if (mStorageEndpoint == null) {
			if (other.mStorageEndpoint != null)
				return false;
		} else if (!mStorageEndpoint.equals(other.mStorageEndpoint))
			return false;
		return true;
	}

	/**
	 * Jackson reads the "type" property to choose the subclass, and visible=true also hands that
	 * property to setType, so getType returns the value from the JSON.
	 */
	@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true)
	@JsonSubTypes({@JsonSubTypes.Type(value = ServiceAccountCredentials.class, name = TYPE_SERVICE_ACCOUNT), @JsonSubTypes.Type(value = OAuthCredentials.class, name = TYPE_OAUTH), })
	static abstract class GoogleCredentials {
		private String mType;

		// Each subclass checks its own required fields and throws IllegalStateException when a
		// rule fails.
		abstract void validate();

		String getType() {
			return mType;
		}

		void setType(String pType) {
			mType = pType;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((mType == null) ? 0 : mType.hashCode());
			return result;
		}

		// Two credentials are equal only when they have the same runtime class and the same type
		// string; subclasses call this first and then compare their own fields.
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			GoogleCredentials other = (GoogleCredentials) obj;
			if (mType == null) {
				if (other.mType != null)
					return false;
			} else if (!mType.equals(other.mType))
				return false;
			return true;
		}

	}

	public static class ServiceAccountCredentials extends GoogleCredentials {

		private String mProjectId;
		private String mPrivateKeyId;
		private String mPrivateKey;
		private String mClientEmail;
		private String mClientId;
		private String mAuthUri;
		private String mTokenUri;
		private String mAuthProviderX509CertUrl;
		private String mClientX509CertUrl;

		ServiceAccountCredentials() {
			super();
		}

		/**
		 * A private key is required only when a key id is present; with no key id nothing is
		 * checked, so every field may be empty.
		 */
		@Override
		void validate() {
			if (!isEmpty(mPrivateKeyId)) {
				if (isEmpty(mPrivateKey))
					throw new IllegalStateException("Missing private key. id [" + mPrivateKeyId + "]");
			}
		}

		public String getProjectId() {
			return mProjectId;
		}

		void setProjectId(String pProjectId) {
			mProjectId = pProjectId;
		}

		String getPrivateKeyId() {
			return mPrivateKeyId;
		}

		void setPrivateKeyId(String pPrivateKeyId) {
			mPrivateKeyId = pPrivateKeyId;
		}

		String getPrivateKey() {
			return mPrivateKey;
		}

		void setPrivateKey(String pPrivateKey) {
			mPrivateKey = pPrivateKey;
		}

		public String getClientEmail() {
			return mClientEmail;
		}

		void setClientEmail(String pClientEmail) {
			mClientEmail = pClientEmail;
		}

		String getClientId() {
			return mClientId;
		}

		void setClientId(String pClientId) {
			mClientId = pClientId;
		}

		String getAuthUri() {
			return mAuthUri;
		}

		void setAuthUri(String pAuthUri) {
			mAuthUri = pAuthUri;
		}

		String getTokenUri() {
			return mTokenUri;
		}

		void setTokenUri(String pTokenUri) {
			mTokenUri = pTokenUri;
		}

		String getAuthProviderX509CertUrl() {
			return mAuthProviderX509CertUrl;
		}

		void setAuthProviderX509CertUrl(String pAuthProviderX509CertUrl) {
			mAuthProviderX509CertUrl = pAuthProviderX509CertUrl;
		}

		String getClientX509CertUrl() {
			return mClientX509CertUrl;
		}

		void setClientX509CertUrl(String pClientX509CertUrl) {
			mClientX509CertUrl = pClientX509CertUrl;
		}

		/**
		 * Hashes all nine fields on top of the type hash, matching the fields that equals
		 * compares.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result + ((mAuthProviderX509CertUrl == null) ? 0 : mAuthProviderX509CertUrl.hashCode());
			result = prime * result + ((mAuthUri == null) ? 0 : mAuthUri.hashCode());
			result = prime * result + ((mClientEmail == null) ? 0 : mClientEmail.hashCode());
			result = prime * result + ((mClientId == null) ? 0 : mClientId.hashCode());
			result = prime * result + ((mClientX509CertUrl == null) ? 0 : mClientX509CertUrl.hashCode());
			result = prime * result + ((mPrivateKey == null) ? 0 : mPrivateKey.hashCode());
			result = prime * result + ((mPrivateKeyId == null) ? 0 : mPrivateKeyId.hashCode());
			result = prime * result + ((mProjectId == null) ? 0 : mProjectId.hashCode());
			result = prime * result + ((mTokenUri == null) ? 0 : mTokenUri.hashCode());
			return result;
		}

		/**
		 * Each field is compared null-safely, so two nulls count as equal while a null and a value
		 * do not; the private key is part of the comparison.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!super.equals(obj))
				return false;
			if (getClass() != obj.getClass())
				return false;
			ServiceAccountCredentials other = (ServiceAccountCredentials) obj;
			if (mAuthProviderX509CertUrl == null) {
				if (other.mAuthProviderX509CertUrl != null)
					return false;
			} else if (!mAuthProviderX509CertUrl.equals(other.mAuthProviderX509CertUrl))
				return false;
			if (mAuthUri == null) {
				if (other.mAuthUri != null)
					return false;
			} else if (!mAuthUri.equals(other.mAuthUri))
				return false;
			if (mClientEmail == null) {
				if (other.mClientEmail != null)
					return false;
			} else if (!mClientEmail.equals(other.mClientEmail))
				return false;
			if (mClientId == null) {
				if (other.mClientId != null)
					return false;
			} else if (!mClientId.equals(other.mClientId))
				return false;
			if (mClientX509CertUrl == null) {
				if (other.mClientX509CertUrl != null)
					return false;
			} else if (!mClientX509CertUrl.equals(other.mClientX509CertUrl))
				return false;
			if (mPrivateKey == null) {
				if (other.mPrivateKey != null)
					return false;
			} else if (!mPrivateKey.equals(other.mPrivateKey))
				return false;
			if (mPrivateKeyId == null) {
				if (other.mPrivateKeyId != null)
					return false;
			} else if (!mPrivateKeyId.equals(other.mPrivateKeyId))
				return false;
			if (mProjectId == null) {
				if (other.mProjectId != null)
					return false;
			} else if (!mProjectId.equals(other.mProjectId))
				return false;
			if (mTokenUri == null) {
				if (other.mTokenUri != null)
					return false;
			} else if (!mTokenUri.equals(other.mTokenUri))
				return false;
			return true;
		}

	}

	public static class OAuthCredentials extends GoogleCredentials {

		private String mClientId;
		private String mClientSecret;
		private String mProjectId;
		private String mAccessToken;
		private String mRefreshToken;
		/**
		 * Token expiration as a long; validate treats zero as unset.
		 */
		private long mTokenExpiration;

		OAuthCredentials() {
			super();
		}

		/**
		 * Every OAuth field is required: client id and secret, project id, both tokens and a
		 * non-zero expiration, checked in that order, so the first failing group decides the
		 * message.
		 */
		@Override
		void validate() {
			if (isEmpty(mClientId) || isEmpty(mClientSecret)) {
				throw new IllegalStateException("Invalid client definition.");
			}
			if (isEmpty(mProjectId))
				throw new IllegalStateException("No project id.");

			if (isEmpty(mAccessToken) || isEmpty(mRefreshToken) || mTokenExpiration == 0)
				throw new IllegalStateException("Invalid token definition");
		}

		public String getClientId() {
			return mClientId;
		}

		void setClientId(String pClientId) {
			mClientId = pClientId;
		}

		String getClientSecret() {
			return mClientSecret;
		}

		void setClientSecret(String pClientSecret) {
			mClientSecret = pClientSecret;
		}

		public String getProjectId() {
			return mProjectId;
		}

		void setProjectId(String pProjectId) {
			mProjectId = pProjectId;
		}

		String getAccessToken() {
			return mAccessToken;
		}

		void setAccessToken(String pAccessToken) {
			mAccessToken = pAccessToken;
		}

		String getRefreshToken() {
			return mRefreshToken;
		}

		void setRefreshToken(String pRefreshToken) {
			mRefreshToken = pRefreshToken;
		}

		public long getTokenExpiration() {
			return mTokenExpiration;
		}

		void setTokenExpiration(long pTokenExpiration) {
			mTokenExpiration = pTokenExpiration;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result + ((mAccessToken == null) ? 0 : mAccessToken.hashCode());
			result = prime * result + ((mClientId == null) ? 0 : mClientId.hashCode());
			result = prime * result + ((mClientSecret == null) ? 0 : mClientSecret.hashCode());
			result = prime * result + ((mProjectId == null) ? 0 : mProjectId.hashCode());
			result = prime * result + ((mRefreshToken == null) ? 0 : mRefreshToken.hashCode());
			// Folds the 64-bit expiration into an int by XORing its high and low halves; for
			// example 2^32 + 5 gives 1 xor 5 = 4.
			result = prime * result + (int) (mTokenExpiration ^ (mTokenExpiration >>> 32));
			return result;
		}

		/**
		 * Compares the tokens, client values, project id and expiration after the base type check;
		 * the expiration uses primitive comparison.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!super.equals(obj))
				return false;
			if (getClass() != obj.getClass())
				return false;
			OAuthCredentials other = (OAuthCredentials) obj;
			if (mAccessToken == null) {
				if (other.mAccessToken != null)
					return false;
			} else if (!mAccessToken.equals(other.mAccessToken))
				return false;
			if (mClientId == null) {
				if (other.mClientId != null)
					return false;
			} else if (!mClientId.equals(other.mClientId))
				return false;
			if (mClientSecret == null) {
				if (other.mClientSecret != null)
					return false;
			} else if (!mClientSecret.equals(other.mClientSecret))
				return false;
			if (mProjectId == null) {
				if (other.mProjectId != null)
					return false;
			} else if (!mProjectId.equals(other.mProjectId))
				return false;
			if (mRefreshToken == null) {
				if (other.mRefreshToken != null)
					return false;
			} else if (!mRefreshToken.equals(other.mRefreshToken))
				return false;
			if (mTokenExpiration != other.mTokenExpiration)
				return false;
			return true;
		}

	}
}
