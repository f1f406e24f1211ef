// Stands in for Google's OAuth2 token endpoint (https://oauth2.googleapis.com/token,
// https://accounts.google.com/o/oauth2/token) and for the token URL of the GCE instance metadata server
// (GET http://169.254.169.254/computeMetadata/v1/instance/service-accounts/default/token).
package solrafen.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Token server: POST grant_type=refresh_token (registered client and refresh token), POST grant_type=jwt-bearer (a
 * service-account JWT whose RS256 signature matches the registered public key and which has not expired), GET with
 * Metadata-Flavor: Google. It keeps the access tokens it issued, for the GCS stand-in to check.
 */
public class GoogleTokenStandIn implements AutoCloseable
{
    private static final String JWT_GRANT = "urn:ietf:params:oauth:grant-type:jwt-bearer";

    private final HttpServer mServer;
    private final Map<String, String> mRefreshTokens = new ConcurrentHashMap<>(); // refresh token -> id:secret
    private final Map<String, PublicKey> mAccounts = new ConcurrentHashMap<>();
    private final Map<String, Long> mTokens = new ConcurrentHashMap<>();          // access token -> expiry (ms)
    private volatile long mExpiresIn = 3600;

    /** Starts listening; port 0 takes a free port. */
    public GoogleTokenStandIn(String pHost, int pPort) throws IOException
    {
        mServer = HttpServer.create(new InetSocketAddress(pHost, pPort), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The token URL; the metadata-server GET is answered there too. */
    public String getTokenUrl()
    {
        return "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort() + "/token";
    }

    public void addRefreshToken(String pClientId, String pClientSecret, String pRefreshToken)
    {
        mRefreshTokens.put(pRefreshToken, pClientId + ":" + pClientSecret);
    }

    public void addServiceAccount(String pClientEmail, PublicKey pKey)
    {
        mAccounts.put(pClientEmail, pKey);
    }

    /** Lifetime of the tokens issued from now on. */
    public void setExpiresIn(long pSeconds)
    {
        mExpiresIn = pSeconds;
    }

    /** True for an access token issued here that has not expired. */
    public boolean isValid(String pToken)
    {
        final Long expiry = pToken == null ? null : mTokens.get(pToken);
        return expiry != null && expiry > System.currentTimeMillis();
    }

    @Override
    public void close()
    {
        mServer.stop(0);
    }

    private void handle(HttpExchange pEx) throws IOException
    {
        final boolean ok;
        if ("GET".equals(pEx.getRequestMethod()))
            ok = "Google".equals(pEx.getRequestHeaders().getFirst("Metadata-Flavor"));
        else
        {
            final Map<String, String> form = form(pEx);
            if ("refresh_token".equals(form.get("grant_type")))
                ok = (form.get("client_id") + ":" + form.get("client_secret"))
                        .equals(mRefreshTokens.get(String.valueOf(form.get("refresh_token"))));
            else
                ok = JWT_GRANT.equals(form.get("grant_type")) && isValidAssertion(form.get("assertion"));
        }
        if (!ok)
        {
            reply(pEx, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"Bad Request\"}");
            return;
        }
        final String token = "ya29." + UUID.randomUUID();
        mTokens.put(token, System.currentTimeMillis() + mExpiresIn * 1000);
        reply(pEx, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":" + mExpiresIn + "}");
    }

    private boolean isValidAssertion(String pJwt)
    {
        try
        {
            final String[] parts = pJwt.split("\\.");
            final JsonObject claims = JsonParser.parseString(
                    new String(Base64.getUrlDecoder().decode(parts[1]), UTF_8)).getAsJsonObject();
            final Signature rs256 = Signature.getInstance("SHA256withRSA");
            rs256.initVerify(mAccounts.get(claims.get("iss").getAsString()));
            rs256.update((parts[0] + "." + parts[1]).getBytes(UTF_8));
            return rs256.verify(Base64.getUrlDecoder().decode(parts[2]))
                    && claims.get("exp").getAsLong() * 1000 > System.currentTimeMillis();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    static Map<String, String> form(HttpExchange pEx) throws IOException
    {
        final Map<String, String> form = new HashMap<>();
        for (String pair : new String(pEx.getRequestBody().readAllBytes(), UTF_8).split("&"))
        {
            final int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return form;
    }

    static void reply(HttpExchange pEx, int pStatus, String pJson) throws IOException
    {
        final byte[] body = pJson.getBytes(UTF_8);
        pEx.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        pEx.sendResponseHeaders(pStatus, body.length);
        try (OutputStream out = pEx.getResponseBody())
        {
            out.write(body);
        }
    }
}
