/*
 * Holds the settings for a storage location of type ibm-icos: an endpoint, a bucket folded into
 * the URI path, and one of five kinds of credentials. authFromConfiguration turns a service
 * configuration into a credential object, mostly by adding a "type" field to a JSON snippet so the
 * Jackson subtype mapping on IbmCloudCredentials picks the class. validate checks the location and
 * then asks the credential to check itself, and toSafeMap masks secret values in a map form of the
 * settings. Credential classes compare by type and fields, and clone gives nested token or API key
 * objects their own copies.
 */
package solrafen.clouds.ibm.icos;

import solrafen.clouds.ibm.icos.oauth.ApiKey;
import solrafen.clouds.ibm.icos.oauth.Token;
import solrafen.frameworks.remote.CloudStorageAccess;
import solrafen.frameworks.util.json.Json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IcosStorageAccess extends CloudStorageAccess {

  final static Logger sLog = LoggerFactory.getLogger(IcosStorageAccess.class);
  /**
   * Type name that validate requires getType() to equal; any other type is rejected with a message
   * naming this alias.
   */
  public static final String ALIAS = "ibm-icos";

  public static final String IAM_COOKIE = "iam_cookie";
  public static final String SECRET_ACCESS_KEY = "secret_access_key";

  // simple classes as credentials
  public static final String CREDENTIAL_TYPE_SERVICE      = "service";
  public static final String CREDENTIAL_TYPE_ACCESS_KEY   = "access_key";
  public static final String CREDENTIAL_TYPE_ACCESS_TOKEN = "access_token";

  // token based credentials
  public static final String CREDENTIAL_TYPE_TOKEN        = "token";
  public static final String CREDENTIAL_TYPE_API_KEY      = "api_key";

  /**
   * Key names used in the map and JSON forms of the settings; toSafeMap uses APIKEY_KEY to find
   * the key string inside the nested api_key map.
   */
  static final String ACCESS_TOKEN_KEY = "access_token";
  static final String REFRESH_TOKEN_KEY = "refresh_token";
  static final String APIKEY_KEY = "apikey";
  static final String IAM_COOKIE_KEY = "iam_cookie";
  static final String CLIENT_SECRET = "client_secret";

  // Injects the "type" field right after the first '{' so the polymorphic deserializer can pick the class
  private static String injectType(String pType, String pJson) {
    // A null snippet stays null, and text without any brace is returned unchanged, with no type
    // added.
    if(pJson == null)
      return null;
    // Only the first brace gets the field, so {"accessKeyId":"a"} with type access_key becomes
    // {"type" : "access_key","accessKeyId":"a"}, and nested objects further in are left alone.
    int ndx = pJson.indexOf('{');
    if(ndx < 0)
      return pJson;
    return pJson.substring(0, ndx+1)+"\"type\" : \""+pType+"\","+pJson.substring(ndx+1);
  }

  /**
   * Builds credentials from the configured credential type. The configuration names use hyphens
   * (access-key) while the subtype names use underscores (access_key). Any type not listed,
   * service included, leaves the result null. Any exception, including a null type reaching the
   * string switch, is rethrown as IllegalStateException with the cause kept.
   */
  public static IbmCloudCredentials authFromConfiguration(IcosServiceConfig pCfg)
  {
    IbmCloudCredentials auth = null;
    try {
      final Json json = new Json(false,false);
      switch(pCfg.getCredentialType())
      {
      case "access-key":
        // The configured string must be a JSON object; the injected type lets the subtype mapping
        // resolve it to AccessKeys before the cast. The token and api-key cases below work the
        // same way.
        auth = (IbmCloudCredentials) json.deserialize(injectType(IcosStorageAccess.CREDENTIAL_TYPE_ACCESS_KEY,pCfg.getAccessKey()), AccessKeys.class);
        break;
      case "access-token":
        // A plain access token string has no JSON form, so this case builds the object directly
        // and sets the token on it.
        WithAccessToken wat = new WithAccessToken();
        wat.setAccessToken(pCfg.getAccessToken());
        auth = wat;
        break;
      case "token":
        auth = (IbmCloudCredentials) json.deserialize(IcosStorageAccess.injectType(IcosStorageAccess.CREDENTIAL_TYPE_TOKEN, pCfg.getToken()),WithToken.class);
        break;
      case "api-key":
        auth = (IbmCloudCredentials) json.deserialize(IcosStorageAccess.injectType(IcosStorageAccess.CREDENTIAL_TYPE_API_KEY,pCfg.getApiKey()),WithApiKey.class);
        break;
      }
    } catch (Exception io) {
      throw new IllegalStateException("Could not build credentials",io);
    }
    return auth;
  }

  /**
   * Host the storage is reached at; validate rejects it when null or empty.
   */
  private String mEndpoint;
  private IbmCloudCredentials mCredentials;

  protected IcosStorageAccess() {}

  protected String getBucket() {
    return mBucket;
  }

  protected void setBucket(String pContainer) {
    this.mBucket = pContainer;
  }

  /**
   * Lets the superclass parse the URI first, since the bucket and path are only set after that. A
   * non-empty bucket is then put in front of the path, so bucket data with path /x/y becomes
   * /data/x/y. A null or empty bucket leaves the path as parsed.
   */
  @Override
  protected void takeValuesFrom(final URI pUri) {
    super.takeValuesFrom(pUri);
    if(mBucket != null && !mBucket.isEmpty())
      this.setPath("/"+mBucket + getPath());
  }

  /**
   * Checks run in order: type must be ibm-icos, credentials must be present, endpoint must be
   * non-empty, and only then the credential's own validate runs, so each kind adds its own rules
   * on top.
   */
  protected void validate() throws IllegalStateException {
    if (!ALIAS.equals(getType()))
      illegal("Illegal type [" + getType() + "]. Expecting one of [" + ALIAS + "]");
    if (mCredentials == null) {
      illegal("No credential provided for [" + getType() + "].");
    }
    if(isEmpty(mEndpoint))
      illegal("Null or empty endpoint not allowed");
    mCredentials.validate();
  }

  /**
   * Keys masked directly in the credentials map; the token keys are masked inside its nested token
   * map instead.
   */
  private static final String[] SENSITIVE_CREDS_KEYS = {"secret_access_key","client_secret"};
  private static final String[] SENSITIVE_TOKEN_KEYS = {"access_token","refresh_token","iam_cookie"};

  /**
   * Masks secrets in place in the given map, which is also the return value, so the caller's map
   * and its nested maps are changed. Only keys holding a non-null value are replaced by xxxxx;
   * absent keys are not added. The credentials entry and its api_key and token entries must be
   * maps, or the casts throw ClassCastException.
   */
  protected HashMap<String, Object> toSafeMap(final HashMap<String, Object> pMap){
    // lets obfuscate secret access key and client secret
    if(pMap.get("credentials") != null) {
      @SuppressWarnings("unchecked")
      final
      Map<String,Object> creds = (Map<String, Object>) pMap.get("credentials");
      for(String key : SENSITIVE_CREDS_KEYS)
        if(creds.get(key)!=null)
          creds.put(key,"xxxxx");
      // lets obfuscate apikey
      if(creds.get(CREDENTIAL_TYPE_API_KEY) != null) {
        @SuppressWarnings("unchecked")
        final
        Map<String,Object> capik = (Map<String, Object>) creds.get(CREDENTIAL_TYPE_API_KEY);
        if(capik.get(APIKEY_KEY)!=null)
          capik.put(APIKEY_KEY,"xxxxx");
      }
      // lets obfuscate token stuff
      if(creds.get(CREDENTIAL_TYPE_TOKEN) != null)
      {
        @SuppressWarnings("unchecked")
        final
        Map<String,Object> ctok = (Map<String, Object>) creds.get(CREDENTIAL_TYPE_TOKEN);
        for(String key : SENSITIVE_TOKEN_KEYS)
          if(ctok.get(key)!=null)
            ctok.put(key,"xxxxx");
      }
    }
    return pMap;
  }

  /*=============================================================================================*/

  public String getEndpoint() {
    return mEndpoint;
  }

  public IbmCloudCredentials getCredentials() {
    return mCredentials;
  }

  public void setEndpoint(String pEndpoint) {
    this.mEndpoint = pEndpoint;
  }

  public void setCredentials(IbmCloudCredentials pCredentials) {
    this.mCredentials = pCredentials;
  }

  /**
   * Extends the superclass hash with credentials and endpoint, the same fields equals compares, so
   * equal objects hash alike.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result
        + ((mCredentials == null) ? 0 : mCredentials.hashCode());
    result = prime * result
        + ((mEndpoint == null) ? 0 : mEndpoint.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    // Requires the exact class, so a subclass instance never equals this one even with the same
    // field values.
    if (getClass() != obj.getClass())
      return false;
    IcosStorageAccess other = (IcosStorageAccess) obj;
    if (mCredentials == null) {
      if (other.mCredentials != null)
        return false;
    } else if (!mCredentials.equals(other.mCredentials))
      return false;
    if (mEndpoint == null) {
      if (other.mEndpoint != null)
        return false;
    } else if (!mEndpoint.equals(other.mEndpoint))
      return false;
    return true;
  }

  /*=============================================================================================*/

  @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type",visible=true)
  @JsonSubTypes({ @JsonSubTypes.Type(value = ServiceCredentials.class, name = CREDENTIAL_TYPE_SERVICE),
    @JsonSubTypes.Type(value = IcosStorageAccess.AccessKeys.class,name = CREDENTIAL_TYPE_ACCESS_KEY),
    @JsonSubTypes.Type(value = WithAccessToken.class, name = CREDENTIAL_TYPE_ACCESS_TOKEN),
    @JsonSubTypes.Type(value = WithToken.class, name = CREDENTIAL_TYPE_TOKEN),
    @JsonSubTypes.Type(value = WithApiKey.class, name = CREDENTIAL_TYPE_API_KEY)})
  /*=============================================================================================*/
  public abstract static class IbmCloudCredentials implements Cloneable {
    private String mType;

    // Kind-specific checks, called last by the outer validate; failures are reported through
    // illegal.
    abstract void validate();

    // Always throws, so a check that calls it ends the validate run there.
    protected void illegal(final String pMsg) throws IllegalStateException {
      throw new IllegalStateException(pMsg);
    }

    String getType() {
      return mType;
    }

    void setType(final String pType) {
      this.mType = pType;
    }

    // Shallow copy from Object.clone; the exception cannot occur because the class implements
    // Cloneable, and is mapped to IllegalStateException only because the checked exception must be
    // handled.
    @Override
    public IbmCloudCredentials clone() {
      try {
        return(IbmCloudCredentials)super.clone();
      }
      catch(CloneNotSupportedException e) {
        throw new IllegalStateException();
      }
    }

    // Hashes only the type, so each subclass folds its own fields on top of this value.
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((mType == null) ? 0 : mType.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      IbmCloudCredentials other = (IbmCloudCredentials) obj;
      if (mType == null) {
        if (other.mType != null)
          return false;
      } else if (!mType.equals(other.mType))
        return false;
      return true;
    }

    // Only ServiceCredentials overrides this to return true.
    boolean isService() {
      return false;
    }
  }

  /**
   * Client id and secret pair shared by service, token and API key credentials; toSafeMap masks
   * the client_secret value when present.
   */
  public interface HasClientId {
    String getClientId();
    void setClientId(final String pClientId);
    String getClientSecret();
    void setClientSecret(final  String pClientSecret);
  }

  /*=============================================================================================*/
  public static class ServiceCredentials extends  IbmCloudCredentials implements HasClientId {
    private String mClientId;
    private String mClientSecret;

    /**
     * Only sets the type; id and secret stay null until set.
     */
    ServiceCredentials() {
      super.setType(CREDENTIAL_TYPE_SERVICE);
    }

    public ServiceCredentials(final String pClientId,final String pClientSecret) {
      this();
      mClientId = pClientId;
      mClientSecret = pClientSecret;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = super.hashCode();
      result = prime * result + ((mClientId == null) ? 0 : mClientId.hashCode());
      result = prime * result + ((mClientSecret == null) ? 0 : mClientSecret.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (!super.equals(obj))
        return false;
      if (getClass() != obj.getClass())
        return false;
      ServiceCredentials other = (ServiceCredentials) obj;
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
      return true;
    }

    @Override
    void validate() {
    }

    @Override
    boolean isService() {
      return true;
    }

    @Override
    public String getClientId() {
      return mClientId;
    }

    @Override
    public void setClientId(String pClientId) {
      mClientId = pClientId;
    }

    @Override
    public String getClientSecret() {
      return mClientSecret;
    }

    @Override
    public void setClientSecret(String pClientSecret) {
      mClientSecret = pClientSecret;
    }
  }

  /*=============================================================================================*/
  public static class AccessKeys extends IbmCloudCredentials {
    private String mAccessKeyId;
    private String mSecretAccessKey;

    AccessKeys() {
      super.setType(CREDENTIAL_TYPE_ACCESS_KEY);
    }

    public AccessKeys(final String pAccessKeyId,final String pSecretAccessKey) {
      this();
      mAccessKeyId = pAccessKeyId;
      mSecretAccessKey = pSecretAccessKey;
    }

    /**
     * Both fields are immutable strings, so the shallow copy from the base clone is enough here.
     */
    @Override
    public AccessKeys clone() {
      return (AccessKeys)super.clone();
    }

    @Override
    public void validate() throws IllegalStateException {
      if (isEmpty(mAccessKeyId))
        illegal("Access key id must not be null or empty.");
      if (isEmpty(mSecretAccessKey))
        illegal("Secret access key must not be null or empty.");
    }

    /**
     * Marked JsonIgnore so the check is not written to JSON as a property beside the id.
     */
    @JsonIgnore
    public boolean hasAccessKeyId() {
        return !isEmpty(mAccessKeyId);
    }

    public String getAccessKeyId() {
      return mAccessKeyId;
    }

    @JsonIgnore
    public boolean hasSecretAccessKey() {
        return !isEmpty(mSecretAccessKey);
    }

    public String getSecretAccessKey() {
      return mSecretAccessKey;
    }

    public void setAccessKeyId(final String pAccessKeyId) {
      mAccessKeyId = pAccessKeyId;
    }

    public void setSecretAccessKey(final String pSecretAccessKey) {
      mSecretAccessKey = pSecretAccessKey;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = super.hashCode();
      result = prime * result + ((mAccessKeyId == null) ? 0 : mAccessKeyId.hashCode());
      result = prime * result + ((mSecretAccessKey == null) ? 0 : mSecretAccessKey.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (!super.equals(obj))
        return false;
      if (getClass() != obj.getClass())
        return false;
      AccessKeys other = (AccessKeys) obj;
      if (mAccessKeyId == null) {
        if (other.mAccessKeyId != null)
          return false;
      } else if (!mAccessKeyId.equals(other.mAccessKeyId))
        return false;
      if (mSecretAccessKey == null) {
        if (other.mSecretAccessKey != null)
          return false;
      } else if (!mSecretAccessKey.equals(other.mSecretAccessKey))
        return false;
      return true;
    }

    /**
     * Prints the key id but never the secret value, which always appears as xxxxx.
     */
    @Override
    public String toString() {
      return "accessKeys id ["+mAccessKeyId+", secret [xxxxx]";
    }

  }

  /*=============================================================================================*/
  public static class WithAccessToken extends IbmCloudCredentials {

    private String mAccessToken;

    /**
     * Public, unlike the no-arg constructors of the other kinds.
     */
    public WithAccessToken() {
      super.setType(CREDENTIAL_TYPE_ACCESS_TOKEN);
    }

    public WithAccessToken(final String pAccessToken) {
      this();
      setAccessToken(pAccessToken);
    }

    public String getAccessToken() {
      return mAccessToken;
    }

    public void setAccessToken(String pAccessToken) {
      mAccessToken = pAccessToken;
    }

    @Override
    void validate() {
      if (isEmpty(mAccessToken)) {
        illegal("Access token must not be null or empty.");
      }
    }

    @Override
    public WithAccessToken clone() {
      return (WithAccessToken)super.clone();
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = super.hashCode();
      result = prime * result + ((mAccessToken == null) ? 0 : mAccessToken.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (!super.equals(obj))
        return false;
      if (getClass() != obj.getClass())
        return false;
      WithAccessToken other = (WithAccessToken) obj;
      if (mAccessToken == null) {
        if (other.mAccessToken != null)
          return false;
      } else if (!mAccessToken.equals(other.mAccessToken))
        return false;
      return true;
    }



  }

  /*=============================================================================================*/
  public static class WithToken extends IbmCloudCredentials implements HasClientId {

    private String mClientId;
    private String mClientSecret;
    private Token mToken;

    WithToken() {
      super.setType(CREDENTIAL_TYPE_TOKEN);
    }

    public WithToken(final Token pToken) {
      this();
      setToken(pToken);
    }

    /**
     * Gives the copy its own Token from Token.clone so the two objects do not share it; the token
     * must be non-null here since it is cloned directly.
     */
    @Override
    public WithToken clone() {
      WithToken result = (WithToken)super.clone();
      result.mToken = mToken.clone();
      return result;
    }


    public Token getToken() {
      return mToken;
    }

    public void setToken(Token pToken) {
      mToken = pToken;
    }

    @Override
    public String getClientId() {
      return mClientId;
    }

    @Override
    public void setClientId(String pClientId) {
      mClientId = pClientId;
    }

    @Override
    public String getClientSecret() {
      return mClientSecret;
    }

    @Override
    public void setClientSecret(String pClientSecret) {
      mClientSecret = pClientSecret;
    }

    @Override
    void validate() {
      // illegal always throws, so a missing token stops the check before getAccessToken is called
      // on it.
      if (mToken == null) {
        illegal("Token must not be null");
      }
      // Either value suffices: an empty access token with an IAM cookie of c passes, while both
      // empty fails.
      if (isEmpty(mToken.getAccessToken()) && isEmpty(mToken.getIamCookie())) {
        illegal("One of 'access token' or 'iam cookie' must not be null or empty");
      }
    }

    /**
     * Mixes in client id, secret and token, the same fields equals compares, so equal objects hash
     * alike.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = super.hashCode();
      result = prime * result + ((mClientId == null) ? 0 : mClientId.hashCode());
      result = prime * result + ((mClientSecret == null) ? 0 : mClientSecret.hashCode());
      result = prime * result + ((mToken == null) ? 0 : mToken.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (!super.equals(obj))
        return false;
      if (getClass() != obj.getClass())
        return false;
      WithToken other = (WithToken) obj;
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
      if (mToken == null) {
        if (other.mToken != null)
          return false;
      } else if (!mToken.equals(other.mToken))
        return false;
      return true;
    }
  }

  /*=============================================================================================*/
  public static class WithApiKey extends IbmCloudCredentials implements HasClientId {

    private String mClientId;
    private String mClientSecret;
    private ApiKey mApiKey;

    WithApiKey() {
      super.setType(CREDENTIAL_TYPE_API_KEY);
    }

    public WithApiKey(final ApiKey pApiKey)
    {
      this();
      setApiKey(pApiKey);
    }

    /**
     * Gives the copy its own ApiKey from ApiKey.clone; the key must be non-null here since it is
     * cloned directly.
     */
    @Override
    public WithApiKey clone() {
      WithApiKey result = (WithApiKey)super.clone();
      result.mApiKey = mApiKey.clone();
      return result;
    }

    @Override
    public String getClientId() {
      return mClientId;
    }

    @Override
    public void setClientId(String pClientId) {
      mClientId = pClientId;
    }

    @Override
    public String getClientSecret() {
      return mClientSecret;
    }

    @Override
    public void setClientSecret(String pClientSecret) {
      mClientSecret = pClientSecret;
    }

    public ApiKey getApiKey() {
      return mApiKey;
    }

    public void setApiKey(ApiKey pApiKey) {
      mApiKey = pApiKey;
    }

    /**
     * Mixes in the same fields equals compares, in its own order, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = super.hashCode();
      result = prime * result + ((mApiKey == null) ? 0 : mApiKey.hashCode());
      result = prime * result + ((mClientId == null) ? 0 : mClientId.hashCode());
      result = prime * result + ((mClientSecret == null) ? 0 : mClientSecret.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (!super.equals(obj))
        return false;
      if (getClass() != obj.getClass())
        return false;
      WithApiKey other = (WithApiKey) obj;
      if (mApiKey == null) {
        if (other.mApiKey != null)
          return false;
      } else if (!mApiKey.equals(other.mApiKey))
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
      return true;
    }

    /**
     * As in WithToken, illegal throws on a null ApiKey before getApikey is reached; an ApiKey with
     * an empty key string also fails.
     */
    @Override
    void validate() {
      if (mApiKey == null)
        illegal("Null apikey not allowed.");
      if (isEmpty(mApiKey.getApikey()))
        illegal("Null or empty api key not allowed.");
    }

  }
}
