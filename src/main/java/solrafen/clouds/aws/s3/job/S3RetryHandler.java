/*
 * Decides whether a failed S3 job should run again and, for some failures, sleeps before
 * answering. retryRequest refuses once the execution count exceeds the session's maximum. It then
 * retries every error that S3Errors.isRecoverable accepts, pausing with an exponential backoff
 * when the HTTP status or a missing response calls for it. A non-recoverable 401 gets one extra
 * attempt on the first execution, and anything else is refused. getBackoffMs computes the delay,
 * and isThrottling selects the larger, randomised scale for throttling error codes.
 */
package solrafen.clouds.aws.s3.job;

import solrafen.clouds.aws.s3.S3Errors;
import solrafen.clouds.aws.s3.StorageSession;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.job.JobRetryHandler;

import java.util.Random;

import org.apache.http.NoHttpResponseException;
import org.jets3t.service.ServiceException;
import org.jets3t.service.impl.rest.HttpException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3RetryHandler implements JobRetryHandler
{
    private static final Logger sLog = LoggerFactory.getLogger(S3RetryHandler.class);
    private static final int SCALE_FACTOR = 300;
    /**
     * Base scale for throttling errors; a random 0 to 124 is added, giving a scale between 500 and
     * 624 ms.
     */
    private static final int THROTTLING_SCALE_FACTOR = 500;
    private static final int THROTTLING_SCALE_FACTOR_RANDOM_RANGE = 125; // exclusive
    private static final int MAX_BACKOFF_IN_MILLISECONDS = 40000;
    private static final int MAX_RETRIES_BEFORE_MAX_BACKOFF = 7;

    private final StorageSession mSession;
    private final Random mRandom = new Random();

    public S3RetryHandler(final StorageSession pSession)
    {
        if (pSession == null)
        {
            throw new IllegalArgumentException("Null session not allowed.");
        }
        mSession = pSession;
    }

    /**
     * Builds a one-line log description: the exception class, then the S3 response and error codes
     * for a ServiceException, or the browse error code's message for a BrowseException (its string
     * form when the message is empty), then the cause's class name, or "-" when there is no cause.
     */
    private static String buildErrorMessage(final Throwable pThrowable)
    {
        String s = "-";
        if (pThrowable.getCause() != null)
        {
            s = pThrowable.getCause().getClass().getName();
        }
        String msg = "error [" + pThrowable.getClass() + "]";
        if (pThrowable instanceof ServiceException)
        {
            final ServiceException se = (ServiceException) pThrowable;
            msg += ", code [" + se.getResponseCode() + "], error-code [" + se.getErrorCode() + "], message [" + se.getErrorMessage() + "]";
        }
        else if (pThrowable instanceof BrowseException)
        {
            final BrowseException be = (BrowseException) pThrowable;
            String detail = "";
            if (be.getBrowseErrCode() != null)
            {
                detail = be.getBrowseErrCode().getMessage();
                if (detail == null || detail.length() == 0)
                {
                    detail = String.valueOf(be.getBrowseErrCode());
                }
            }
            msg += ", err-code: " + detail;
        }
        msg += ", with cause: " + s + ".";
        return msg;
    }

    static boolean isThrottling(final String pErrorCode)
    {
        if (pErrorCode == null)
        {
            return false;
        }
        return "Throttling".equals(pErrorCode)
               || "ThrottlingException".equals(pErrorCode)
               || "ProvisionedThroughputExceededException".equals(pErrorCode);
    }

    /**
     * Negative counts give 0, and counts above 7 give 40000 directly, which also keeps the shift
     * small. Otherwise the delay is 2^count times the scale, capped at 40000. Count 3 gives 2400
     * ms, or 4000 to 4992 ms when throttling. Count 7 gives 38400 ms, while throttling would give
     * at least 64000 and is capped to 40000.
     */
    static long getBackoffMs(final int pExecCount, final boolean pIsThrottling, final Random pRandom)
    {
        if (pExecCount < 0)
        {
            return 0;
        }
        if (pExecCount > MAX_RETRIES_BEFORE_MAX_BACKOFF)
        {
            return MAX_BACKOFF_IN_MILLISECONDS;
        }
        int scaleFactor = SCALE_FACTOR;
        if (pIsThrottling)
        {
            scaleFactor = THROTTLING_SCALE_FACTOR + pRandom.nextInt(THROTTLING_SCALE_FACTOR_RANDOM_RANGE);
        }
        final long result = (1L << pExecCount) * scaleFactor; // 1,2,4,8,16,...  * scaleFactor
        return Math.min(result, MAX_BACKOFF_IN_MILLISECONDS);
    }

    @Override
    public boolean retryRequest(final Throwable pThrowable, final int pExecCount)
    {
        if (pExecCount > mSession.getJobsMaxRetryCount())
        {
            sLog.warn("Won't retry (exec count: " + pExecCount + ") after " + pThrowable);
            return false;
        }

        final String msg = buildErrorMessage(pThrowable);
        if (S3Errors.isRecoverable(pThrowable))
        {
            long backoff = 0;

            // A BrowseException that wraps another failure is unwrapped one level, so a
            // ServiceException cause can be inspected below.
            Throwable lt = pThrowable;
            if (lt instanceof BrowseException && lt.getCause() != null)
            {
                lt = lt.getCause();
            }
            if (lt instanceof ServiceException)
            {
                final ServiceException se = (ServiceException) lt;
                int err = se.getResponseCode();
                // The status from an underlying HttpException takes precedence over the one the
                // ServiceException reports.
                if (se.getCause() instanceof HttpException)
                {
                    err = ((HttpException) se.getCause()).getResponseCode();
                }

                final boolean needBackoff = se.getCause() instanceof NoHttpResponseException || S3Errors.needBackoff(err);
                if (needBackoff)
                {
                    try
                    {
                        backoff = getBackoffMs(pExecCount, isThrottling(se.getErrorCode()), mRandom);
                        // The calling thread sleeps for the full backoff before the retry is
                        // granted. An interrupt ends the sleep early and restores the interrupt
                        // flag, and the method still returns true.
                        Thread.sleep(backoff);
                    }
                    catch (final InterruptedException ignored)
                    {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            if (sLog.isInfoEnabled())
            {
                sLog.info("Will retry - exec count [" + pExecCount + "]" + (backoff > 0 ? ", backoff [" + backoff + "]" : "")
                          + " after recoverable " + msg);
            }
            return true;
        }

        // Reached only for non-recoverable errors: a 401 on the first execution is retried once,
        // and later executions fall through to the refusal.
        if (pExecCount == 1 && pThrowable instanceof ServiceException && ((ServiceException) pThrowable).getResponseCode() == 401)
        {
            sLog.warn("Got error with SC_UNAUTHORIZED / HTTP-401, Retrying once");
            return true;
        }

        sLog.warn("Won't retry (exec count: " + pExecCount + ") after " + msg);
        return false;
    }

}
