package solrafen.clouds.google.gs;

import solrafen.stubs.GoogleTokenStandIn;
import solrafen.stubs.ObjectStoreStandIn;
import solrafen.stubs.TokenStandIns;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;

/**
 * Starts the GCS stand-in and the Google token stand-in once per JVM on free ports, writes the gs.properties that
 * points the GCS sessions at the store (and its batch endpoint), points the token URLs at the token stand-in and
 * creates the bucket {@value #BUCKET}; call it before the first GsSession is built. Resumable uploads start above
 * 64 KiB.
 */
public final class GsTestSupport {
    public static final String BUCKET = "gcs-test", PROJECT = "standin-project", EMAIL = "sa@standin-project.iam.gserviceaccount.com";
    private static ObjectStoreStandIn sStore;
    private static GoogleTokenStandIn sTokens;
    private static String sKeyPem;

    public static synchronized ObjectStoreStandIn start() throws Exception {
        if (sStore == null) {
            GoogleTokenStandIn tokens = sTokens = new GoogleTokenStandIn("127.0.0.1", 0);
            tokens.addRefreshToken(TokenStandIns.CLIENT_ID, TokenStandIns.CLIENT_SECRET, TokenStandIns.REFRESH_TOKEN);
            KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            tokens.addServiceAccount(EMAIL, pair.getPublic());
            sKeyPem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(pair.getPrivate().getEncoded())
                    + "\n-----END PRIVATE KEY-----\n";
            sStore = ObjectStoreStandIn.start(ObjectStoreStandIn.Dialect.GCS, 0, ObjectStoreStandIn.GS_ID, ObjectStoreStandIn.GS_SECRET);
            sStore.setTokenCheck(tokens::isValid);
            Path props = Files.createTempFile("gs", ".properties");
            Files.writeString(props, "gsservice.gs-endpoint=127.0.0.1\ngsservice.gs-endpoint-http-port=" + sStore.getPort()
                    + "\ngsservice.https-only=false\ngsservice.disable-dns-buckets=true\ngsservice.json-batch-url=http://127.0.0.1:"
                    + sStore.getPort() + "/batch\n");
            System.setProperty("gs.properties", props.toString());
            System.setProperty("solrafen.google.oauth2.token-url", tokens.getTokenUrl());
            System.setProperty("solrafen.google.oauth2.metadata-token-url", tokens.getTokenUrl());
            System.setProperty(GsSession.MIN_RESUMABLE_SIZE_PROP, "65536");
            session().createBucket(BUCKET, null);
        }
        return sStore;
    }

    public static GoogleTokenStandIn tokens() throws Exception {
        start();
        return sTokens;
    }

    /** A connected HMAC session. */
    public static GsSession session() throws Exception {
        start();
        GsSession result = new GsSession(ObjectStoreStandIn.GS_ID, ObjectStoreStandIn.GS_SECRET);
        result.connect();
        return result;
    }

    /** gs:// target in {@value #BUCKET} with the HMAC key. */
    public static URI gsUri(String pKey) {
        return URI.create("gs://" + ObjectStoreStandIn.GS_ID + ":" + ObjectStoreStandIn.GS_SECRET + "@127.0.0.1/" + BUCKET + "/" + pKey);
    }

    /**
     * google-gcs access URI of a key in {@value #BUCKET}: OAuth with an expired access token and the refresh token,
     * or the service account's JSON key.
     */
    public static URI accessUri(boolean pOAuth, String pKey) throws Exception {
        start();
        Map<String, Object> creds = pOAuth
                ? Map.of("type", "oauth", "client_id", TokenStandIns.CLIENT_ID, "client_secret", TokenStandIns.CLIENT_SECRET,
                        "project_id", PROJECT, "access_token", "expired", "refresh_token", TokenStandIns.REFRESH_TOKEN, "token_expiration", 1000)
                : Map.of("type", "service_account", "project_id", PROJECT, "private_key_id", "k1", "private_key", sKeyPem,
                        "client_email", EMAIL);
        return new URI(GsAccess.ALIAS, BUCKET, "/" + pKey,
                new Gson().toJson(Map.of("storage_endpoint", "127.0.0.1", "credentials", creds)), null);
    }

    /** The stored bytes of a key, or null. */
    public static byte[] read(String pKey) throws Exception {
        GsSession session = session();
        try {
            if (session.getObjectProperties(BUCKET, pKey) == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            session.download(BUCKET, pKey, null, null, out);
            return out.toByteArray();
        } finally {
            session.disconnect();
        }
    }
}
