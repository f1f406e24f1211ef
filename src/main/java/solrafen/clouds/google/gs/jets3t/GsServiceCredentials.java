/*
 * Builds jets3t OAuth2 credentials for Google Storage from one of three sources: the instance
 * metadata server, a service account with a .p12 key path or a PrivateKey, or raw tokens. The
 * credential-based factories check their arguments, wrap the HttpClient in an ApacheHttpTransport,
 * get a Google Credential from GoogleCredentialHelper with a logging refresh listener, and hand
 * the superclass an OAuthUtils built with fixed id and secret strings. When a Google Credential is
 * held, getOAuth2Tokens refreshes it on demand and returns the tokens cached in mOAuth2Tokens.
 * Otherwise it defers to the superclass. setOAuth2Tokens keeps the superclass and the local cache
 * in step.
 */
package solrafen.clouds.google.gs.jets3t;

import solrafen.clouds.google.oauth2.GoogleCredentialHelper;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialRefreshListener;
import com.google.api.client.auth.oauth2.TokenErrorResponse;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.jets3t.service.ServiceException;
import org.jets3t.service.security.OAuth2Credentials;
import org.jets3t.service.security.OAuth2Tokens;
import org.jets3t.service.utils.oauth.OAuthUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OAuth2 credentials subclass for Google Storage.
 * 
 * Call either 
 *    GsServiceCredentials.withPrivateKey()
 *   or GsServiceCredentials.withInstanceMetadataServer()
 * to create instances of this class.
 *
 * Authentication can be with either a service account (with a private key)
 * or an instance (where credentials come from the metadata service).
 */
