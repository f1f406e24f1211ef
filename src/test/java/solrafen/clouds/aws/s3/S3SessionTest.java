/*
 * Runs S3Session's storage calls end to end against S3Proxy, through sessions from S3TestSupport.
 * It covers uploads and ranged downloads under both signature versions, buckets, copy, move,
 * listing, bulk delete, s3fox markers, the transaction log, and multipart upload, copy and abort.
 * Each test uses its own bucket names, and S3CredentialsTest reuses bytes.
 */
package solrafen.clouds.aws.s3;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jets3t.service.model.MultipartPart;
import org.jets3t.service.model.MultipartUpload;
import org.jets3t.service.model.StorageObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The connector jobs of S3Session against S3Proxy. */
class S3SessionTest {

    /**
     * Seeding Random with the size makes equal sizes give equal bytes on every run.
     */
    static byte[] bytes(int pSize) {
        byte[] b = new byte[pSize];
        new Random(pSize).nextBytes(b);
        return b;
    }

    static byte[] get(S3Session pS, String pBucket, String pKey, Long pOff, Long pLen) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        pS.download(pBucket, pKey, pOff, pLen, os);
        return os.toByteArray();
    }

    static List<String> names(StorageObject[] pObjects) {
        return Arrays.stream(pObjects).map(StorageObject::getKey).collect(Collectors.toList());
    }

    @Test
    void uploadsAndDownloadsWithV2AndV4(@TempDir Path pDir) throws Exception {
        byte[] data = bytes(300_000);
        Path file = Files.write(pDir.resolve("f.bin"), data);
        for (String sig : new String[] {"AWS2", "AWS4-HMAC-SHA256"}) {
            S3Session s = S3TestSupport.session("storage-service.request-signature-version=" + sig);
            // Gives s3jobs-up-aws2 and s3jobs-up-aws4, one bucket for each signature version.
            String b = "s3jobs-up-" + sig.substring(0, 4).toLowerCase();
            s.uploadFile(b, file.toString(), "dir/file.bin", null);
            // Three upload routes are used: a local file path, a URI with metadata, and a stream
            // with bucket and key. The metadata is a mutable HashMap copy of the Map.of.
            s.upload(new ByteArrayInputStream(data), URI.create("s3://127.0.0.1/" + b + "/dir/uri.bin"), data.length, null, new HashMap<>(Map.of("k1", "v1")));
            s.upload(b, "dir/stream.bin", new ByteArrayInputStream(data), data.length, null, null);
            for (String k : new String[] {"dir/file.bin", "dir/uri.bin", "dir/stream.bin"})
                assertArrayEquals(data, get(s, b, k, 0L, null), k);
            // Offset 1000 with length 100 must return bytes 1000 to 1099.
            assertArrayEquals(Arrays.copyOfRange(data, 1000, 1100), get(s, b, "dir/file.bin", 1000L, 100L));
            assertEquals("v1", s.getObjectProperties(b, "dir/uri.bin").getMetadata("k1"));
            Path back = pDir.resolve("back-" + sig);
            s.downloadFile(b, "dir/stream.bin", back.toString());
            assertArrayEquals(data, Files.readAllBytes(back));
            s.disconnect();
        }
    }

    @Test
    void bucketsCreatedListedEnsuredAndDeleted() throws Exception {
        S3Session s = S3TestSupport.session(null);
        s.createBucket("s3jobs-bk1", null);
        assertTrue(Arrays.stream(s.listBuckets()).anyMatch(b -> b.getName().equals("s3jobs-bk1")));
        s.upload("s3jobs-bk1", "a/b", new ByteArrayInputStream(new byte[3]), 3, null, null);
        // true deletes the bucket even though it still holds a/b.
        s.deleteBucket("s3jobs-bk1", true);
        assertFalse(Arrays.stream(s.listBuckets()).anyMatch(b -> b.getName().equals("s3jobs-bk1")));
        S3Session st = S3TestSupport.session("solrafen.session.check-bucket-status=STATUS");
        // With the STATUS check mode, ensureBucket creates the missing bucket.
        st.ensureBucket("s3jobs-bk2");
        assertTrue(Arrays.stream(s.listBuckets()).anyMatch(b -> b.getName().equals("s3jobs-bk2")));
    }

    @Test
    void copiesMovesListsAndDeletes() throws Exception {
        S3Session s = S3TestSupport.session(null);
        String b = "s3jobs-cp";
        byte[] data = bytes(1000);
        s.upload(b, "d/a.txt", new ByteArrayInputStream(data), data.length, null, null);
        s.copy(b, "d/a.txt", b, "d/sub/c.txt");
        s.move(b, "d/a.txt", b, "d/m.txt");
        assertNull(s.getObjectProperties(b, "d/a.txt"));
        assertArrayEquals(data, get(s, b, "d/m.txt", 0L, null));
        StorageSession.StorageBrowseResult r = s.listDirectory(b, "d/", false, true, null, 100, true);
        assertEquals(List.of("d/m.txt"), names(r.getObjects()));
        // The copy under d/sub/ appears only as a common prefix, not among the objects.
        assertEquals(List.of("d/sub/"), Arrays.asList(r.getCommonPrefixes()));
        assertTrue(s.directoryExists(b, "d/sub"));
        assertFalse(s.directoryExists(b, "d/none"));
        assertEquals(1000, s.getFileInfo(URI.create("s3://127.0.0.1/" + b + "/d/m.txt")).getSize());
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < 1005; i++) keys.add("bulk/" + i);
        for (String k : keys.subList(0, 3)) s.upload(b, k, new ByteArrayInputStream(new byte[1]), 1, null, null);
        s.upload(b, "bulk/1004", new ByteArrayInputStream(new byte[1]), 1, null, null);
        // More than 1000 keys, of which only bulk/0 to bulk/2 and bulk/1004 exist. The keys that
        // are missing don't make the call fail, and the key past the first 1000 is deleted too.
        s.deleteObjects(b, keys);
        assertEquals(0, s.listDirectory(b, "bulk/", false, false, null, 100, true).getObjects().length);
        s.deleteObject(b, "d/m.txt");
        assertNull(s.getObjectProperties(b, "d/m.txt"));
    }

    @Test
    void s3FoxFolderMarkersAreDirectories() throws Exception {
        S3Session s = S3TestSupport.session("solrafen.session.support.s3fox-folder=true");
        String b = "s3jobs-fox";
        // A zero-byte key ending in _$folder$ is the s3fox marker for the directory top/sub.
        s.upload(b, "top/sub_$folder$", new ByteArrayInputStream(new byte[0]), 0, null, null);
        assertEquals(List.of("top/sub/"), names(s.listDirectory(b, "top", false, false, null, 100, true).getObjects()));
        assertTrue(s.directoryExists(b, "top/sub"));
        s.deleteObject(b, "top/sub/");
        assertFalse(s.directoryExists(b, "top/sub"));
    }

    @Test
    void theTxLogHasALineARequestWhenEnabledAndTransfersAPerfLine() throws Exception {
        // Turning the recorder off leaves the session with no tx logger.
        assertNull(S3TestSupport.session("solrafen.session.txrecorder.enabled=false").getTxLogger());
        S3Session s = S3TestSupport.session(null);
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The log goes to System.err, so it is swapped for a buffer and restored in finally even
        // when a call fails. disconnect runs while the stream is still captured.
        System.setErr(new PrintStream(out, true));
        try {
            s.createBucket("s3jobs-tx", null);
            s.upload("s3jobs-tx", "k", new ByteArrayInputStream(new byte[5]), 5, null, null);
            s.disconnect();
        } finally {
            System.setErr(err);
        }
        // Request lines are tab-separated as method, status, host and path. The bucket creation is
        // PUT /s3jobs-tx/ and the object upload is PUT /s3jobs-tx/k.
        assertTrue(out.toString().contains("\tPUT\t200\t127.0.0.1\t/s3jobs-tx/\t"), out.toString());
        assertTrue(out.toString().contains("\tPUT\t200\t127.0.0.1\t/s3jobs-tx/k\t"), out.toString());
        // The perf line names the put and has a CLO: field and a bracketed field, followed by the
        // 5 bytes moved and a number.
        assertTrue(Pattern.compile("perf-put-\\S+\tCLO:\t\\[.*\t5\t\\d+\t").matcher(out.toString()).find(), out.toString());
    }

    @Test
    void multipartApiAndPartials() throws Exception {
        S3Session s = S3TestSupport.session("storage-service.request-signature-version=AWS4-HMAC-SHA256");
        String b = "s3jobs-mp";
        byte[] data = bytes(6 * 1024 * 1024);
        MultipartUpload up = s.multipartStartUpload(URI.create("s3://127.0.0.1/" + b + "/m/big.bin"), null, null);
        // Part 1 is 5 MiB, the S3 minimum for every part but the last; part 2 adds the remaining 1
        // MiB.
        MultipartPart p1 = s.multipartUploadPart(up, 1, new ByteArrayInputStream(data, 0, 5 * 1024 * 1024), 5 * 1024 * 1024);
        S3Session v2 = S3TestSupport.session(null);
        assertEquals(1, v2.multipartListUploads(b, "m/big.bin", false).length);
        // Seen from a second, default-signed session, the unfinished upload lists as one pending
        // upload and as the object m/big.bin.partial, which also makes m exist as a directory.
        assertEquals(List.of("m/big.bin.partial"), names(v2.listDirectory(b, "m/", false, true, null, 100, true).getObjects()));
        assertTrue(v2.directoryExists(b, "m"));
        MultipartPart p2 = s.multipartUploadPart(up, 2, new ByteArrayInputStream(data, 5 * 1024 * 1024, 1024 * 1024), 1024 * 1024);
        assertEquals(2, s.multipartListParts(up).size());
        s.multipartCompleteUpload(up, List.of(p1, p2));
        assertArrayEquals(data, get(s, b, "m/big.bin", 0L, null));
        MultipartUpload cp = s.multipartStartUpload(URI.create("s3://127.0.0.1/" + b + "/m/copy.bin"), null, null);
        // Copy ranges are inclusive byte offsets: 0 to 5242879 and 5242880 to 6291455 rebuild the
        // 6 MiB object in two parts.
        MultipartPart c1 = s.multipartCopyPart(cp, 1, b, "m/big.bin", 0L, 5L * 1024 * 1024 - 1);
        MultipartPart c2 = s.multipartCopyPart(cp, 2, b, "m/big.bin", 5L * 1024 * 1024, data.length - 1L);
        s.multipartCompleteUpload(cp, List.of(c1, c2));
        assertArrayEquals(data, get(s, b, "m/copy.bin", 0L, null));
        s.multipartAbortUpload(s.multipartStartUpload(URI.create("s3://127.0.0.1/" + b + "/m/ab.bin"), null, null));
        s.multipartStartUpload(URI.create("s3://127.0.0.1/" + b + "/m/ab.bin"), null, null);
        // Deleting the .partial key ends the second pending upload for m/ab.bin, leaving none; the
        // first upload was aborted directly.
        v2.deleteObject(b, "m/ab.bin.partial");
        assertEquals(0, v2.multipartListUploads(b, "m/ab.bin", false).length);
    }
}
