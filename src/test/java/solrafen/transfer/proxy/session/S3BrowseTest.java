package solrafen.transfer.proxy.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solrafen.transfer.proxy.session.ProxyRuns.browse;
import static solrafen.transfer.proxy.session.ProxyRuns.output;

import solrafen.clouds.aws.s3.S3Session;
import solrafen.clouds.aws.s3.S3TestSupport;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jets3t.service.model.MultipartUpload;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The browse jobs on S3 as TransferProxy runs them (browse commands and their output), against S3Proxy. */
class S3BrowseTest {
    /**
     * B2 is the second bucket, used by the root listing, the cross-bucket rm refusal and the
     * cross-bucket mv.
     */
    private static final String B = "brs3", B2 = "brs3-other";
    /**
     * A direct session used to set up objects and to check results without going through the
     * proxy.
     */
    private static S3Session sS3;

    @BeforeAll
    static void start() throws Exception {
        sS3 = S3TestSupport.session(null);
        sS3.createBucket(B, null);
        sS3.createBucket(B2, null);
        put("dir/a.txt", "hello");
        // 3000 NUL characters, each one byte once encoded, giving the 3000-byte object that ls and
        // du expect.
        put("dir/b.bin", new String(new char[3000]));
        put("dir/sub/c.txt", "c");
        // An empty s3fox-style folder marker; ls shows it as a plain file unless s3fox folder
        // support is turned on.
        put("dir/fox_$folder$", "");
        // The upload is started with one 1000-byte part and never completed, so it shows up as
        // dir/p.bin.partial.
        MultipartUpload up = sS3.multipartStartUpload(URI.create("/" + B + "/dir/p.bin"), null, null);
        sS3.multipartUploadPart(up, 1, new ByteArrayInputStream(new byte[1000]), 1000);
    }

    private static void put(String pKey, String pData) throws Exception {
        put(B, pKey, pData);
    }

    private static void put(String pBucket, String pKey, String pData) throws Exception {
        // The default charset is used; the strings here are ASCII or NUL, so the byte count equals
        // the character count.
        byte[] data = pData.getBytes();
        sS3.upload(pBucket, pKey, new ByteArrayInputStream(data), data.length, null, null);
    }

    /** Runs a browse command as TransferProxy's main does; pArgs[1] is the target's path and query. */
    private static String run(String... pArgs) throws Exception {
        URI target = URI.create("s3://" + S3TestSupport.ID + ":" + S3TestSupport.SECRET + "@127.0.0.1" + pArgs[1]);
        pArgs[1] = target.toString();
        // Only the printed text matters, so the command's lambda returns null.
        return output(false, () -> browse(target, b -> {
            TransferProxy.browse(b, pArgs, target);
            return null;
        }));
    }

    /** @return type, size and path of each entry that ls or stat prints */
    private static List<String> entries(String pOut) {
        // Splits on runs of spaces and keeps fields 0, 2 and 4: "- 0666            5 <time>
        // /brs3/dir/a.txt" becomes "- 5 /brs3/dir/a.txt".
        return pOut.lines().map(l -> l.split(" +")).map(f -> f[0] + " " + f[2] + " " + f[4]).collect(Collectors.toList());
    }

    private static BrowseException error(String... pArgs) {
        BrowseException e = assertThrows(BrowseException.class, () -> run(pArgs));
        // Error messages must never carry the secret from the target URI.
        assertFalse(e.getMessage().contains(S3TestSupport.SECRET), e.getMessage());
        return e;
    }

    @Test
    void infoDfAndMkdirWithParentsOrDisabled() throws Exception {
        assertEquals("as_ls:as_rm:as_mv(file):as_cp(file):as_du:as_mkdir\n", run("info", "/"));
        assertEquals("unknown\n", run("df", "/" + B + "/"));
        // mkdir creates one marker object for each level, mk/a/ and mk/a/b/, as the two checks
        // below show.
        assertEquals("mkdir /brs3/mk/a/b: true\n", run("mkdir", "/brs3/mk/a/b"));
        assertNotNull(sS3.getObjectProperties(B, "mk/a/"));
        assertNotNull(sS3.getObjectProperties(B, "mk/a/b/"));
        // A path that is already a file cannot be made a directory.
        assertEquals(BrowseErrCode.SESSION_OPERATION_ERROR, error("mkdir", "/brs3/dir/a.txt").getBrowseErrCode());

        // With this option, info no longer reports as_mkdir, and mkdir still prints true but
        // stores no marker.
        String off = "?solrafen.session.browse.mkdir.allowed=false";
        assertEquals("as_ls:as_rm:as_mv(file):as_cp(file):as_du\n", run("info", "/" + off));
        assertEquals("mkdir /brs3/mk/off: true\n", run("mkdir", "/brs3/mk/off" + off));
        assertNull(sS3.getObjectProperties(B, "mk/off/"));
    }

