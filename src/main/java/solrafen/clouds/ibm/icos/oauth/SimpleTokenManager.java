/*
 * Token provider that returns the fixed access token it was given and never refreshes it.
 */
package solrafen.clouds.ibm.icos.oauth;

public class SimpleTokenManager
        implements TokenProvider
{
    private final String mAccessToken;

    public SimpleTokenManager(String pAccessToken)
    {
        // Rejecting null here means getAccessToken never returns null.
        if (pAccessToken == null) {
            throw new IllegalArgumentException("Null access token not allowed.");
        }
        mAccessToken = pAccessToken;
    }

    @Override
    public String getAccessToken()
            throws IbmOAuthException
    {
        return mAccessToken;
    }
}