public class GsServiceCredentials
    extends OAuth2Credentials
{
    private static final Logger sLog = LoggerFactory.getLogger(GsServiceCredentials.class);

    /**
     * Measured in seconds and compared against getExpiresInSeconds. With an expiresIn of 300 or
     * 299 the token is refreshed; with 301 it is not.
     */
    private static final int REFRESH_TOKEN_EXPIRATION_WINDOW = 300;  // 5 minutes

    /**
     * USE FOR ONLY FOR INTROSPECTIVE DIAGNOSTIC PURPOSES.
     * OMITTED from superclass, so will not be used by jets3t.
     */
    private final Credential mGoogleCreds;

    /**
     * Last tokens, either built from mGoogleCreds by refreshOAuth2Tokens or passed to
     * setOAuth2Tokens. Stays null until one of those runs.
     */
    private OAuth2Tokens mOAuth2Tokens;

    /**
     * Construct a Credential using an internal service account which is
     * implied/supplied by the VM itself (i.e. via the metadata service).
     */
    public static GsServiceCredentials withInstanceMetadataServer()
        throws ServiceException
    {
        // Passing three nulls selects the metadata-server branch of withHttpClient. The (String)
        // cast is required because a bare null would match both the String and PrivateKey
        // overloads.
        return withHttpClient(
                GoogleCredentialHelper.newDefaultHttpClient(), null, null, (String) null);
    }

    public static GsServiceCredentials withPrivateKey(
                String pServiceAccountId,
                String[] pScopes,
                String pPrivateKeyp12)
        throws ServiceException
    {
        return withHttpClient(
                GoogleCredentialHelper.newDefaultHttpClient(),
                pServiceAccountId,
                pScopes,
                pPrivateKeyp12);
    }

    public static GsServiceCredentials withPrivateKey(
            String pClientEmail,
            String[] pScopes,
            PrivateKey pPrivateKey)
    {
        return withHttpClient(
                GoogleCredentialHelper.newDefaultHttpClient(),
                pClientEmail,
                pScopes,
                pPrivateKey);
}

    /**
     * Rules: the client must be non-null. With a service account id, both scopes and an existing
     * key file path are required. Without one, scopes and key path must also be null. Security and
     * I/O failures from the helper are rethrown as ServiceException.
     */
    public static GsServiceCredentials withHttpClient(
            HttpClient pClient,
            String pServiceAccountId,
            String[] pScopes,
            String pPrivateKeyp12)
        throws ServiceException
    {
        if (sLog.isDebugEnabled())
        {
            // Here pPrivateKeyp12 is a file path, so the path, not key material, goes to the log.
            sLog.debug("Creating GsServiceCredentials with service-account-id: " + pServiceAccountId +
                    ", scopes: " + Arrays.toString(pScopes) +
                    ", private-key: " + pPrivateKeyp12);
        }

        if (pClient == null)
        {
            throw new IllegalArgumentException("Null Http client not allowed.");
        }

        File p12File = null;
        if (pServiceAccountId != null)
        {
            if (pScopes == null)
            {
                throw new IllegalArgumentException("Null auth scopes not allowed.");
            }
            if (pPrivateKeyp12 == null)
            {
                throw new IllegalArgumentException("Null private key path not allowed.");
            }
            p12File = new File(pPrivateKeyp12);
            // Checked before any transport is built, so a missing file fails early with an
            // IllegalArgumentException that names its absolute path.
            if (!p12File.exists())
            {
                throw new IllegalArgumentException("private key does not exist (" +
                        p12File.getAbsolutePath() + ").");
            }
        }
        else
        {
            if (pScopes != null) throw new IllegalArgumentException(
                    "Unexpected auth scopes with no service id.");
            if (pPrivateKeyp12 != null) throw new IllegalArgumentException(
                    "Unexpected private key with no service id.");
        }

        final ApacheHttpTransport transport = new ApacheHttpTransport(pClient);
        final JsonFactory factory = new GsonFactory();
        List<String> scopes = null;
        if (pScopes != null)
        {
            scopes = new ArrayList<String>();
            scopes.addAll(Arrays.asList(pScopes));
        }
        Credential gsCreds = null;

        final CredentialRefreshLogger refreshLogger = new CredentialRefreshLogger();

        try
        {
            // A null id picks the helper overload without id, scopes or file, which is the
            // metadata-server credential. Otherwise the scopes copy and the checked p12File are
            // passed.
            gsCreds = (pServiceAccountId == null)
                    ? GoogleCredentialHelper.createCredentialForServiceAccount(
                            transport, factory, refreshLogger)
                    : GoogleCredentialHelper.createCredentialForServiceAccount(
                            transport, factory, pServiceAccountId, scopes, p12File, refreshLogger);
        }
        catch (GeneralSecurityException e)
        {
            throw new ServiceException(e);
        }
        catch (IOException e)
        {
            throw new ServiceException(e);
        }

        // Dummy up an OAuthUtils object for the superclass.

        final OAuthUtils dummy = new OAuthUtils(
                pClient,
                OAuthUtils.OAuthImplementation.GOOGLE_STORAGE_OAUTH2_10,
                (pServiceAccountId == null) ? "dummy_id" : pServiceAccountId,
                "dummy_secret");

        // The friendly name joins the class name and the id. For the metadata path the id is null,
        // so the name becomes "GsServiceCredentials/null".
        return new GsServiceCredentials(
                dummy,
                (GsServiceCredentials.class.getSimpleName() + "/" + pServiceAccountId),
                gsCreds);
    }

    /**
     * Unlike the String-path overload, a client email is mandatory here, so there is no
     * metadata-server fallback. The helper call is not wrapped and this method declares no checked
     * exceptions.
     */
    public static GsServiceCredentials withHttpClient(
            HttpClient pClient,
            String pClientEmail,
            String[] pScopes,
            PrivateKey pPrivateKey)
    {
        if (sLog.isDebugEnabled())
        {
            // Only the key's algorithm name is logged, or "null" when no key is given.
            sLog.debug("Creating GsServiceCredentials with client-email: " + pClientEmail +
                    ", scopes: " + Arrays.toString(pScopes) +
                    ", private-key: " + (pPrivateKey == null ? "null" : pPrivateKey.getAlgorithm()));
        }

        if (pClient == null)
        {
            throw new IllegalArgumentException("Null Http client not allowed.");
        }

        if (pClientEmail != null)
        {
            if (pScopes == null)
            {
                throw new IllegalArgumentException("Null auth scopes not allowed.");
            }
            if (pPrivateKey == null)
            {
                throw new IllegalArgumentException("Null private key not allowed.");
            }
        }
        else
        {
            throw new IllegalArgumentException("No client email provided.");
        }

        final ApacheHttpTransport transport = new ApacheHttpTransport(pClient);
        final JsonFactory factory = new GsonFactory();
        List<String> scopes = null;
        if (pScopes != null)
        {
            scopes = new ArrayList<String>();
            scopes.addAll(Arrays.asList(pScopes));
        }

        final CredentialRefreshLogger refreshLogger = new CredentialRefreshLogger();
        // The PrivateKey is passed directly to the helper, so no file lookup happens here.
        final Credential gsCreds = GoogleCredentialHelper.createCredentialForServiceAccount(
                transport, factory, pClientEmail, scopes, pPrivateKey, refreshLogger);

        // Dummy up an OAuthUtils object for the superclass.

        final OAuthUtils dummy = new OAuthUtils(
                pClient,
                OAuthUtils.OAuthImplementation.GOOGLE_STORAGE_OAUTH2_10,
                pClientEmail,
                "dummy_secret");

        return new GsServiceCredentials(
                dummy,
                (GsServiceCredentials.class.getSimpleName() + "/" + pClientEmail),
                gsCreds);
    }

    /**
     * No Google Credential is attached, so mGoogleCreds stays null and getOAuth2Tokens defers to
     * the superclass. The tokens go through the overridden setOAuth2Tokens, which also fills
     * mOAuth2Tokens.
     */
    public static GsServiceCredentials withOAuth2Tokens(
            String pAccessToken, String pRefreshToken, Date pExpiry)
    {
        final OAuthUtils dummy = new OAuthUtils(
                GoogleCredentialHelper.newDefaultHttpClient(),
                OAuthUtils.OAuthImplementation.GOOGLE_STORAGE_OAUTH2_10,
                "dummy_account",
                "dummy_secret");
        final GsServiceCredentials result
            = new GsServiceCredentials(dummy, "withOAuth2Tokens", null);
        result.setOAuth2Tokens(new OAuth2Tokens(pAccessToken, pRefreshToken, pExpiry));
        return result;
    }

    private GsServiceCredentials(
                OAuthUtils pOauth,
                String pFriendlyName,
                Credential pGoogleCreds)
    {
        super(pOauth, pFriendlyName, null);
        // A null here marks the instance as token-backed, and that decides the branch in
        // getOAuth2Tokens and refreshOAuth2Tokens.
        mGoogleCreds = pGoogleCreds;
    }

    /**
     * Returns the underlying Google credential, or null when the instance
     * was built from raw OAuth2 tokens.
     */
    public Credential getCredential() { return mGoogleCreds; }

    /**
     * For credential-backed instances this refreshes if needed, then returns the cache instead of
     * the refresh result. If a refresh yields no access token, earlier cached tokens, or null when
     * there are none, are returned.
     */
    @Override
    public OAuth2Tokens getOAuth2Tokens() throws IOException
    {
        if (mGoogleCreds == null)
            return super.getOAuth2Tokens();
        else
        {
            refreshOAuth2Tokens();

            return mOAuth2Tokens;
        }
    }

    @Override
    public void setOAuth2Tokens(OAuth2Tokens pTokens)
    {
        super.setOAuth2Tokens(pTokens);
        // The local copy matters because credential-backed getOAuth2Tokens reads mOAuth2Tokens,
        // not the superclass's tokens.
        mOAuth2Tokens = pTokens;
    }

    OAuth2Tokens refreshOAuth2Tokens() throws IOException
    {
        if (mGoogleCreds != null)
        {
            // Locking on this keeps concurrent callers from refreshing the same Credential at the
            // same time or interleaving writes to mOAuth2Tokens.
            synchronized (this)
            {
                final Long expiresIn = mGoogleCreds.getExpiresInSeconds();
                // Refresh when no access token exists yet, or when the remaining lifetime is
                // within the window. A token with a null expiresIn is left as it is.
                if (mGoogleCreds.getAccessToken() == null || (
                        expiresIn != null && expiresIn <= REFRESH_TOKEN_EXPIRATION_WINDOW))
                {
                    mGoogleCreds.refreshToken();

                    if (mGoogleCreds.getAccessToken() == null)
                    {
                        // Leaves mOAuth2Tokens untouched, so a failed refresh does not clear
                        // earlier tokens.
                        return null;
                    }

                    // A missing refresh token becomes the literal "xx", so a non-null refresh
                    // token is always passed. The expiry in milliseconds is wrapped as a Date.
                    mOAuth2Tokens = new OAuth2Tokens(
                        mGoogleCreds.getAccessToken(),
                        mGoogleCreds.getRefreshToken() == null ? "xx" : mGoogleCreds.getRefreshToken(),
                        new Date(mGoogleCreds.getExpirationTimeMilliseconds()));
                }
            }
        }
        // Returns the cache as is when no refresh was due, and likewise for token-backed
        // instances.
        return mOAuth2Tokens;
    }

    /**
     * Every credential the factories create gets its own instance of this listener. Token response
     * details are logged only at debug level, and errors are always logged.
     */
    public static class CredentialRefreshLogger implements CredentialRefreshListener
    {
        @Override
        public void onTokenResponse(Credential pCredential, TokenResponse pTokenResponse)
                throws IOException
        {
            if (sLog.isDebugEnabled())
            {
                // Token values are not logged.
                sLog.debug("For credential [" + pCredential + "]," +
                        " received token response [type=" + pTokenResponse.getTokenType() +
                        ", expires-in=" + pTokenResponse.getExpiresInSeconds() + "]");
            }
        }

        @Override
        public void onTokenErrorResponse(Credential pCredential, TokenErrorResponse pTokenErrorResponse)
                throws IOException
        {
            // Logged at error level with no debug check, so token errors show up whatever the log
            // level.
            sLog.error("For credential [" + pCredential + "]," +
                    " received token error response [" + pTokenErrorResponse + "]");
        }
    }
}
