package solrafen.clouds.aws.s3;

/**  
 * Facet to response to getting its credentials
 */
public interface IamRoleCredentials {

  /** threshold in milliseconds for security credentials expiration */
  public static final int SECURITY_CREDS_THRESHOLD_MILLIS = 300000;

  /**
   * @return the access key ID 
   */
  String getAccessKeyId();
  
  /**
   * @return the secret key
   */
  String getSecretAccessKey();
  
  /**
   * @return the IAM role token
   */
  String getToken();
}
