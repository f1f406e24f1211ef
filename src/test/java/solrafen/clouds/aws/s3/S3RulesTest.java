/*
 * Checks S3Session rules with little or no traffic: region matching and the cross-region refusal,
 * assumed bucket versioning, bulk-delete partitions, which errors the job retry handler retries,
 * error translation, and path bucket names in DNS mode.
 */
package solrafen.clouds.aws.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solrafen.clouds.aws.s3.job.S3RetryHandler;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jets3t.service.ServiceException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the S3 jobs rest on. */
class S3RulesTest {

    @BeforeAll
    static void start() throws Exception {
        S3TestSupport.start();
    }

    /**
     * Builds a ServiceException that carries the status pStatus and, when given, the XML error
     * body pXml.
     */
    static ServiceException error(int pStatus, String pXml) {
        ServiceException se = pXml == null ? new ServiceException("status " + pStatus) : new ServiceException("status " + pStatus, pXml);
        se.setResponseCode(pStatus);
        return se;
    }

    @Test
    void aBucketOutsideTheComputeRegionIsRefusedAndVersioningIsTheAssumedOne() throws Exception {
        S3Session s = S3TestSupport.session("solrafen.session.assumed-bucket-versioning=true");
        s.createBucket("s3jobs-region", null);
        // regionsMatch returns null when no compute region is known or when it equals the bucket's
        // region. Otherwise it returns the bucket's region: here US_Standard, against
        // EU_Frankfurt.
        assertNull(s.regionsMatch(null, "s3jobs-region"));
        assertNull(s.regionsMatch(S3Region.US_Standard, "s3jobs-region"));
        assertEquals(S3Region.US_Standard, s.regionsMatch(S3Region.EU_Frankfurt, "s3jobs-region"));

        s.getServiceConfig().setServiceRegion("us-east-1");
        assertNull(s.getBucketAccessError("s3jobs-region"));
        // Returns true, matching the assumed-bucket-versioning property this session was built
        // with.
        assertTrue(s.useBucketVersioning("s3jobs-region"));

        S3Session eu = S3TestSupport.session(null);
        eu.getServiceConfig().setServiceRegion("eu-central-1");
        assertTrue(eu.getBucketAccessError("s3jobs-region").startsWith("Cross-region transfers not allowed"));
        // Without that property and outside the bucket's region, the versioning check throws
        // IOException instead of answering.
        assertThrows(IOException.class, () -> eu.useBucketVersioning("s3jobs-region"));
    }

    @Test
    void bulkDeletesGoInPartitionsOf1000WithS3FoxMarkersAndPartialsAborted() {
        S3Session s = new S3Session(S3TestSupport.ID, S3TestSupport.SECRET);
        Properties p = new Properties();
        p.setProperty("solrafen.session.support.s3fox-folder", "true");
        s.addAllProperties(p);
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < 1000; i++)
            keys.add("k" + i);
        keys.add("a.bin.partial");
        keys.add("dir/");
        BulkDeletePartitions parts = new BulkDeletePartitions(keys, 1000, s);
        assertEquals(2, parts.getKeysToDelete().size());
        assertEquals(1000, parts.getKeysToDelete().get(0).length);
        // 1002 keys go in. The 1000 plain keys fill the first partition. With s3fox-folder on, the
        // directory key gets its _$folder$ marker ahead of it in the second partition, and the
        // .partial key is aborted instead of deleted.
        assertArrayEquals(new String[] {"dir_$folder$", "dir/"}, parts.getKeysToDelete().get(1));
        assertEquals(List.of("a.bin.partial"), parts.getKeysToAbort());
    }

    @Test
    void onlyRecoverableErrorsAreRetriedAndOnlyUpToTheMaximum() {
        S3RetryHandler h = new S3Session(S3TestSupport.ID, S3TestSupport.SECRET).getJobRetryHandler();
        // The second argument is checked against a limit: 401 is retried at 1 but not at 2, and
        // 301 is retried at 1 but not at 16.
        assertTrue(h.retryRequest(error(503, null), 0));
        assertTrue(h.retryRequest(error(301, null), 1));
        // A 400 whose body is AuthorizationHeaderMalformed with a region is retried; a 400 with
        // InvalidArgument is not.
        assertTrue(h.retryRequest(error(400, "<Error><Code>AuthorizationHeaderMalformed</Code><Region>eu-west-1</Region></Error>"), 1));
        assertFalse(h.retryRequest(error(400, "<Error><Code>InvalidArgument</Code></Error>"), 1));
        assertFalse(h.retryRequest(error(404, null), 1));
        assertTrue(h.retryRequest(error(401, null), 1));
        assertFalse(h.retryRequest(error(401, null), 2));
        assertFalse(h.retryRequest(error(301, null), 16));
        // The casts select the Throwable overload of translateToTrap: 403 becomes a login error
        // and 500 a transfer error.
        assertEquals(TrapError.INVALID_LOGIN_PASSWORD, ((TrapException) S3Errors.translateToTrap((Throwable) error(403, null))).getError());
        assertEquals(TrapError.TRANSFER_ERROR, ((TrapException) S3Errors.translateToTrap((Throwable) error(500, null))).getError());
    }

    @Test
    void inDnsModeAPathBucketThatIsNoDnsNameIsRefused() {
        S3Session s = new S3Session(S3TestSupport.ID, S3TestSupport.SECRET);
        Properties p = new Properties();
        p.setProperty("solrafen.session.input-uri.use-dns-bucket", "true");
        p.setProperty("s3service.s3-endpoint", "s3.example.test");
        s.addAllProperties(p);
        assertThrows(StorageSession.NoBucketNameInHostException.class, () -> s.getBucketAndKey(URI.create("s3://127.0.0.1/No_Dns/k")));
    }
}
