package solrafen.transfer.proxy.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static solrafen.clouds.google.gs.GsTestSupport.BUCKET;
import static solrafen.clouds.google.gs.GsTestSupport.accessUri;
import static solrafen.clouds.google.gs.GsTestSupport.gsUri;
import static solrafen.clouds.google.gs.GsTestSupport.read;

import solrafen.clouds.google.gs.GsTestSupport;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.transfer.UploadPolicy;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.TrapTransfer;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Uploads to the GCS stand-in as TransferProxy runs them. */
class GsProxyUploadTest {
    private static final TrapServices sServices = new TrapServices(8);
    @TempDir
    static Path sDir;

    @BeforeAll
    static void start() throws Exception {
        GsTestSupport.start();
    }

    private static byte[] data(int pSize) {
        byte[] result = new byte[pSize];
        new Random(pSize).nextBytes(result);
        return result;
    }

    private static File file(String pName, byte[] pData) throws Exception {
        return Files.write(sDir.resolve(pName), pData).toFile();
    }

    private static void upload(URI pTarget, File pFile, String... pOptions) throws Exception {
        BaseProxySession session = TransferProxy.openSession(sServices, pTarget);
        try {
            TransferProxy.upload(session, pFile, pTarget,
                    Stream.concat(Stream.of("upload", pFile.getPath(), pTarget.toString()), Stream.of(pOptions)).toArray(String[]::new));
        } finally {
            session.close();
        }
    }

    /** A multipart upload whose source ends before its size: the parts past the end fail. */
    private static void uploadCutShort(URI pTarget, byte[] pData, int pLength, boolean pResume) throws Exception {
        TrapTransfer transfer = new TrapTransfer("cut", pTarget, pData.length, new StatTimes(0L, 0L, null));
        transfer.setUploadPolicy(UploadPolicy.MULTIPART);
        transfer.setChunkSize(1000);
        transfer.setAllowResume(pResume);
        BaseProxySession session = TransferProxy.openSession(sServices, pTarget);
        try {
            assertThrows(TrapException.class, () -> session.upload(new ConfiguredUpload(transfer, file("cut", Arrays.copyOf(pData, pLength)))));
        } finally {
            session.close();
        }
    }

    /** HMAC: 40 parts take the two-level compose, then the parts, intermediates and partial are deleted (per key). */
    @Test
    void multipartOfMoreThan32PartsComposesInLevels() throws Exception {
        byte[] data = data(40_000);
        upload(gsUri("mp/a.bin"), file("a", data), "--policy", "MULTIPART", "--chunk-size", "1000");
        assertArrayEquals(data, read("mp/a.bin"));
        assertNull(read("mp/a.bin.partial"));
        assertEquals(0, GsTestSupport.session().listObjects(BUCKET, ".solrafen-segments/").length);
    }

    /** Access URIs: an OAuth single put above the resumable threshold, service-account DYNAMIC parts composed. */
    @Test
    void accessUriUploads() throws Exception {
        byte[] data = data(100_000);
        upload(accessUri(true, "oa/single.bin"), file("s", data));
        upload(accessUri(false, "oa/dyn.bin"), file("d", data), "--policy", "DYNAMIC", "--chunk-size", "30000");
        assertArrayEquals(data, read("oa/single.bin"));
        assertArrayEquals(data, read("oa/dyn.bin"));
    }

    /** The parts stored before a failure are kept and not sent again: a changed first byte does not reach the store. */
    @Test
    void resumeSendsOnlyTheMissingParts() throws Exception {
        byte[] data = data(10_000), changed = data.clone();
        uploadCutShort(gsUri("res/r.bin"), data, 4500, true);
        changed[0]++;
        upload(gsUri("res/r.bin"), file("r", changed), "--policy", "MULTIPART", "--chunk-size", "1000", "--resume");
        assertArrayEquals(data, read("res/r.bin"));
    }

    @Test
    void failedUploadIsAborted() throws Exception {
        uploadCutShort(gsUri("ab/a.bin"), data(10_000), 4500, false);
        assertNull(read("ab/a.bin.partial"));
        assertEquals(0, GsTestSupport.session().listObjects(BUCKET, ".solrafen-segments/ab/").length);
    }

    @Test
    void sectionsComposeIntoOneObject() throws Exception {
        byte[] data = data(20_000);
        File source = file("sec", data);
        upload(gsUri("sec/s.bin"), source, "--policy", "MULTIPART", "--chunk-size", "5000", "--section", "u1:0:10000");
        upload(gsUri("sec/s.bin"), source, "--policy", "MULTIPART", "--chunk-size", "5000", "--section", "u1:10000:10000");
        assertArrayEquals(data, read("sec/s.bin"));
    }

    @Test
    void directoryAtTheTargetIsPathAlreadyExists() throws Exception {
        File source = file("x", data(10));
        upload(gsUri("dir/x"), source);
        TrapException e = assertThrows(TrapException.class, () -> upload(gsUri("dir"), source));
        assertEquals(TrapError.PATH_ALREADY_EXISTS, e.getError());
    }
}
