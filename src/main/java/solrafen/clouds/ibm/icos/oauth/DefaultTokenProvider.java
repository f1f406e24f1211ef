package solrafen.clouds.ibm.icos.oauth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches one IAM token and renews it. A missing or expired token is fetched again from the api key
 * or the IAM cookie. A token within TOKEN_EXPIRATION_WINDOW of expiry is exchanged via its refresh
 * token. Expirations are epoch seconds.
 */
public class DefaultTokenProvider
        implements TokenProvider, IBMConstants
{
    static final Logger         sLog = LoggerFactory.getLogger(DefaultTokenProvider.class);

    private final ApiKey        mApiKey;
    private final String        mClientId;
    private final String        mClientSecret;
    private final Iam           mIam;

    /**
     * Volatile, so getAccessToken can read it without the lock and still see the token last stored
     * under the lock.
     */
    private volatile Token      mToken;

    /**
     * TokenProvider implementation that can retrieve and refresh tokens based
     * on Server-to-Server authentication, i.e. IBM API key
     * 
     * @param pApiKey
     *            The IBM API key
     */
    public DefaultTokenProvider(ApiKey pApiKey)
    {
        this(pApiKey, null, null);
    }

    /**
     * TokenProvider implementation that can retrieve and refresh tokens based
     * on Server-to-Server authentication, i.e. IBM API key
     *
     * @param pApiKey
     *            The IBM API key
     * @param pClientId
     *            Optional Client ID credential
     * @param pClientSecret
     *            Optional Client Secret credential
     */
    public DefaultTokenProvider(ApiKey pApiKey, String pClientId, String pClientSecret)
    {
        mApiKey = pApiKey;
        mClientId = pClientId;
        mClientSecret = pClientSecret;
        mIam = new Iam();
    }

    /**
     * TokenProvider implementation that can retrieve and refresh tokens based
     * on an existing token.
     *
     * @param pToken
     *            The initial token
     * @param pClientId
     *            Optional Client ID credential
     * @param pClientSecret
     *            Optional Client Secret credential
     */
    public DefaultTokenProvider(Token pToken, String pClientId, String pClientSecret)
    {
        // Without an api key, retrieveToken can renew only through the token's IAM cookie.
        mApiKey = null;
        mToken = pToken;
        mClientId = pClientId;
        mClientSecret = pClientSecret;
        mIam = new Iam();
    }

    /**
     * Set the IBM IAM endpoint.
     * 
     * @param pIamEndpoint
     *            The IBM IAM endpoint
     */
    public void setIamEndpoint(String pIamEndpoint)
    {
        mIam.setIamEndpoint(pIamEndpoint);
    }

    Token fromApikey()
            throws IbmOAuthException
    {
        return mIam.tokens().retrieveFromApikey(mApiKey, mClientId, mClientSecret);
    }

    Token fromIamCookie()
            throws IbmOAuthException
    {
        return mIam.tokens().retrieveFromCookie(mToken.getIamCookie(), mClientId, mClientSecret);
    }

    synchronized Token fromRefresh(String pRefreshToken)
            throws IbmOAuthException
    {
        // Checked again under the lock. A thread that waited here finds the token already replaced
        // and skips a second refresh.
        if (isTokenExpiring(mToken)) {
            mToken = mIam.tokens().refreshToken(pRefreshToken, mClientId, mClientSecret);
            return mToken;
        }

        // Token has been refreshed while waiting for lock, just use the
        // refreshed token
        return mToken;
    }

    @Override
    public String getAccessToken()
            throws IbmOAuthException
    {
        if (sLog.isTraceEnabled()) {
            sLog.trace("DefaultTokenProvider getAccessToken");
        }
        Token token = mToken;
        if (token == null || hasTokenExpired(token) || Iam.isEmpty(token.getAccessToken())) {
            token = retrieveToken();
        }

        // Also runs after retrieval, so a freshly fetched token that is already inside the window
        // is refreshed at once.
        if (isTokenExpiring(token)) {
            token = fromRefresh(token.getRefreshToken());
        }
        // try access-token, then ims-token, then uaa-token
        return !Iam.isEmpty(token.getAccessToken()) ? token.getAccessToken()
                : !Iam.isEmpty(token.getImsToken()) ? token.getImsToken() : token.getUaaToken();
    }

    boolean hasTokenExpired(Token token)
    {
        return token.getExpiration() < (System.currentTimeMillis() / 1000);
    }

    boolean isTokenExpiring(Token token)
    {
        // Example: expiration 1000 and now 800 give 200 < 300, so the token counts as expiring
        // though it has not expired.
        return (token.getExpiration() - (System.currentTimeMillis() / 1000)) < TOKEN_EXPIRATION_WINDOW;
    }

    synchronized Token retrieveToken()
            throws IbmOAuthException
    {
        if (sLog.isTraceEnabled()) {
            sLog.trace(">> retrieveToken [" + mToken + "]");
        }
        // An unexpired token or a missing api key takes the cookie path. With no cookie, the
        // current token is returned unchanged, even if it is null or expired.
        if ((mToken != null && !hasTokenExpired(mToken)) || mApiKey == null) {
            if (mToken != null && !Iam.isEmpty(mToken.getIamCookie())) {
                mToken = fromIamCookie();
                if (sLog.isDebugEnabled()) {
                    sLog.debug("<< from iam-cookie [" + mToken + "]");
                }
            }
        } else {
            // exchange api key for new token
            mToken = fromApikey();
            if (sLog.isDebugEnabled()) {
                sLog.debug("<< from api-key [" + mToken + "]");
            }
        }
        return mToken;
    }
}
