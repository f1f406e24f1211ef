package solrafen.clouds.ali.oss;

import solrafen.stubs.ObjectStoreStandIn;

import java.net.URI;

/**
 * Starts the OSS stand-in once per JVM on a free port and creates the bucket {@value #BUCKET}. The
 * oss:// URIs carry its key as user info and point the session at it through their query.
 */
public final class OssTestSupport {
    public static final String BUCKET = "oss-test";
    private static ObjectStoreStandIn sStore;

    public static synchronized void start() throws Exception {
        if (sStore == null) {
            sStore = ObjectStoreStandIn.start(ObjectStoreStandIn.Dialect.OSS, 0, ObjectStoreStandIn.OSS_ID, ObjectStoreStandIn.OSS_SECRET);
            OssConnector connector = connector();
            connector.createBucket(BUCKET, null);
            connector.disconnect();
        }
    }

    /** oss:// URI of pPath ("/bucket/key") with the stand-in's key, or with pSecret as secret. */
    public static URI uri(String pPath, String pSecret) {
        return URI.create("oss://" + ObjectStoreStandIn.OSS_ID + ":" + pSecret + "@127.0.0.1" + pPath
                + "?s3service.s3-endpoint-http-port=" + sStore.getPort() + "&s3service.disable-dns-buckets=true&s3service.https-only=false");
    }

    public static URI uri(String pPath) {
        return uri(pPath, ObjectStoreStandIn.OSS_SECRET);
    }

    /** A connected connector on the stand-in. */
    public static OssConnector connector() throws Exception {
        OssConnector result = new OssConnector(ObjectStoreStandIn.OSS_ID, ObjectStoreStandIn.OSS_SECRET);
        result.configureFromUri(uri("/"));
        result.connect();
        return result;
    }
}
