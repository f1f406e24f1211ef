// Small replacement for the class of the same name in the private jets3t fork the code was
// written against; jets3t 0.9.4 has none.
package org.jets3t.service.security;

/**
 * Temporary role credentials: access key, secret key and session token. Being session
 * credentials, RestS3Service sends the token as x-amz-security-token with each request.
 */
public class IamCredentials extends AWSSessionCredentials {

    public IamCredentials(String pAccessKey, String pSecretKey, String pSessionToken) {
        super(pAccessKey, pSecretKey, pSessionToken);
    }
}
