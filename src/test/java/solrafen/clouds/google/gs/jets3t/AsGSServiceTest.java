package solrafen.clouds.google.gs.jets3t;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import solrafen.clouds.google.gs.GsServiceConfig;
import solrafen.stubs.ObjectStoreStandIn;

import java.io.ByteArrayInputStream;
import java.util.Properties;
import java.util.Random;

import org.jets3t.service.ServiceException;
import org.jets3t.service.model.StorageObject;
import org.jets3t.service.security.GSCredentials;
import org.junit.jupiter.api.Test;

class AsGSServiceTest {

    @Test
    void resumableUploadGoesOnFromTheByteTheStoreHolds() throws Exception {
        try (ObjectStoreStandIn store = ObjectStoreStandIn.start(ObjectStoreStandIn.Dialect.GCS, 0,
                ObjectStoreStandIn.GS_ID, ObjectStoreStandIn.GS_SECRET)) {
            Properties props = new Properties();
            props.setProperty("gsservice.gs-endpoint", "127.0.0.1");
            props.setProperty("gsservice.gs-endpoint-http-port", String.valueOf(store.getPort()));
            props.setProperty("gsservice.https-only", "false");
            props.setProperty("gsservice.disable-dns-buckets", "true");
            AsGSService service = new AsGSService(new GSCredentials(ObjectStoreStandIn.GS_ID,
                    ObjectStoreStandIn.GS_SECRET), null, new GsServiceConfig(props), null);
            service.createBucket("bkt");
            byte[] data = new byte[300000];
            new Random(1).nextBytes(data);
            AsGSService.ResumableObject object = new AsGSService.ResumableObject("d/x.bin");
            object.setBucketName("bkt");
            object.setContentLength(data.length);
            object.addMetadata("tag", "t1");
            service.initiateResumableUpload(object);
            // Only the first 100000 bytes arrive: the store answers 308, the upload is not complete.
            object.setDataInputStream(new ByteArrayInputStream(data, 0, 100000));
            assertThrows(ServiceException.class, () -> service.partialUpload(object, 0, 100000));

            assertArrayEquals(new long[] {0, 100000}, service.getResumableUploadStatus(object));
            object.setDataInputStream(new ByteArrayInputStream(data, 100000, 200000));
            service.partialUpload(object, 100000, 200000);

            StorageObject stored = service.getObject("bkt", "d/x.bin");
            assertArrayEquals(data, stored.getDataInputStream().readAllBytes());
            assertEquals("t1", stored.getMetadata("tag"));
        }
    }
}
