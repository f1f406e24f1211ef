package solrafen.clouds.ibm.icos;

import solrafen.stubs.IamStandIn;
import solrafen.stubs.S3ProxyStandIn;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts the IBM COS stand-ins once per JVM: S3Proxy checking HMAC keys, S3Proxy with no authorization (bearer
 * tokens) and the IAM token service on port 80 of a loopback address; writes the icos.properties that point the
 * sessions at the bearer store and that IAM. Call it before the first IcosConnector is built.
 */
public final class IcosTestSupport {
    public static final String ID = "standin-id", SECRET = "standin-secret", API_KEY = "standin-apikey", COOKIE = "standin-iam-cookie";
    public static IamStandIn sIam;
    private static int sHmacPort;

    public static synchronized void start(String pIamHost) throws Exception {
        if (sIam == null) {
            sHmacPort = S3ProxyStandIn.start(0, ID, SECRET).getPort();
            int bearerPort = S3ProxyStandIn.start(0, null, null).getPort();
            sIam = new IamStandIn(pIamHost, 80);
            sIam.addApiKey(API_KEY);
            sIam.addIamCookie(COOKIE);
            Path props = Files.createTempFile("icos", ".properties");
            Files.writeString(props, "s3service.s3-endpoint=127.0.0.1\ns3service.s3-endpoint-http-port=" + bearerPort
                    + "\ns3service.disable-dns-buckets=true\nsolrafen.ibm-icos.iam.endpoint=http://" + pIamHost + "/identity/token\n");
            System.setProperty("icos.properties", props.toString());
        }
    }

    /** An icos:// target with the HMAC keys, on the HMAC store. */
    public static URI hmacUri(String pPath) {
        return URI.create("icos://" + ID + ":" + SECRET + "@127.0.0.1" + pPath + "?s3service.s3-endpoint-http-port=" + sHmacPort);
    }

    /** An icos:// target with an IAM cookie as secret and no id, on the bearer store. */
    public static URI cookieUri(String pCookie, String pPath) {
        return URI.create("icos://:" + pCookie + "@127.0.0.1" + pPath);
    }

    /** An ibm-icos storage-access URI of the bucket and key in pPath, on the bearer store. */
    public static URI accessUri(String pPath, String pCredentials) {
        return URI.create("ibm-icos://" + pPath + "?" + URLEncoder.encode("{\"endpoint\":\"127.0.0.1\",\"credentials\":"
                + pCredentials + "}", StandardCharsets.UTF_8));
    }

    /** Creates the bucket through an icos:// session of pTarget. */
    public static void createBucket(URI pTarget, String pBucket) throws Exception {
        IcosConnector c = new IcosConnector(ID, SECRET);
        c.configureFromUri(pTarget);
        c.connect();
        c.createBucket(pBucket, null);
        c.disconnect();
    }
}
