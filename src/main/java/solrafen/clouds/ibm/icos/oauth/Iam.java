/*
 * Sends OAuth token requests to an IAM endpoint and turns the JSON replies into Token objects. The
 * endpoint URI is split into scheme, host and path by setIamEndpoint, and getEndpoint joins them
 * again for each request. The inner Tokens class builds a form-encoded POST for one grant type
 * (cookie, API key or refresh token) and passes it to execute. execute runs the POST on the shared
 * HttpClient and deserializes a 200 body, or throws IbmOAuthException with the best error text it
 * can get.
 */
package solrafen.clouds.ibm.icos.oauth;

import solrafen.frameworks.httpclient.HttpClientConfig;
import solrafen.frameworks.httpclient.HttpClientFactory;
import solrafen.frameworks.util.json.Json;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Iam
        implements IBMConstants
{
    static final Logger         sLog = LoggerFactory.getLogger(Iam.class);
    /**
     * Used to deserialize both success bodies and TokenError bodies, and to write parsed errors
     * back out for the log.
     */
    static final Json           JSON = new Json(false, false);

    private final HttpClient    mHttpClient;
    private String              mScheme;
    private String              mHost;
    private String              mTokensPath;
    private Tokens              mTokens;

    /**
     * Treats null and "" alike; used to choose between error texts.
     */
    static boolean isEmpty(String pValue)
    {
        return pValue == null || pValue.isEmpty();
    }

    public Iam()
    {
        this(null, null);
    }

    public Iam(String pIamEndpoint, HttpClient pHttpClient)
    {
        // A null endpoint falls back to IAM_ENDPOINT, and a null client is replaced by one from
        // createHttpClient.
        setIamEndpoint(pIamEndpoint == null ? IAM_ENDPOINT : pIamEndpoint);
        mHttpClient = pHttpClient == null ? createHttpClient() : pHttpClient;
    }

    /**
     * Keeps only scheme, host and path, so a port or query in the given URI is not carried into
     * requests built by getEndpoint. A URI that cannot be parsed becomes an
     * IllegalArgumentException.
     */
    public void setIamEndpoint(String pIamEndpoint)
    {
        final URI endpoint;
        try {
            endpoint = new URI(pIamEndpoint);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid endpoint [" + pIamEndpoint + "]: " + e);
        }
        // resolve path:
        mScheme = endpoint.getScheme();
        mHost = endpoint.getHost();
        mTokensPath = endpoint.getPath();
    }

    @SuppressWarnings("unchecked")
    <X> X from(String pValue, Class<X> pClass)
            throws Exception
    {
        // A null body string gives null rather than an error.
        if (pValue == null) {
            return null;
        }
        return (X) JSON.deserialize(pValue, pClass);
    }

    <X> X fromEntity(HttpEntity pEntity, Class<X> pClass)
            throws Exception
    {
        if (pEntity == null) {
            return null;
        }
        // Reads the whole body as a string before deserializing it; a null entity gives null.
        final String value = EntityUtils.toString(pEntity);
        return from(value, pClass);
    }

    HttpClient createHttpClient()
    {
        // Built from an empty Properties set, so the client gets whatever defaults
        // HttpClientConfig applies.
        final HttpClientConfig cfg = new HttpClientConfig(new Properties());
        return new HttpClientFactory(cfg).createHttpClient(null, null);
    }

    String getEndpoint(String pPath)
    {
        return mScheme + "://" + mHost + pPath;
    }

    /**
     * Without a client id, the fixed BASIC_BX_AUTH value is sent. Otherwise id and secret are
     * joined by a colon and Base64-encoded with the URL-safe alphabet after the Basic prefix.
     */
    String getAuthorization(String pClientId, String pClientSecret)
    {
        if (pClientId == null) {
            return BASIC_BX_AUTH;
        }
        if (sLog.isDebugEnabled()) {
            sLog.debug(">> Authorization for client-id [" + pClientId + "]");
        }
        final String usrpwd = pClientId + ":" + pClientSecret;
        return "Basic " + Base64.getUrlEncoder().encodeToString(usrpwd.getBytes(StandardCharsets.UTF_8));
    }

    <X> X execute(HttpPost pPost, Class<X> pClass, String pMessage)
            throws Exception
    {
        final HttpResponse response = mHttpClient.execute(pPost);
        // parse response
        final int code = response.getStatusLine().getStatusCode();
        // Any status other than 200 fails, including other 2xx codes.
        if (code != HttpStatus.SC_OK) {
            String err = "IAM Token retrieval (from " + pMessage + ") failed [" + code + "], " + response.getStatusLine().getReasonPhrase();
            sLog.warn(err);
            // Tries to replace the status-line text with the server's message: errorMessage alone,
            // or "errorMessage (errorDetails)" when both are present. A missing body also ends in
            // the catch, because tke is then null; the catch only logs, so the status-line message
            // is kept.
            try {
                final TokenError tke = fromEntity(response.getEntity(), TokenError.class);
                sLog.warn(JSON.getMapper().writeValueAsString(tke));
                if (!isEmpty(tke.getErrorMessage())) {
                    err = tke.getErrorMessage();
                    if (!isEmpty(tke.getErrorDetails())) {
                        err += " (" + tke.getErrorDetails() + ")";
                    }
                }
            } catch (Exception parseErr) {
                sLog.warn("could not parse error message: " + parseErr);
            }
            // Thrown with no cause. The Tokens methods catch it as Exception and wrap it again
            // with their own prefix.
            throw new IbmOAuthException(err, null);
        }

        // A 200 reply with no entity returns null.
        return fromEntity(response.getEntity(), pClass);
    }

    public Tokens tokens()
    {
        // Created on the first call and reused after that; Tokens holds no fields of its own.
        if (mTokens == null) {
            mTokens = new Tokens();
        }
        return mTokens;
    }

    /**
     * Token requests against the IAM tokens endpoint, posted as
     * form-urlencoded with <code>grant_type</code>, <code>response_type</code>
     * and one grant specific parameter.
     */
    public class Tokens
    {
        private Tokens()
        {

        }

        HttpPost post(String pClientId, String pClientSecret, String pGrantType, BasicNameValuePair pAuthParam)
                throws Exception
        {
            // Every grant posts to the same tokens path on the configured scheme and host.
            final HttpPost post = new HttpPost(getEndpoint(mTokensPath));
            post.setHeader(HttpHeaders.AUTHORIZATION, getAuthorization(pClientId, pClientSecret));
            post.setHeader(HttpHeaders.CONTENT_TYPE, CONTENT_TYPE);
            post.setHeader(HttpHeaders.ACCEPT, ACCEPT);

            // The body fields are grant_type, then response_type cloud_iam, then the
            // grant-specific pair, in that order.
            final List<NameValuePair> urlParameters = new ArrayList<>();
            urlParameters.add(new BasicNameValuePair("grant_type", pGrantType));
            urlParameters.add(new BasicNameValuePair("response_type", RESPONSE_TYPE_CLOUD_IAM));
            urlParameters.add(pAuthParam);

            post.setEntity(new UrlEncodedFormEntity(urlParameters));
            return post;
        }

        /**
         * Requests new token from IAM cookie value.
         * 
         * @param pCookie
         *            The cookie value
         * @return The new token
         * @throws IbmOAuthException
         *             if error retrieving token
         */
        public Token retrieveFromCookie(String pCookie, String pClientId, String pClientSecret)
                throws IbmOAuthException
        {
            try {
                final HttpPost post = post(pClientId, pClientSecret, GRANT_TYPE_IAM_COOKIE,
                        new BasicNameValuePair("cookie", pCookie));
                return execute(post, Token.class, "cookie");
            } catch (Exception e) {
                // Wraps every failure, including an IbmOAuthException from execute, so the message
                // carries this prefix plus the inner exception's toString.
                throw new IbmOAuthException("Error getting token from cookie: " + e, e);
            }
        }

        /**
         * Requests new token from <code>api-key</code> value.
         * 
         * @param pApiKey
         *            The api key
         * @return The new token
         * @throws IbmOAuthException
         *             if error retrieving token
         */
        public Token retrieveFromApikey(ApiKey pApiKey, String pClientId, String pClientSecret)
                throws IbmOAuthException
        {
            try {
                final HttpPost post = post(pClientId, pClientSecret, GRANT_TYPE_API_KEY,
                        new BasicNameValuePair("apikey", pApiKey.getApikey()));
                return execute(post, Token.class, "api key");
            } catch (Exception e) {
                throw new IbmOAuthException("Error retrieving token: " + e, e);
            }
        }

        /**
         * Refresh the tokens using the refresh token
         * 
         * @param pRefreshToken
         *            the refresh token
         * @return The new token
         * @throws IbmOAuthException
         *             if error retrieving token
         */
        public Token refreshToken(String pRefreshToken, String pClientId, String pClientSecret)
                throws IbmOAuthException
        {
            try {
                final HttpPost post = post(pClientId, pClientSecret, GRANT_TYPE_REFRESH,
                        new BasicNameValuePair("refresh_token", pRefreshToken));
                return execute(post, Token.class, "refresh token");
            } catch (Exception e) {
                throw new IbmOAuthException("Error refreshing token: " + e, e);
            }
        }

    }
}
