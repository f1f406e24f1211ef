package solrafen.clouds.ibm.icos;

/**
 * Some IBM Cloud Object Storage constants.
 */
public interface IcosConstants {
    /**
     * The credential type to use, not set by default
     */
    public static final String AS_ICOS_CREDENTIAL_TYPE_PROP = "solrafen.ibm-icos.credentials.type";

    /**
     * No credential type by default.
     */
    public static final String AS_ICOS_CREDENTIAL_TYPE_DEF = null;

    /**
     * The access key id.
     */
    public static final String AS_ICOS_CREDENTIAL_AK_PROP = "solrafen.ibm-icos.credentials.access-key";

    /**
     * The raw access token.
     */
    public static final String AS_ICOS_CREDENTIAL_ACCESS_TOKEN_PROP = "solrafen.ibm-icos.credentials.access-token";

    /**
     * The token.
     */
    public static final String AS_ICOS_CREDENTIAL_TOKEN_PROP = "solrafen.ibm-icos.credentials.token";

    /**
     * The API key.
     */
    public static final String AS_ICOS_CREDENTIAL_API_KEY_PROP = "solrafen.ibm-icos.credentials.api-key";

    /**
     * The IAM endpoint.
     */
    public static final String AS_ICOS_IAM_ENDPOINT_PROP = "solrafen.ibm-icos.iam.endpoint";
    /**
     * IcosConnector passes a configured IAM endpoint to the token provider only when it differs
     * from this default.
     */
    public static final String AS_ICOS_IAM_ENDPOINT_DEF = "https://iam.ng.bluemix.net/oidc/token";
    
    /**
     * IcosConnector may overwrite this value with the instance id taken from an API key's CRN.
     */
    public static final String AS_ICOS_IBM_SERVICE_INSTANCE_ID_PROP = "solrafen.ibm-icos.ibm.service.instance-id";

    /**
     * Default client id and secret go into credentials that have neither, and only when both
     * defaults are non-empty.
     */
    public static final String AS_ICOS_IAM_DEFAULT_CLIENT_ID_PROP = "solrafen.ibm-icos.iam.default-client-id";

    public static final String AS_ICOS_IAM_DEFAULT_CLIENT_SECRET_PROP = "solrafen.ibm-icos.iam.default-client-secret";
}
