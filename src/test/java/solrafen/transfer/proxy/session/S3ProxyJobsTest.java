/*
 * Runs TransferProxy uploads into an S3 bucket with the credentials in the target URI's user-info,
 * then checks the stored bytes, metadata and pending multipart uploads through a direct S3Session.
 * interrupted() leaves unfinished multipart uploads in place before an upload is resumed. Sizes
 * are built from CHUNK, so multipart uploads use parts of 5 MiB, while the delete test uses
 * 1,000,000-byte chunks. Each test writes its own keys, and @Timeout on the class bounds each test
 * at 120 seconds.
 */
package solrafen.transfer.proxy.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static solrafen.transfer.proxy.session.ProxyRuns.data;
import static solrafen.transfer.proxy.session.ProxyRuns.file;
import static solrafen.transfer.proxy.session.ProxyRuns.sServices;
import static solrafen.transfer.proxy.session.ProxyRuns.upload;
import static solrafen.transfer.proxy.session.ProxyRuns.uploadAside;

import solrafen.clouds.aws.s3.S3Session;
import solrafen.clouds.aws.s3.S3TestSupport;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.jets3t.service.model.MultipartUpload;
import org.jets3t.service.model.S3Object;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The upload jobs on S3 as TransferProxy runs them, against S3Proxy. */
@Timeout(120)
class S3ProxyJobsTest {
    /**
     * 5 << 20 is 5,242,880 bytes, 5 MiB.
     */
    private static final int CHUNK = 5 << 20;
    private static final String B = "pxs3";
    private static S3Session sS3;
    @TempDir
    static Path sDir;

    @BeforeAll
    static void start() throws Exception {
        sS3 = S3TestSupport.session(null);
        sS3.createBucket(B, null);
    }

    /**
     * pUserInfo is "id:secret"; the login tests pass an empty or a wrong secret.
     */
    private static URI uri(String pUserInfo, String pKey) {
        return URI.create("s3://" + pUserInfo + "@127.0.0.1/" + B + "/" + pKey);
    }

    private static TrapError error(File pFile, URI pTarget, String... pOptions) {
        // Returns the error code of the TrapException the upload must throw.
        return assertThrows(TrapException.class, () -> upload(pFile, pTarget, pOptions)).getError();
    }

    private static S3Object get(String pKey, ByteArrayOutputStream pOut) throws Exception {
        return sS3.download(B, pKey, null, null, pOut);
    }

