package solrafen.clouds.ibm.icos.oauth;

/**
 * implemented by classes that can return an access token for the Ibm token server
 */
public interface TokenProvider {

    /**
     * Returns the current access token, or throws if none can be obtained.
     */
    String getAccessToken() throws IbmOAuthException;
}
