// Stands in for the IBM Cloud IAM token service (https://iam.cloud.ibm.com/identity/token, formerly
// https://iam.ng.bluemix.net/oidc/token).
package solrafen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * POST form with grant_type apikey (apikey), iam-cookie (cookie) or refresh_token (refresh_token): a registered key
 * or cookie, or a refresh token issued here, gets a new token set; anything else gets 400 with IAM's error JSON.
 */
public class IamStandIn implements AutoCloseable
{
    /** grant type -> form parameter, error code, error message */
    private static final Map<String, String[]> GRANTS = Map.of(
            "urn:ibm:params:oauth:grant-type:apikey",
            new String[] { "apikey", "BXNIM0415E", "Provided API key could not be found." },
            "urn:ibm:params:oauth:grant-type:iam-cookie",
            new String[] { "cookie", "BXNIM0400E", "Provided IAM cookie is not valid." },
            "refresh_token",
            new String[] { "refresh_token", "BXNIM0407E", "Provided refresh token is not valid." });

    private final HttpServer mServer;
    private final Map<String, Set<String>> mKnown = new ConcurrentHashMap<>(); // form parameter -> accepted values
    private volatile long mExpiresIn = 3600;

    /** Starts listening; port 0 takes a free port. */
    public IamStandIn(String pHost, int pPort) throws IOException
    {
        for (String[] grant : GRANTS.values())
            mKnown.put(grant[0], ConcurrentHashMap.newKeySet());
        mServer = HttpServer.create(new InetSocketAddress(pHost, pPort), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The token URL; Iam drops its port, so only port 80 is reached by Iam. */
    public String getEndpoint()
    {
        return "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort() + "/identity/token";
    }

    public void addApiKey(String pApiKey)
    {
        mKnown.get("apikey").add(pApiKey);
    }

    public void addIamCookie(String pCookie)
    {
        mKnown.get("cookie").add(pCookie);
    }

    /** Lifetime of the tokens issued from now on. */
    public void setExpiresIn(long pSeconds)
    {
        mExpiresIn = pSeconds;
    }

    @Override
    public void close()
    {
        mServer.stop(0);
    }

    private void handle(HttpExchange pEx) throws IOException
    {
        final Map<String, String> form = GoogleTokenStandIn.form(pEx);
        final String[] grant = GRANTS.get(String.valueOf(form.get("grant_type")));
        if (grant == null || !mKnown.get(grant[0]).contains(String.valueOf(form.get(grant[0]))))
        {
            GoogleTokenStandIn.reply(pEx, 400, "{\"errorCode\":\"" + (grant == null ? "BXNIM0106E" : grant[1])
                    + "\",\"errorMessage\":\"" + (grant == null ? "Validation of property grant_type failed." : grant[2])
                    + "\",\"context\":{\"requestId\":\"" + UUID.randomUUID() + "\",\"requestType\":\"incoming.Identity_Token\"}}");
            return;
        }
        final String refresh = UUID.randomUUID().toString();
        mKnown.get("refresh_token").add(refresh);
        GoogleTokenStandIn.reply(pEx, 200, "{\"access_token\":\"" + UUID.randomUUID() + "\",\"refresh_token\":\"" + refresh
                + "\",\"token_type\":\"Bearer\",\"expires_in\":" + mExpiresIn
                + ",\"expiration\":" + (System.currentTimeMillis() / 1000 + mExpiresIn) + "}");
    }
}