    /** A directory lists itself first; a pending upload is a .partial file; s3fox markers are folders when supported. */
    @Test
    void lsOfTheRootABucketAndADirectory() throws Exception {
        // containsAll, not equals, because the store may hold other buckets.
        assertTrue(entries(run("ls", "/")).containsAll(Arrays.asList("d 0 /brs3/", "d 0 /brs3-other/")));
        assertTrue(entries(run("ls", "/brs3")).contains("d 0 /brs3/dir/"));
        String out = run("ls", "/brs3/dir");
        // The directory's own line comes first, with size 0 and "-" for its time.
        assertTrue(out.startsWith("d 0666            0 - /brs3/dir/\n"), out);
        assertTrue(out.matches("(?s).*\n- 0666            5 \\d{4}-\\d\\d-\\d\\dT\\S+Z /brs3/dir/a.txt\n.*"), out);
        // By default the marker is a 0-byte file and the partial reports size 0.
        assertEquals(Arrays.asList("d 0 /brs3/dir/", "- 5 /brs3/dir/a.txt", "- 3000 /brs3/dir/b.bin", "- 0 /brs3/dir/fox_$folder$",
                "- 0 /brs3/dir/p.bin.partial", "d 0 /brs3/dir/sub/"), entries(out));
        // With both options, the marker becomes directory fox/ and the partial reports the 1000
        // bytes of its uploaded part.
        assertEquals(Arrays.asList("d 0 /brs3/dir/", "- 5 /brs3/dir/a.txt", "- 3000 /brs3/dir/b.bin", "d 0 /brs3/dir/fox/",
                "- 1000 /brs3/dir/p.bin.partial", "d 0 /brs3/dir/sub/"),
                entries(run("ls", "/brs3/dir/?solrafen.session.support.s3fox-folder=true&solrafen.session.browse.partial.include-details=true")));
    }

    @Test
    void statOfAFileADirectoryAndAPartial() throws Exception {
        // stat of sub without a trailing slash still resolves to the directory.
        assertEquals(Arrays.asList("- 5 /brs3/dir/a.txt", "d 0 /brs3/dir/sub/", "- 1000 /brs3/dir/p.bin.partial", "d 0 /brs3/"),
                entries(run("stat", "/brs3/dir/a.txt") + run("stat", "/brs3/dir/sub") + run("stat", "/brs3/dir/p.bin.partial")
                        + run("stat", "/brs3")));
        // Until the upload completes, only the .partial name exists; the plain key is not found.
        assertEquals(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, error("stat", "/brs3/dir/p.bin").getBrowseErrCode());
    }

    /** The files go in one bulk delete, a .partial aborts its upload; files of two buckets are refused. */
    @Test
    void rmOfSeveralFilesAndRefusedAcrossBuckets() throws Exception {
        put("rm/r1", "1");
        put("rm/r2", "2");
        put(B2, "rm/r3", "3");
        sS3.multipartStartUpload(URI.create("/" + B + "/rm/r4"), null, null);
        // "r2" is taken relative to the first path's directory, and the third path is a full URI
        // without credentials; removing r4.partial aborts that pending upload, so three files are
        // counted.
        assertEquals("removed 3 file(s)\n", run("rm", "/brs3/rm/r1", "r2", "s3://127.0.0.1/brs3/rm/r4.partial"));
        assertNull(sS3.getObjectProperties(B, "rm/r1"));
        assertNull(sS3.getObjectProperties(B, "rm/r2"));
        assertEquals(0, sS3.multipartListUploads(B, "rm/r4", true).length);

        put("rm/r1", "1");
        // Paths in two buckets are refused as a whole: the checks below show neither file was
        // removed.
        assertEquals(BrowseErrCode.SESSION_OPERATION_ERROR, error("rm", "/brs3/rm/r1", "/brs3-other/rm/r3").getBrowseErrCode());
        assertNotNull(sS3.getObjectProperties(B, "rm/r1"));
        assertNotNull(sS3.getObjectProperties(B2, "rm/r3"));
    }

    @Test
    void mvAndCpOfAFile() throws Exception {
        put("mv/f", "data");
        // "g" resolves next to the source, giving /brs3/mv/g.
        assertEquals("copied\n", run("cp", "/brs3/mv/f", "g"));
        // mv works across buckets: the source goes away and the 4 bytes of "data" arrive in
        // brs3-other.
        assertEquals("moved\n", run("mv", "/brs3/mv/g", "/brs3-other/mv/h"));
        assertNotNull(sS3.getObjectProperties(B, "mv/f"));
        assertNull(sS3.getObjectProperties(B, "mv/g"));
        assertEquals(4, sS3.getObjectProperties(B2, "mv/h").getContentLength());
        // Moving a file onto itself fails and leaves the source in place.
        assertEquals(BrowseErrCode.SESSION_OPERATION_ERROR, error("mv", "/brs3/mv/f", "f").getBrowseErrCode());
        assertNotNull(sS3.getObjectProperties(B, "mv/f"));
    }

    @Test
    void duAndMd5sum() throws Exception {
        // 3006 is a.txt (5) plus b.bin (3000) plus sub/c.txt (1); the empty marker adds nothing
        // and the pending upload's 1000 bytes are not counted.
        assertEquals("3006\t/brs3/dir\n", run("du", "/brs3/dir"));
        // The output has the hex digest, two spaces, then the path.
        assertEquals("5d41402abc4b2a76b9719d911017c592  /brs3/dir/a.txt\n", run("md5sum", "/brs3/dir/a.txt"));
        assertEquals(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, error("md5sum", "/brs3/dir/nope").getBrowseErrCode());
    }
}
