package solrafen.clouds.aws.s3;

import solrafen.stubs.S3ProxyStandIn;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts S3Proxy (the Amazon S3 stand-in) once per JVM on a free port and writes the s3.properties
 * that point the S3 sessions at it; call it before the first S3Session is built.
 */
public final class S3TestSupport {
    public static final String ID = "standin-id", SECRET = "standin-secret";
    private static int sPort;

    public static synchronized int start() throws Exception {
        if (sPort == 0) {
            sPort = S3ProxyStandIn.start(0, ID, SECRET).getPort();
            Path props = Files.createTempFile("s3", ".properties");
            Files.writeString(props, "s3service.s3-endpoint=127.0.0.1\ns3service.s3-endpoint-http-port=" + sPort
                    + "\ns3service.disable-dns-buckets=true\nsolrafen.session.check-bucket-status=LIST\n");
            System.setProperty("s3.properties", props.toString());
        }
        return sPort;
    }

    /** A connected session with the stand-in's keys; pQuery holds settings as a target URI's query does. */
    public static S3Session session(String pQuery) throws Exception {
        start();
        S3Session result = new S3Session(ID, SECRET);
        result.configureFromUri(URI.create("s3://127.0.0.1/" + (pQuery == null ? "" : "?" + pQuery)));
        result.connect();
        return result;
    }
}
