package solrafen.clouds.aws.s3.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import solrafen.frameworks.transfer.TransferSection;

import java.util.Date;

import org.jets3t.service.model.MultipartPart;
import org.jets3t.service.model.MultipartUpload;
import org.junit.jupiter.api.Test;

class S3UploadObjectTest {

    private static MultipartPart[] parts(int... pNumbers) {
        MultipartPart[] result = new MultipartPart[pNumbers.length];
        for (int i = 0; i < pNumbers.length; i++) {
            result[i] = new MultipartPart(pNumbers[i], new Date(), "e" + pNumbers[i], 10L);
        }
        return result;
    }

    @Test
    void resumeStopsAtTheFirstMissingPart() {
        S3UploadObject o = new S3UploadObject(new MultipartUpload("id", "b", "k"), ".partial");
        o.setMultipartParts(parts(4, 1, 2), true);
        assertEquals(20, o.getLowestContiguousByte());
        assertEquals(2, o.getLowestPartId());
        assertEquals(2, o.getParts().length);
    }

    @Test
    void sectionResumesFromItsOwnFirstPart() {
        MultipartUpload upload = new MultipartUpload("id", "b", "k");
        S3UploadObject o = new S3UploadObject(upload, ".partial");
        for (MultipartPart p : parts(1, 3, 4, 6)) {
            upload.addMultipartPartToUploadedList(p);
        }
        // section of parts 3..5 (zero-based 2..4)
        o.verifyMultipartParts(10, 30, new TransferSection("u", 20, 30, 10));
        assertEquals(40, o.getLowestContiguousByte());
        assertEquals(4, o.getLowestPartId());
    }
}
