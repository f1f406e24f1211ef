/*
 * Checks how Browsable.Helper splits a URI path into bucket and key: the first segment is the
 * bucket and the percent-decoded rest is the key. The first flag of getBucketAndKey allows a
 * missing bucket and the second a missing key; otherwise MalformedInputUriException is thrown.
 */
package solrafen.frameworks.browse.clouds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;

import org.junit.jupiter.api.Test;

class BrowsableHelperTest {

    @Test
    void firstPathSegmentIsTheBucketAndTheDecodedRestTheKey() {
        Browsable.BucketAndKey bk = Browsable.Helper.getBucketAndKey(URI.create("s3://127.0.0.1:9000/b/dir/a%20b.txt"), false, false);
        assertEquals("b", bk.getBucket());
        assertEquals("dir/a b.txt", bk.getKey());
        assertEquals("dir/", Browsable.Helper.asKey(URI.create("/b/dir/")));
    }

    @Test
    void aMissingKeyIsRefusedUnlessAllowed() {
        URI bucketOnly = URI.create("s3://127.0.0.1/b/");
        // With the second flag true, a URI that ends right after the bucket gives the empty string
        // as key.
        assertEquals("", Browsable.Helper.getBucketAndKey(bucketOnly, false, true).getKey());
        assertEquals("b", Browsable.Helper.asBucket(bucketOnly));
        assertThrows(Browsable.MalformedInputUriException.class, () -> Browsable.Helper.getBucketAndKey(bucketOnly, false, false));
    }

    @Test
    void aMissingBucketIsRefusedUnlessAllowed() {
        URI root = URI.create("s3://127.0.0.1/");
        // With the first flag true, a root path gives a null bucket instead of an error.
        assertNull(Browsable.Helper.getBucketAndKey(root, true, true).getBucket());
        assertThrows(Browsable.MalformedInputUriException.class, () -> Browsable.Helper.getBucketAndKey(root, false, true));
    }
}
