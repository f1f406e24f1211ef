/*
 * Holds the names and values shared by the IAM client classes, which implement this interface to
 * use them unqualified: key property names, the default token endpoint, request header and form
 * values, and the grant types.
 */
package solrafen.clouds.ibm.icos.oauth;

public interface IBMConstants {

    String  IBM_API_KEY_SYSTEM_PROPERTY                 = "ibm.apiKeyId";
    String  IBM_SERVICE_INSTANCE_ID_SYSTEM_PROPERTY     = "ibm.serviceInstanceId";
    String  IBM_API_KEY                                 = "IBM_API_KEY_ID";

    /**
     * Iam falls back to this endpoint when it is constructed with null.
     */
    String  IAM_ENDPOINT                                = "https://iam.ng.bluemix.net/oidc/token";

    /**
     * Counted in seconds: DefaultTokenProvider compares it with the expiration minus the current
     * epoch seconds. A token with 299 seconds left counts as expiring and gets refreshed; one with
     * 301 seconds left does not.
     */
    int     TOKEN_EXPIRATION_WINDOW                     = 300; // 5 min -> re-authenticate

    /**
     * Authorization header value that Iam.getAuthorization returns when no client id is given.
     */
    String  BASIC_BX_AUTH                               = "Basic Yng6Yng=";
    String  CONTENT_TYPE                                = "application/x-www-form-urlencoded";
    String  ACCEPT                                      = "application/json";
    String  RESPONSE_TYPE_CLOUD_IAM                     = "cloud_iam";

    /**
     * Sent as grant_type by Iam.Tokens for refresh, API key and cookie requests respectively.
     */
    String  GRANT_TYPE_REFRESH                          = "refresh_token";
    String  GRANT_TYPE_API_KEY                          = "urn:ibm:params:oauth:grant-type:apikey";
    String  GRANT_TYPE_IAM_COOKIE                       = "urn:ibm:params:oauth:grant-type:iam-cookie";

    String  IBM_SERVICE_INSTANCE_ID                     = "ibm-service-instance-id";
    String  IBM_SSE_KP_ENCRYPTION_ALGORITHM             = "ibm-sse-kp-encryption-algorithm";
    String  IBM_SSE_KP_CUSTOMER_ROOT_KEY_CRN            = "ibm-sse-kp-customer-root-key-crn";
    String  IBM_SSE_KP_ENABLED                          = "ibm-sse-kp-enabled";
    String  IBM_SSE_KP_CRK                              = "ibm-sse-kp-crk-id";
}
