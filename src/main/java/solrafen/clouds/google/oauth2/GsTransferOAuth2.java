/*
 * STAND-IN. The product's own packed OAuth2 client secret (the client id and secret of its transfer application)
 * is not reproduced here. This stand-in reads the client id and secret from the System properties
 * solrafen.google.oauth2.client-id and solrafen.google.oauth2.client-secret instead.
 */
package solrafen.clouds.google.oauth2;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.jets3t.service.security.OAuth2Credentials;
import org.jets3t.service.utils.oauth.OAuthUtils;

/**
 * OAuth2 credentials of the transfer application: its client id and secret with the user's refresh token. Access
 * tokens come from the token URL of {@link GoogleCredentialHelper}.
 */
public final class GsTransferOAuth2
{
    private GsTransferOAuth2()
    {
    }

    /**
     * @param pRefreshToken the user's refresh token (the session's secret key).
     */
    public static OAuth2Credentials asOAuth2Credentials(String pRefreshToken)
    {
        return new OAuth2Credentials(oauthUtils(System.getProperty("solrafen.google.oauth2.client-id"),
                System.getProperty("solrafen.google.oauth2.client-secret")),
                GsTransferOAuth2.class.getSimpleName(), pRefreshToken);
    }

    /**
     * OAuth2 of the given client, its tokens refreshed at the token URL of {@link GoogleCredentialHelper}.
     */
    public static OAuthUtils oauthUtils(String pClientId, String pClientSecret)
    {
        return new OAuthUtils(GoogleCredentialHelper.newDefaultHttpClient(),
                OAuthUtils.OAuthImplementation.GOOGLE_STORAGE_OAUTH2_10, pClientId, pClientSecret)
        {
            @Override
            protected Map<String, Object> performPostRequestAndParseJSONResponse(
                    String pEndpoint, List<NameValuePair> pParams)
                throws IOException
            {
                // jets3t's token endpoint is fixed: use the configurable one.
                return super.performPostRequestAndParseJSONResponse(GoogleCredentialHelper.getTokenUrl(), pParams);
            }
        };
    }
}
