/*
 * Builds OAuth2 credentials for Google service accounts, each from the caller's transport, JSON
 * factory and refresh listener. The two key-based overloads share one private builder that sets
 * the account id, scopes, token URL and listener; they differ only in where the private key comes
 * from. Both token URLs are read from System properties each time a credential is built, so a
 * changed property affects credentials built afterwards, not ones already made.
 */
package solrafen.clouds.google.oauth2;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialRefreshListener;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants;
import com.google.api.client.googleapis.compute.ComputeCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.Collection;

import org.apache.http.client.HttpClient;

/**
 * Builds the Google credentials of service accounts: a P12 file or a private key (JWT grant), or the instance
 * metadata server. The System properties {@value #TOKEN_URL_PROP} (default Google's token URL) and
 * {@value #METADATA_TOKEN_URL_PROP} (default the metadata server's token URL) point them at another server.
 */
public final class GoogleCredentialHelper
{
    static final String TOKEN_URL_PROP = "solrafen.google.oauth2.token-url";
    static final String METADATA_TOKEN_URL_PROP = "solrafen.google.oauth2.metadata-token-url";

    private GoogleCredentialHelper()
    {
    }

    /**
     * Read on every call, never cached. GsTransferOAuth2 also posts its token requests here, so
     * both kinds of credential refresh at the same server.
     */
    static String getTokenUrl()
    {
        return System.getProperty(TOKEN_URL_PROP, GoogleOAuthConstants.TOKEN_SERVER_URL);
    }

    /**
     * The Apache client that GsTransferOAuth2's OAuthUtils sends its token requests through.
     */
    public static HttpClient newDefaultHttpClient()
    {
        return ApacheHttpTransport.newDefaultHttpClient();
    }

    /**
     * Credential of the instance's own service account, from the metadata server.
     */
    public static Credential createCredentialForServiceAccount(
            HttpTransport pTransport, JsonFactory pFactory, CredentialRefreshListener pListener)
    {
        // Takes no account id or scopes, and uses the metadata token URL property rather than the
        // JWT one.
        return new ComputeCredential.Builder(pTransport, pFactory)
                .setTokenServerEncodedUrl(
                        System.getProperty(METADATA_TOKEN_URL_PROP, ComputeCredential.TOKEN_SERVER_ENCODED_URL))
                .addRefreshListener(pListener).build();
    }

    public static Credential createCredentialForServiceAccount(HttpTransport pTransport, JsonFactory pFactory,
            String pServiceAccountId, Collection<String> pScopes, File pP12File, CredentialRefreshListener pListener)
        throws GeneralSecurityException, IOException
    {
        // Reading the P12 file is the step that can throw the checked exceptions.
        return builder(pTransport, pFactory, pServiceAccountId, pScopes, pListener)
                .setServiceAccountPrivateKeyFromP12File(pP12File).build();
    }

    public static Credential createCredentialForServiceAccount(HttpTransport pTransport, JsonFactory pFactory,
            String pClientEmail, Collection<String> pScopes, PrivateKey pKey, CredentialRefreshListener pListener)
    {
        // The key is already loaded, so this overload throws no checked exception.
        return builder(pTransport, pFactory, pClientEmail, pScopes, pListener)
                .setServiceAccountPrivateKey(pKey).build();
    }

    private static GoogleCredential.Builder builder(HttpTransport pTransport, JsonFactory pFactory,
            String pAccountId, Collection<String> pScopes, CredentialRefreshListener pListener)
    {
        // A new builder on each call, so credentials share no builder state.
        return new GoogleCredential.Builder().setTransport(pTransport).setJsonFactory(pFactory)
                .setServiceAccountId(pAccountId).setServiceAccountScopes(pScopes)
                .setTokenServerEncodedUrl(getTokenUrl()).addRefreshListener(pListener);
    }
}
