package solrafen.clouds.google.gs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solrafen.clouds.google.gs.GsTestSupport.BUCKET;

import solrafen.frameworks.browse.clouds.S3BaseBrowseSession;
import solrafen.frameworks.io.RemoteFile;
import solrafen.stubs.ObjectStoreStandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;

import org.jets3t.service.model.StorageBucket;
import org.junit.jupiter.api.Test;

class GsSessionTest {

    private static byte[] put(GsSession pSession, String pKey, int pSize) throws Exception {
        byte[] data = new byte[pSize];
        new Random(pSize).nextBytes(data);
        pSession.upload(BUCKET, pKey, new ByteArrayInputStream(data), data.length, null, null);
        return data;
    }

    /** Service-account key and OAuth refresh-token access URIs sign in at the token server (the store takes only its tokens). */
    @Test
    void accessUriSessionsListBuckets() throws Exception {
        GsTestSupport.start();
        for (boolean oauth : new boolean[] { false, true }) {
            GsSession session = GsSessionFactory.createGsSession(GsTestSupport.accessUri(oauth, ""));
            session.connect();
            assertTrue(Arrays.stream(session.listBuckets()).map(StorageBucket::getName).anyMatch(BUCKET::equals));
            session.disconnect();
        }
    }

    @Test
    void bulkDeleteGoesPerKeyOnceTheJsonApiIsReportedDisabled() throws Exception {
        ObjectStoreStandIn store = GsTestSupport.start();
        GsSession session = GsSessionFactory.createGsSession(GsTestSupport.accessUri(true, ""));
        session.connect();
        put(session, "bulk/a", 10);
        put(session, "bulk/b", 10);
        session.deleteObjects(BUCKET, List.of("bulk/a"));
        assertNull(GsTestSupport.read("bulk/a"));
        store.setJsonApiDisabled(true);
        try {
            session.deleteObjects(BUCKET, List.of("bulk/b"));
        } finally {
            store.setJsonApiDisabled(false);
        }
        assertNull(GsTestSupport.read("bulk/b"));
    }

    @Test
    void downloadsARange() throws Exception {
        GsSession session = GsTestSupport.session();
        byte[] data = put(session, "range.bin", 1000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        session.download(BUCKET, "range.bin", 100L, 50L, out);
        assertArrayEquals(Arrays.copyOfRange(data, 100, 150), out.toByteArray());
    }

    @Test
    void browseCommands() throws Exception {
        GsSession session = GsTestSupport.session();
        S3BaseBrowseSession<?, ?, ?> browse = session.createBrowseSession();
        assertTrue(browse.remoteMkdir(GsTestSupport.gsUri("br/"), true, null));
        byte[] data = put(session, "br/a", 100);
        browse.remoteCp(GsTestSupport.gsUri("br/a"), GsTestSupport.gsUri("br/b"));
        browse.remoteMv(GsTestSupport.gsUri("br/b"), GsTestSupport.gsUri("br/c"));
        browse.remoteRm(new RemoteFile[] { browse.remoteStat(GsTestSupport.gsUri("br/a")) });
        RemoteFile[] ls = browse.remoteLs(GsTestSupport.gsUri("br/"), true);
        assertEquals(List.of("/" + BUCKET + "/br/", "/" + BUCKET + "/br/c"), Arrays.stream(ls).map(f -> f.getURI().getPath()).toList());
        assertArrayEquals(data, GsTestSupport.read("br/c"));
        assertEquals(100, browse.remoteDu(GsTestSupport.gsUri("br/")));
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data)), browse.remoteMd5sum(GsTestSupport.gsUri("br/c")));
    }
}
