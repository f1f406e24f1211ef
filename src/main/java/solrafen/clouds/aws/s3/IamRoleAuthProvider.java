package solrafen.clouds.aws.s3;

/**
 * Gives access to IAM role credentials, including the session token.
 */
public interface IamRoleAuthProvider {
  /**
   * @return the facet to the IAM credentials
   */
  IamRoleCredentials getIamCredentials();
}