    private static byte[] get(String pKey) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        get(pKey, out);
        return out.toByteArray();
    }

    /** An upload of pKey left unfinished with one part of pPartData per part number given. */
    private static void interrupted(String pKey, byte[] pPartData, int... pParts) throws Exception {
        // The upload is never completed, so its parts stay pending under pKey.
        MultipartUpload up = sS3.multipartStartUpload(URI.create("/" + B + "/" + pKey), null, null);
        for (int part : pParts) {
            sS3.multipartUploadPart(up, part, new ByteArrayInputStream(pPartData), pPartData.length);
        }
    }

    @Test
    void eachPolicyStoresTheBytesAndTimeStamps() throws Exception {
        // 2 * CHUNK + 12345 makes three multipart parts, the last one 12345 bytes long.
        byte[] data = data(2 * CHUNK + 12345);
        File f = file(sDir, data);
        for (String policy : new String[] { "SINGLE_PUT", "MULTIPART", "DYNAMIC" }) {
            upload(f, uri("standin-id:standin-secret", policy), "--policy", policy, "--chunk-size", "" + CHUNK, "--meta", "k=v");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            S3Object o = get(policy, out);
            assertArrayEquals(data, out.toByteArray(), policy);
            // The file's modify time is stored in milliseconds as a decimal string; --meta k=v
            // becomes user metadata.
            assertEquals("" + f.lastModified(), o.getMetadata("solrafen.mtime"), policy);
            assertEquals("v", o.getMetadata("k"), policy);
        }
    }

    /** Part 1 of the unfinished uploads holds other bytes: it stays only when the upload resumes. */
    @Test
    void resumeFromTheLowestContiguousByteUnlessThePartSizeDiffers() throws Exception {
        // 3 * CHUNK + 10 bytes make four parts of CHUNK, CHUNK, CHUNK and 10 bytes.
        byte[] data = data(3 * CHUNK + 10), other = data(CHUNK);
        // Pending parts 1 and 3 hold other's bytes; part 2 is missing, so only part 1 is
        // contiguous from the start.
        interrupted("res", other, 1, 3);
        upload(file(sDir, data), uri("standin-id:standin-secret", "res"), "--policy", "MULTIPART", "--chunk-size", "" + CHUNK, "--resume");
        byte[] expected = data.clone();
        // The expected object keeps the pending part 1; part 3 is not kept because it lies after
        // the gap.
        System.arraycopy(other, 0, expected, 0, CHUNK);
        assertArrayEquals(expected, get("res"));

        // A pending part of CHUNK + 1 bytes does not match the chunk size, so the resume starts
        // over and the object equals data.
        interrupted("res2", data(CHUNK + 1), 1);
        upload(file(sDir, data), uri("standin-id:standin-secret", "res2"), "--policy", "MULTIPART", "--chunk-size", "" + CHUNK, "--resume");
        assertArrayEquals(data, get("res2"));
    }

    @Test
    void twoSectionsRunApartGiveOneObject() throws Exception {
        byte[] data = data(2 * CHUNK + 100);
        File f = file(sDir, data);
        URI target = uri("standin-id:standin-secret", "sec");
        // The part size is 2 * CHUNK, so the first section covers bytes 0 to 2 * CHUNK - 1 and the
        // aside one the last 100 bytes, both under the id tx1.
        String chunk = "" + CHUNK, part = "" + 2 * CHUNK;
        CompletableFuture<String> later = uploadAside(f, target, "--chunk-size", chunk, "--part-size", part, "--section", "tx1:" + part + ":100");
        upload(f, target, "--chunk-size", chunk, "--part-size", part, "--section", "tx1:0:" + part);
        // Waits for the aside section and rethrows its failure before the object is read.
        later.get();
        assertArrayEquals(data, get("sec"));
    }

    /** The old object is gone before the upload, which fails (parts below the minimum) and is aborted. */
    @Test
    void deleteBeforeUploadThenAbortAndADirectoryTarget() throws Exception {
        // Storing dir/del makes "dir" a directory, so the next upload targeting "dir" is refused.
        upload(file(sDir, new byte[10]), uri("standin-id:standin-secret", "dir/del"));
        assertEquals(TrapError.PATH_ALREADY_EXISTS, error(file(sDir, new byte[10]), uri("standin-id:standin-secret", "dir")));
        // 3 << 20 bytes in 1,000,000-byte chunks makes four parts, three of them below the store's
        // minimum part size; the upload fails with TRANSFER_ERROR only after the old object was
        // deleted.
        assertEquals(TrapError.TRANSFER_ERROR, error(file(sDir, data(3 << 20)), uri("standin-id:standin-secret", "dir/del"),
                "--delete-before-upload", "--policy", "MULTIPART", "--chunk-size", "1000000"));
        assertNull(sS3.getObjectProperties(B, "dir/del"));
        assertEquals(0, sS3.multipartListUploads(B, "dir/del", true).length);
    }

    @Test
    void loginAndSessionErrors() throws Exception {
        File f = file(sDir, new byte[10]);
        // An empty secret and a wrong one both give INVALID_LOGIN_PASSWORD, while a missing
        // user-info gives a session init failure.
        assertEquals(TrapError.INVALID_LOGIN_PASSWORD, error(f, uri("standin-id:", "e")));
        assertEquals(TrapError.INVALID_LOGIN_PASSWORD, error(f, uri("standin-id:wrong", "e")));
        // no keys, and no instance role (the EC2 metadata address points at a closed port)
        assertEquals(TrapError.SESSION_INIT_FAILURE, error(f, URI.create("s3://127.0.0.1/" + B + "/e")));
    }

    private static URI access(String pScheme, String pJson) {
        // The bucket is the URI host and acc/f the key; the whole JSON, URL-encoded, is the query.
        return URI.create(pScheme + "://" + B + "/acc/f?" + URLEncoder.encode(pJson, StandardCharsets.UTF_8));
    }

    @Test
    void storageAccessUri() throws Exception {
        byte[] data = data(100);
        // The endpoint and keys come from the JSON, not from user-info.
        upload(file(sDir, data), access("aws-s3", "{\"endpoint\":\"127.0.0.1\",\"credentials\":{\"access_key_id\":\"standin-id\",\"secret_access_key\":\"standin-secret\"}}"));
        assertArrayEquals(data, get("acc/f"));
        // Each row is scheme, JSON and the expected message: a missing secret key, then an ibm-s3
        // target with no endpoint.
        String[][] invalid = { { "aws-s3", "{\"credentials\":{\"access_key_id\":\"standin-id\"}}", "Invalid login/password (empty password)" },
                { "ibm-s3", "{\"credentials\":{\"access_key_id\":\"i\",\"secret_access_key\":\"s\"}}", "Null end point not allowed." } };
        for (String[] c : invalid) {
            TrapException e = assertThrows(TrapException.class, () -> TransferProxy.openSession(sServices, access(c[0], c[1])));
            assertEquals(TrapError.SESSION_INIT_FAILURE, e.getError());
            assertEquals(c[2], e.getMessage());
        }
    }
}
