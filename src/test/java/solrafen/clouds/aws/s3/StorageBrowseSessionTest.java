/*
 * Tests how the browse session turns failures into browse error codes through toBrowseException,
 * and how an S3Session splits a URI into bucket and key. The anonymous browse session returns null
 * from its three factory methods, because the error-mapping tests never call them.
 */
package solrafen.clouds.aws.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;

import java.net.URI;
import java.util.Properties;

import org.apache.http.conn.ConnectTimeoutException;
import org.jets3t.service.ServiceException;
import org.jets3t.service.model.StorageObject;
import org.junit.jupiter.api.Test;

class StorageBrowseSessionTest {

    private final StorageBrowseSession mBrowse = new StorageBrowseSession(null, false) {
        @Override
        protected StorageObject newDirectory(String pBucket, String pPath) {
            return null;
        }

        @Override
        protected StorageObject newObject(String pKey) {
            return null;
        }

        @Override
        protected StorageSession createExecutingSession() {
            return null;
        }
    };

    /**
     * Only the HTTP response code is set, so the mapping is driven by the status alone.
     */
    private BrowseErrCode codeOfStatus(int pStatus) {
        ServiceException se = new ServiceException("status " + pStatus);
        se.setResponseCode(pStatus);
        return mBrowse.toBrowseException("test", se).getBrowseErrCode();
    }

    @Test
    void notFoundIsNoSuchFile() {
        assertEquals(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, codeOfStatus(404));
    }

    @Test
    void forbiddenIsAnAuthenticationFailure() {
        assertEquals(BrowseErrCode.SESSION_AUTHENTICATION_FAILURE, codeOfStatus(403));
    }

    @Test
    void aConnectTimeoutIsTimedOut() {
        assertEquals(BrowseErrCode.CONNECT_TIMED_OUT, mBrowse.toBrowseException("test", new ConnectTimeoutException("t")).getBrowseErrCode());
    }

    @Test
    void aBrowseExceptionPassesUnchanged() {
        BrowseException be = new BrowseException(BrowseErrCode.NO_PARENT_DIRECTORY, "no parent");
        // assertSame checks the same instance comes back, not a wrapped copy.
        assertSame(be, mBrowse.toBrowseException("test", be));
    }

    @Test
    void dnsStyleTakesTheBucketFromTheHostElseFromThePath() {
        S3Session session = new S3Session("id", "secret");
        Properties props = new Properties();
        // With DNS-style buckets on and the endpoint s3.example.test, the host b1.s3.example.test
        // yields bucket "b1" and the path "dir/f" is the key. When the host is the endpoint
        // itself, the first path segment "b2" becomes the bucket instead.
        props.setProperty("solrafen.session.input-uri.use-dns-bucket", "true");
        props.setProperty("s3service.s3-endpoint", "s3.example.test");
        session.addAllProperties(props);

        StorageSession.BucketAndKey dns = session.getBucketAndKey(URI.create("s3://b1.s3.example.test/dir/f"), false, false);
        assertEquals("b1", dns.getBucket());
        assertEquals("dir/f", dns.getKey());
        // The host equals the endpoint here, so nothing precedes it to serve as a bucket name, and
        // the bucket is read from the path.
        StorageSession.BucketAndKey path = session.getBucketAndKey(URI.create("s3://s3.example.test/b2/dir/f"), false, false);
        assertEquals("b2", path.getBucket());
        assertEquals("dir/f", path.getKey());
    }
}
