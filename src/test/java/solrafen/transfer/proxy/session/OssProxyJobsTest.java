package solrafen.transfer.proxy.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static solrafen.clouds.ali.oss.OssTestSupport.BUCKET;
import static solrafen.clouds.ali.oss.OssTestSupport.uri;
import static solrafen.transfer.proxy.session.ProxyRuns.browse;
import static solrafen.transfer.proxy.session.ProxyRuns.data;
import static solrafen.transfer.proxy.session.ProxyRuns.file;
import static solrafen.transfer.proxy.session.ProxyRuns.names;
import static solrafen.transfer.proxy.session.ProxyRuns.sServices;
import static solrafen.transfer.proxy.session.ProxyRuns.upload;
import static solrafen.transfer.proxy.session.ProxyRuns.uploadAside;
import static solrafen.transfer.proxy.session.ProxyRuns.uploadCutShort;

import solrafen.clouds.ali.oss.OssConnector;
import solrafen.clouds.ali.oss.OssTestSupport;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.transfer.UploadPolicy;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.tx.InvalidRequestException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Alibaba OSS jobs as TransferProxy runs them on oss:// URIs. */
class OssProxyJobsTest {
    /**
     * Static, so one directory serves every test in the class; each test writes its own temporary
     * file into it.
     */
    @TempDir
    static Path sDir;

    @BeforeAll
    static void start() throws Exception {
        // Every test connects to this store, so it must be running before the first test.
        OssTestSupport.start();
    }

    /** oss:// URI of pKey in the test bucket. */
    private static URI at(String pKey) {
        // An empty pKey gives "/bucket/", the bucket root, which is the target browse sessions are
        // opened on.
        return uri("/" + BUCKET + "/" + pKey);
    }

    private static byte[] read(String pKey) throws Exception {
        // A fresh connector for each read; the finally block disconnects it even when the download
        // throws.
        OssConnector connector = OssTestSupport.connector();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            connector.download(BUCKET, pKey, null, null, out);
            return out.toByteArray();
        } finally {
            connector.disconnect();
        }
    }

    @Test
    void anIdWithAnEmptyPasswordIsRefused() {
        // The refusal comes from openSession itself, before any transfer starts; the second uri
        // argument supplies the empty password.
        InvalidRequestException e = assertThrows(InvalidRequestException.class,
                () -> TransferProxy.openSession(sServices, uri("/" + BUCKET + "/", "")));
        assertEquals(TrapError.INVALID_LOGIN_PASSWORD, e.getError());
    }

    /** Each policy stores the bytes, and the file's modify time in x-oss-meta- metadata. */
    @Test
    void uploadPoliciesKeepTheFileTimes() throws Exception {
        // 2500 bytes in 1000-byte chunks makes three chunks of 1000, 1000 and 500, so the
        // multipart policies send more than one part.
        byte[] data = data(2500);
        File f = file(sDir, data);
        // The time is set once before the loop, so every policy uploads the same file with the
        // same modify time.
        Files.setLastModifiedTime(f.toPath(), FileTime.fromMillis(1_000_000_000_000L));
        for (UploadPolicy policy : UploadPolicy.values()) {
            // Each policy writes its own key, such as pol/MULTIPART, so no run overwrites an
            // earlier one.
            String path = "pol/" + policy;
            upload(f, at(path), "--policy", policy.name(), "--chunk-size", "1000");
            assertArrayEquals(data, read(path), policy.name());
            // The stat runs through a browse session opened on the bucket root, not through the
            // connector.
            StatTimes times = browse(at(""), b -> b.remoteStat(at(path)).getStatTimes());
            assertEquals(1_000_000_000_000L, times.getModifyTime(), policy.name());
        }
    }

    /** The parts stored before a failure are kept and not sent again: a changed first byte does not reach the store. */
    @Test
    void resumeSendsOnlyTheMissingParts() throws Exception {
        byte[] data = data(10_000), changed = data.clone();
        // The source file ends at byte 4500 while 10000 bytes are declared, so only the 1000-byte
        // parts wholly below the cut are stored before the upload fails; with resume on they are
        // kept.
        uploadCutShort(sDir, at("res/r.bin"), data, 4500, true);
        changed[0]++;
        // The chunk size matches the 1000 that uploadCutShort uses, so the new parts line up with
        // the stored ones; if the changed part 1 were sent again, the read below would differ from
        // data.
        upload(file(sDir, changed), at("res/r.bin"), "--policy", "MULTIPART", "--chunk-size", "1000", "--resume");
        assertArrayEquals(data, read("res/r.bin"));
    }

    @Test
    void failedUploadIsAborted() throws Exception {
        // With resume off, the failed upload must leave no pending multipart upload for the key.
        uploadCutShort(sDir, at("ab/a.bin"), data(10_000), 4500, false);
        OssConnector connector = OssTestSupport.connector();
        assertEquals(0, connector.multipartListUploads(BUCKET, "ab/a.bin", false).length);
        connector.disconnect();
    }

    /** Two sections run at once, as separate transfers would: one object of the whole file. */
    @Test
    void sectionsMakeOneObject() throws Exception {
        byte[] data = data(3500);
        File source = file(sDir, data);
        String path = "sec/s.bin";
        // u1:2000:1500 covers bytes 2000 to 3499 and u1:0:2000 covers bytes 0 to 1999; the shared
        // id u1 ties both to one object. The aside run starts first, on another thread.
        CompletableFuture<String> later = uploadAside(source, at(path), "--chunk-size", "1000", "--part-size", "2000", "--section", "u1:2000:1500");
        upload(source, at(path), "--chunk-size", "1000", "--part-size", "2000", "--section", "u1:0:2000");
        // get() waits for the other section and rethrows its failure, so the read below only runs
        // after both have finished.
        later.get();
        assertArrayEquals(data, read("sec/s.bin"));
    }

    @Test
    void browseCommands() throws Exception {
        byte[] data = data(5);
        upload(file(sDir, data), at("b/f"), "--policy", "SINGLE_PUT");
        // Everything runs in one browse session: mkdir with parents, then a copy of b/f renamed to
        // b/d/m, then checks, then removal of both files.
        String[] left = browse(at(""), b -> {
            b.remoteMkdir(at("b/d/e/"), true, null);
            b.remoteCp(at("b/f"), at("b/d/c"));
            b.remoteMv(at("b/d/c"), at("b/d/m"));
            // The listed directory comes first, then its entries.
            assertArrayEquals(new String[] { "/oss-test/b/d/", "/oss-test/b/d/m", "/oss-test/b/d/e/" }, names(b.remoteLs(at("b/d/"), true)));
            // 10 is b/f plus its copy b/d/m, 5 bytes each.
            assertEquals(10L, b.remoteDu(at("b/")));
            assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data)), b.remoteMd5sum(at("b/d/m")));
            // rm takes RemoteFile objects, so both files are stat'ed first.
            b.remoteRm(new RemoteFile[] { b.remoteStat(at("b/d/m")), b.remoteStat(at("b/f")) });
            return names(b.remoteLs(at("b/"), true));
        });
        // The directory entries remain after both files are removed.
        assertArrayEquals(new String[] { "/oss-test/b/", "/oss-test/b/d/" }, left);
    }
}
