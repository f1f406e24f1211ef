/*
 * Exercises OssConnector against the local OSS server from OssTestSupport. One test covers
 * buckets, whole and ranged reads, metadata, copy, move, listing and deletes; the other covers the
 * multipart calls. Both tests share one connector, opened in start and closed in stop.
 * bucketsAndObjects deletes everything it makes.
 */
package solrafen.clouds.ali.oss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jets3t.service.model.MultipartPart;
import org.jets3t.service.model.MultipartUpload;
import org.jets3t.service.model.StorageObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The connector calls on the OSS stand-in, signed "OSS id:signature". */
class OssConnectorTest {
    /**
     * Sixteen ASCII bytes, so byte offsets match character positions.
     */
    private static final byte[] DATA = "0123456789abcdef".getBytes();
    private static OssConnector sConnector;

    @BeforeAll
    static void start() throws Exception {
        OssTestSupport.start();
        sConnector = OssTestSupport.connector();
    }

    @AfterAll
    static void stop() {
        sConnector.disconnect();
    }

    private static byte[] get(String pBucket, String pKey, Long pOffset, Long pLength) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null offset and length read the whole object.
        sConnector.download(pBucket, pKey, pOffset, pLength, out);
        return out.toByteArray();
    }

    private static String[] keys(String pBucket) throws Exception {
        return Arrays.stream(sConnector.listObjects(pBucket, null)).map(StorageObject::getKey).toArray(String[]::new);
    }

    @Test
    void bucketsAndObjects() throws Exception {
        String b = "oss-objects";
        sConnector.createBucket(b, null);
        // Two buckets: this one and the one OssTestSupport.start made. multipartApi makes no
        // bucket, so the order of the tests doesn't change this count.
        assertEquals(2, sConnector.listBuckets().length);
        sConnector.upload(b, "d/k1", new ByteArrayInputStream(DATA), DATA.length, null, Map.of("color", "blue"));
        assertArrayEquals(DATA, get(b, "d/k1", null, null));
        // Offset 2 with length 4 selects characters 2 to 5 of DATA.
        assertArrayEquals("2345".getBytes(), get(b, "d/k1", 2L, 4L));
        StorageObject props = sConnector.getObjectProperties(b, "d/k1");
        assertEquals(DATA.length, props.getContentLength());
        assertEquals("blue", props.getMetadata("color"));
        sConnector.copy(b, "d/k1", b, "d/k2");
        sConnector.move(b, "d/k2", b, "d/k3");
        // Only d/k1 and d/k3 remain, since the move took d/k2 away.
        assertEquals(2, sConnector.listDirectory(b, "d", false, false, null, 100, true).getObjects().length);
        assertArrayEquals(new String[] { "d/k1", "d/k3" }, keys(b));
        sConnector.upload(b, "d/k4", new ByteArrayInputStream(DATA), DATA.length, null, null);
        sConnector.deleteObject(b, "d/k3");
        sConnector.deleteObjects(b, List.of("d/k1", "d/k4"));
        assertEquals(0, keys(b).length);
        sConnector.deleteBucket(b, false);
        assertEquals(1, sConnector.listBuckets().length);
    }

    @Test
    void multipartApi() throws Exception {
        String b = OssTestSupport.BUCKET;
        MultipartUpload upload = sConnector.multipartStartUpload(URI.create("oss://127.0.0.1/" + b + "/mp"), null, null);
        // A 200 KiB first part comes ahead of a 16-byte last part, so the completed object must be
        // 204816 bytes.
        byte[] first = new byte[200 * 1024];
        List<MultipartPart> parts = List.of(sConnector.multipartUploadPart(upload, 1, new ByteArrayInputStream(first), first.length),
                sConnector.multipartUploadPart(upload, 2, new ByteArrayInputStream(DATA), DATA.length));
        assertEquals(1, sConnector.multipartListUploads(b, "mp", false).length);
        assertEquals(2, sConnector.multipartListParts(upload).size());
        sConnector.multipartCompleteUpload(upload, parts);
        assertEquals(first.length + DATA.length, sConnector.getObjectProperties(b, "mp").getContentLength());
        // The aborted upload leaves no pending upload in the bucket and no object under its key.
        sConnector.multipartAbortUpload(sConnector.multipartStartUpload(URI.create("oss://127.0.0.1/" + b + "/ab"), null, null));
        assertEquals(0, sConnector.multipartListUploads(b, null, false).length);
        assertNull(sConnector.getObjectProperties(b, "ab"));
    }
}
