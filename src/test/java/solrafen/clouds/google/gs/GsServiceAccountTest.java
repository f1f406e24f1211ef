package solrafen.clouds.google.gs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solrafen.clouds.google.gs.GsTestSupport.BUCKET;

import solrafen.stubs.TokenStandIns;

import java.io.FileInputStream;
import java.net.URI;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;

import org.jets3t.service.model.StorageBucket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sessions that sign in with a P12 key file, through the instance metadata server, or with the packed OAuth2 client. */
class GsServiceAccountTest {

    private static void assertListsTheBucket(GsSession pSession, URI pUri) throws Exception {
        pSession.configureFromUri(pUri);
        pSession.connect();
        assertTrue(Arrays.stream(pSession.listBuckets()).map(StorageBucket::getName).anyMatch(BUCKET::equals));
        pSession.disconnect();
    }

    @Test
    void p12KeyMetadataServerAndPackedOAuth2SessionsListBuckets(@TempDir Path pDir) throws Exception {
        String p12 = pDir.resolve("sa.p12").toString();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-keyalg", "RSA", "-alias", "privatekey", "-dname", "CN=sa", "-storetype", "PKCS12", "-keystore", p12,
                "-storepass", "notasecret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12)) {
            store.load(in, "notasecret".toCharArray());
        }
        GsTestSupport.tokens().addServiceAccount("p12-sa", store.getCertificate("privatekey").getPublicKey());
        assertListsTheBucket(new GsSession("p12-sa", ""), URI.create("gs://127.0.0.1/?solrafen.gssession.pk12=" + p12));
        assertListsTheBucket(new GsSession("", ""), URI.create("gs://127.0.0.1/?solrafen.gssession.projectId=" + GsTestSupport.PROJECT));
        System.setProperty("solrafen.google.oauth2.client-id", TokenStandIns.CLIENT_ID);
        System.setProperty("solrafen.google.oauth2.client-secret", TokenStandIns.CLIENT_SECRET);
        assertListsTheBucket(new GsSession("oauth", TokenStandIns.REFRESH_TOKEN), URI.create("gs://127.0.0.1/?solrafen.gssession.packedOAuth2=true"));
    }
}
