/*
 * Drives BaseJob through a test job that throws an S3 503 a set number of times and records
 * listener events. The retry handler receives the raw error and a failure count. Only once it
 * declines is setError called, which here turns the error into a TrapException. A cancelled job
 * never calls runImpl and reports finished with false. WaitForAll, over jobs run on a two-thread
 * executor, returns them in the order given and takes on a failed job's error.
 */
package solrafen.frameworks.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import solrafen.clouds.aws.s3.S3Errors;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;

import java.util.ArrayList;
import java.util.List;

import org.jets3t.service.ServiceException;
import org.junit.jupiter.api.Test;

class BaseJobTest {

    /** Fails with a 503 until its last attempt; translates its error as the S3 start jobs do. */
    static class FlakyJob extends BaseJob<String> {
        /**
         * Number of leading attempts that fail; attempt mFailures + 1 succeeds.
         */
        final int mFailures;
        int mAttempts;

        FlakyJob(int pFailures) {
            mFailures = pFailures;
        }

        @Override
        protected void runImpl() throws Throwable {
            // The count is raised before the check, so with mFailures 5 attempts 1 to 5 throw and
            // a sixth would succeed.
            if (++mAttempts <= mFailures) {
                ServiceException e = new ServiceException("busy");
                e.setResponseCode(503);
                throw e;
            }
        }

        @Override
        protected void setError(Throwable pError) {
            // Translation happens only here, after retrying has ended, so the retry handler still
            // sees the ServiceException.
            super.setError(S3Errors.translateToTrap(pError));
        }

        @Override
        public String getResult() {
            return mAttempts > mFailures ? "done" : null;
        }
    }

    static List<String> listen(FlakyJob pJob) {
        List<String> events = new ArrayList<String>();
        pJob.addJobListener(new JobListener<String>() {
            public void jobStarted(AsJob<String> pJ) { events.add("started"); }
            public void jobFinished(AsJob<String> pJ, boolean pCompleted) { events.add("finished " + pCompleted); }
            public void jobError(AsJob<String> pJ) { events.add("error"); }
            public void jobTerminated(AsJob<String> pJ) { events.add("terminated"); }
        });
        return events;
    }

    @Test
    void retriesOnTheRawErrorUntilTheHandlerStopsThenTranslates() {
        FlakyJob job = new FlakyJob(5);
        List<String> events = listen(job);
        // the handler sees the raw 503, not the translated error
        job.setRetryHandler((pError, pCount) -> pError instanceof ServiceException && pCount < 3);
        job.run();
        assertEquals(3, job.mAttempts);
        assertEquals(TrapError.TRANSFER_ERROR, ((TrapException) job.getError()).getError());
        // A failed job sends error, not finished, before terminated.
        assertEquals(List.of("started", "error", "terminated"), events);

        FlakyJob recovers = new FlakyJob(1);
        // One failure followed by success: a single retry is enough, and no error is left on the
        // job.
        recovers.setRetryHandler((pError, pCount) -> pCount < 3);
        recovers.run();
        assertEquals("done", recovers.getResult());
        assertEquals(null, recovers.getError());
    }

    @Test
    void cancelledJobDoesNotRunAndEndsNotCompleted() {
        FlakyJob job = new FlakyJob(0);
        List<String> events = listen(job);
        job.cancel();
        job.run();
        assertEquals(0, job.mAttempts);
        assertFalse(job.hasCompleted());
        // The finished event carries false because the job was cancelled, and no error event is
        // sent.
        assertEquals(List.of("started", "finished false", "terminated"), events);
    }

    @Test
    void waitForAllKeepsTheOrderAndReportsTheFirstError() throws Exception {
        FlakyJob failing = new FlakyJob(1);
        FlakyJob ok = new FlakyJob(0);
        JobExecutor exec = new ThreadedJobExecutor(-1, "test", 2);
        exec.submit(failing);
        exec.submit(ok);
        // The array order differs from the submit order; the result must follow this array.
        WaitForAll wfa = new WaitForAll(new AsJob<?>[] {ok, failing});
        wfa.run();
        assertEquals(List.of(ok, failing), wfa.getResult());
        // WaitForAll reports the failed job's own error object.
        assertSame(failing.getError(), wfa.getError());
        assertFalse(wfa.hasCompleted());
        exec.shutdown();
    }
}
