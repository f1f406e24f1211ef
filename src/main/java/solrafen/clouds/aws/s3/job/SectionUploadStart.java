/*
 * Starts one non-first section of a parallel multipart upload by joining the upload that the main
 * section opened, rather than opening its own. startImpl polls the section file, keyed by the
 * transfer's unique id, until it yields the started upload, the job is cancelled, or the
 * configured start wait runs out. When resumable runs are enabled it throws ResumableException
 * instead of sleeping, keeping the wait clock in mResumableState. needRunResume, getRunResumeDelay
 * and runResume then let the job run again later with the same clock and without repeating the
 * inherited precondition checks. The found upload is either reset for this section or verified
 * against it before being stored.
 */
package solrafen.clouds.aws.s3.job;

import solrafen.clouds.aws.s3.S3Session;
import solrafen.clouds.aws.s3.S3UploadSections;
import solrafen.clouds.aws.s3.model.S3UploadObject;
import solrafen.clouds.aws.s3.model.SectionFile;
import solrafen.frameworks.concurrent.ResumableException;
import solrafen.frameworks.concurrent.ResumableRunnable;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.job.UploadStarter;
import solrafen.frameworks.util.clock.Chrono;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SectionUploadStart extends MultipartUploadStart
                                implements ResumableRunnable
{
    private static final Logger sLog = LoggerFactory.getLogger(SectionUploadStart.class);
    /**
     * Set the first time the main section is missing; its presence both marks the job as resumable
     * and carries the Chrono across runs.
     */
    private ResumableState mResumableState;

    public SectionUploadStart(final S3Session pSession, final String pTransferId,
                              final URI pURI,
                              final boolean pAllowResume, final boolean pDeleteBeforeUpload,
                              final long pPartSize, final long pChunkSize,
                              final TransferSection pSection)
    {
        // No ACL or metadata is passed, since this class never creates the upload itself.
        super(pSession,
              pTransferId,
              pURI,
              null, pAllowResume, pDeleteBeforeUpload,
              pPartSize, null,
              pChunkSize, pSection);
    }

    @Override
    protected void checkPreconditions(final String pBucket, final String pKey) throws Exception
    {
        // Once a resumable state exists, the inherited checks are not run again on later runs.
        if (mResumableState != null)
        {
            return;
        }

        super.checkPreconditions(pBucket, pKey);
    }

    @Override
    protected void startImpl(final String pBucket, final String pKey) throws Exception
    {
        final SectionFile file = new SectionFile(mSection.getTransferUniqueId(), null, mPartSize);
        S3UploadObject partial = null;
        // Reusing the stored Chrono makes the maximum wait count from the first attempt, not from
        // each resume.
        final Chrono chrono = mResumableState != null ? mResumableState.mChrono : new Chrono();
        final TransferSection.WaitForSectionZero wfz = getTransferConfig().getWaitForParallelTransfer();
        final S3UploadSections sections = new S3UploadSections((S3Session) mSession);
        // The delay between polls comes from getWait4StartDelay given the elapsed time, and the
        // loop stops once the elapsed time passes getMaxToWait4Start.
        while (partial == null && !isCancelled() && chrono.elapsedMillis() <= wfz.getMaxToWait4Start())
        {
            // section file holds the upload_id set by the main upload section
            partial = (S3UploadObject) sections.getStartedUploadSection(pBucket, pKey, file, false);

            if (partial == null)
            {
                if (UploadStarter.RESUMABLE_ENABLED)
                {
                    if (mResumableState == null)
                    {
                        mResumableState = new ResumableState(chrono);
                    }
                    // Rather than blocking the thread, the job throws the exception with itself
                    // attached, leaving the state set so needRunResume reports true.
                    throw new ResumableException(this, "Main upload section not found for [" + S3Session.format(pBucket, pKey) + "]"
                            + " after [" + chrono.elapsedMillis() + "] millis.");
                }

                try
                {
                    Thread.sleep(wfz.getWait4StartDelay(chrono.elapsedMillis()));
                }
                catch (final InterruptedException ignored)
                {

                }
            }
        }

        // A cancelled job returns without setting mResult.
        if (isCancelled())
        {
            return;
        }

        if (partial == null)
        {
            sLog.warn("Stopped waiting main upload section for [" + S3Session.format(pBucket, pKey) + "]"
                      + " after [" + chrono.elapsedMillis() + "] millis.");
            throw new IOException("No upload found for " + S3Session.format(pBucket, pKey) + "]"
                                  + " after [" + chrono.elapsedMillis() + "] millis.");
        }

        // Without resume, the found upload is reinitialised for this section from its start
        // offset. With resume, its existing parts are verified against the chunk size, part size
        // and section.
        if (!mAllowResume)
        {
            sLog.info("No resuming, restart at [" + mSection.getStartOffset() + "]");
            partial.initSection(mChunkSize, mPartSize, mSection);
        }
        else
        {
            partial.verifyMultipartParts(mChunkSize, mPartSize, mSection);
        }

        mResult = partial;

        if (sLog.isInfoEnabled())
        {
            sLog.info("Found upload for " + S3Session.format(pBucket, pKey) + ", upload-id: " + partial.getUpload().getUploadId()
                      + ", lowest-contiguous-byte: " + mResult.getLowestContiguousByte() + ", lowest-part-id: " + mResult.getLowestPartId());
        }
    }

    //______________________________________________________________________ ResumableRunnable interface
    @Override
    public long getRunResumeDelay(TimeUnit pUnit)
    {
        if (pUnit == null)
        {
            pUnit = TimeUnit.MILLISECONDS;
        }
        // Reads mResumableState, so it needs needRunResume() to be true. The delay is computed in
        // milliseconds from the stored clock and converted to the requested unit, with a null unit
        // treated as milliseconds.
        return pUnit.convert(getTransferConfig().getWaitForParallelTransfer().getWait4StartDelay(mResumableState.mChrono.elapsedMillis()), TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean needRunResume()
    {
        return mResumableState != null;
    }

    @Override
    public void runResume()
    {
        run();
    }

    private class ResumableState
    {
        private Chrono mChrono;

        public ResumableState(final Chrono pChrono)
        {
            mChrono = pChrono;
        }
    }

}
