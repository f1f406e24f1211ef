package solrafen.clouds.aws.s3;

import solrafen.frameworks.remote.IdAndKeyAuthProvider;

/**
 * Reads credentials from the local instance again on every call; nothing is cached in this class.
 */
public class IamAuthProvider implements
IdAndKeyAuthProvider,
IamRoleAuthProvider {
  
  /**
   * @return the credentials from the local instance
   */
  private LocalInstance.SecurityCredentials creds() {
    return LocalInstance.getLocalInstance().getCredentials();
  }
  
  /**
   * @return the access ID
   */
  @Override
  public String getAccessId() {
    final LocalInstance.SecurityCredentials creds = creds();
    // Returns null when the local instance gives no credentials.
    return creds == null ? null : creds.getAccessKeyId();
  }  
  /**
   * @return the secret key
   */
  @Override
  public String getSecretKey() {
    final LocalInstance.SecurityCredentials creds = creds();
    return creds == null ? null : creds.getSecretAccessKey();
  }

  /**
   * @return the IAM credentials
   */
  @Override
  public IamRoleCredentials getIamCredentials() {
    // Can be null, the same as the getters above.
    return creds();
  }
}
