package solrafen.transfer.proxy.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static solrafen.clouds.google.gs.GsTestSupport.BUCKET;
import static solrafen.clouds.google.gs.GsTestSupport.accessUri;
import static solrafen.clouds.google.gs.GsTestSupport.gsUri;
import static solrafen.clouds.google.gs.GsTestSupport.read;
import static solrafen.transfer.proxy.session.ProxyRuns.data;
import static solrafen.transfer.proxy.session.ProxyRuns.file;
import static solrafen.transfer.proxy.session.ProxyRuns.upload;
import static solrafen.transfer.proxy.session.ProxyRuns.uploadCutShort;

import solrafen.clouds.google.gs.GsTestSupport;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Uploads to the GCS stand-in as TransferProxy runs them. */
class GsProxyUploadTest {
    @TempDir
    static Path sDir;

    @BeforeAll
    static void start() throws Exception {
        GsTestSupport.start();
    }

    /** HMAC: 40 parts take the two-level compose, then the parts, intermediates and partial are deleted (per key). */
    @Test
    void multipartOfMoreThan32PartsComposesInLevels() throws Exception {
        byte[] data = data(40_000);
        upload(file(sDir, data), gsUri("mp/a.bin"), "--policy", "MULTIPART", "--chunk-size", "1000");
        assertArrayEquals(data, read("mp/a.bin"));
        assertNull(read("mp/a.bin.partial"));
        // An empty listing under the segments prefix shows that the parts and the intermediate
        // objects were removed.
        assertEquals(0, GsTestSupport.session().listObjects(BUCKET, ".solrafen-segments/").length);
    }

    /** Access URIs: an OAuth single put above the resumable threshold, service-account DYNAMIC parts composed. */
    @Test
    void accessUriUploads() throws Exception {
        byte[] data = data(100_000);
        // true selects the OAuth form of the access URI, false the service-account form.
        upload(file(sDir, data), accessUri(true, "oa/single.bin"));
        upload(file(sDir, data), accessUri(false, "oa/dyn.bin"), "--policy", "DYNAMIC", "--chunk-size", "30000");
        assertArrayEquals(data, read("oa/single.bin"));
        assertArrayEquals(data, read("oa/dyn.bin"));
    }

    /** The parts stored before a failure are kept and not sent again: a changed first byte does not reach the store. */
    @Test
    void resumeSendsOnlyTheMissingParts() throws Exception {
        byte[] data = data(10_000), changed = data.clone();
        // The first run stops after 4,500 of 10,000 bytes, and true keeps what it stored for a
        // later resume; the abort test below passes false.
        uploadCutShort(sDir, gsUri("res/r.bin"), data, 4500, true);
        // Only the local copy changes. If the store still holds the original bytes afterwards,
        // part 0 was not sent again.
        changed[0]++;
        upload(file(sDir, changed), gsUri("res/r.bin"), "--policy", "MULTIPART", "--chunk-size", "1000", "--resume");
        assertArrayEquals(data, read("res/r.bin"));
    }

    @Test
    void failedUploadIsAborted() throws Exception {
        uploadCutShort(sDir, gsUri("ab/a.bin"), data(10_000), 4500, false);
        // Without resume, neither the .partial object nor any segment under ab/ may remain.
        assertNull(read("ab/a.bin.partial"));
        assertEquals(0, GsTestSupport.session().listObjects(BUCKET, ".solrafen-segments/ab/").length);
    }

    @Test
    void sectionsComposeIntoOneObject() throws Exception {
        byte[] data = data(20_000);
        File source = file(sDir, data);
        // Two runs with the same section id u1 each send 10,000 bytes, at offsets 0 and 10,000;
        // afterwards the object must hold all 20,000 bytes.
        upload(source, gsUri("sec/s.bin"), "--policy", "MULTIPART", "--chunk-size", "5000", "--section", "u1:0:10000");
        upload(source, gsUri("sec/s.bin"), "--policy", "MULTIPART", "--chunk-size", "5000", "--section", "u1:10000:10000");
        assertArrayEquals(data, read("sec/s.bin"));
    }

    @Test
    void directoryAtTheTargetIsPathAlreadyExists() throws Exception {
        File source = file(sDir, data(10));
        // Storing dir/x makes dir a directory prefix, so an upload to dir itself must fail with
        // PATH_ALREADY_EXISTS.
        upload(source, gsUri("dir/x"));
        TrapException e = assertThrows(TrapException.class, () -> upload(source, gsUri("dir")));
        assertEquals(TrapError.PATH_ALREADY_EXISTS, e.getError());
    }
}
