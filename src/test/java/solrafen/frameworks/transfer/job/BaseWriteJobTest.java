/*
 * Checks that BaseWriteJob, given a byte range of a file, hands the WriteCall a new stream over
 * the same bytes on each attempt, so a retried part sends exactly what the failed attempt began.
 * The test call reads three bytes and fails the first time. Its retry handler allows one retry,
 * and the second call returns every byte it reads.
 */
package solrafen.frameworks.transfer.job;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.job.JobRetryHandler;
import solrafen.frameworks.transfer.proc.WriteCall;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BaseWriteJobTest {

    /** Reads its stream; the first attempt fails half way. */
    static class PartCall implements WriteCall<byte[]> {
        final List<byte[]> mSent = new ArrayList<byte[]>();
        InputStream mStream;

        public void setStream(InputStream pStream) { mStream = pStream; }
        public ErrorTranslator getErrorTranslator() { return null; }
        /**
         * Allows a retry only after the first failure.
         */
        public JobRetryHandler getRetryHandler() { return (pError, pCount) -> pCount == 1; }

        public byte[] call() throws IOException {
            if (mSent.isEmpty()) {
                // Reads only part of the stream before failing, so a retry that reused this stream
                // would start at the fourth byte of the range.
                mSent.add(mStream.readNBytes(3));
                throw new IOException("connection reset");
            }
            byte[] b = mStream.readAllBytes();
            mSent.add(b);
            return b;
        }
    }

    @Test
    void retriedPartSendsTheSameBytes(@TempDir File pDir) throws Exception {
        File f = new File(pDir, "data");
        Files.write(f.toPath(), "0123456789abcdef".getBytes());
        PartCall call = new PartCall();
        // Offset 5 and length 6 of "0123456789abcdef" select "56789a".
        BaseWriteJob<byte[]> job = new BaseWriteJob<byte[]>(1, call, f, 5, 6);
        job.run();
        assertTrue(job.hasCompleted());
        assertEquals(2, call.mSent.size());
        assertArrayEquals("567".getBytes(), call.mSent.get(0));
        assertArrayEquals("56789a".getBytes(), job.getResult());
        assertTrue(Arrays.equals(call.mSent.get(1), job.getResult()));
    }
}
