/*
 * Keeps an IdAndKeyAuthProvider and reads the access id and secret key from it on every call, not
 * from values fixed at construction. For a role-based provider, asProviderCredentials builds
 * JetS3t IAM credentials that carry a session token; for other providers it returns this object.
 * AsS3Service calls it whenever it hands out credentials.
 */
package solrafen.clouds.aws.s3.jets3t;

import solrafen.clouds.aws.s3.IamRoleAuthProvider;
import solrafen.clouds.aws.s3.IamRoleCredentials;
import solrafen.frameworks.remote.IdAndKeyAuthProvider;

import org.jets3t.service.security.AWSCredentials;
import org.jets3t.service.security.IamCredentials;
import org.jets3t.service.security.ProviderCredentials;

/**
 * AWS credentials.
 */
public class AwsCredentials extends AWSCredentials {

  private final IdAndKeyAuthProvider mAuthProvider;

  public AwsCredentials(final IdAndKeyAuthProvider pAuthProvider) {
    // The provider must not be null, since its id and key are read at once for the superclass.
    super(pAuthProvider.getAccessId(), pAuthProvider.getSecretKey());
    mAuthProvider = pAuthProvider;
  }

  @Override
  public String getAccessKey() {
    return mAuthProvider.getAccessId();
  }

  @Override
  public String getSecretKey() {
    return mAuthProvider.getSecretKey();
  }

  /**
   * Converts this credentials to {@link ProviderCredentials} used by {@link RestS3Service}.
   */
  public ProviderCredentials asProviderCredentials() {
    if (mAuthProvider instanceof IamRoleAuthProvider) {
      IamRoleCredentials creds = ((IamRoleAuthProvider) mAuthProvider).getIamCredentials();
      return new IamCredentials(creds.getAccessKeyId(), creds
              .getSecretAccessKey(), creds.getToken());
    } else {
      // just return this (this is IdAndKey bearer)
      return this;
    }
  }

}
