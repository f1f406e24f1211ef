/*
 * Job that waits for every part-upload job of a multipart upload, then completes the upload on S3
 * and stores the MultipartCompleted as its result. The part list comes from getMultipartParts,
 * which subclasses can override. That list is set as the upload's final parts before
 * Multipart.completeUpload runs.
 */
package solrafen.clouds.aws.s3.job;

import solrafen.clouds.aws.s3.Multipart;
import solrafen.clouds.aws.s3.S3Errors;
import solrafen.clouds.aws.s3.S3Session;
import solrafen.clouds.aws.s3.model.S3UploadObject;
import solrafen.frameworks.job.WaitForAll;
import solrafen.frameworks.transfer.job.BaseTransferJob;
import solrafen.frameworks.transfer.job.BaseWriteJob;

import java.io.IOException;
import java.util.List;

import org.jets3t.service.ServiceException;
import org.jets3t.service.model.MultipartCompleted;
import org.jets3t.service.model.MultipartPart;

public class MultipartUploadFinish
    extends BaseTransferJob<MultipartCompleted>
{
    protected final S3Session           mSession;
    protected final S3UploadObject      mUpload;
    private final WaitForAll mWaitForParts;
    protected volatile MultipartCompleted mResult;

    public MultipartUploadFinish(S3Session pSession,
                                 S3UploadObject pUpload,
                                 BaseWriteJob<MultipartPart>[] pParts)
    {
        /* this job only waits for all parts before completing the upload */
        super(-2L);
        // All three are required because runImpl and finalizeMultipartUpload use them without
        // further checks.
        if (pSession == null) {
            throw new IllegalArgumentException("Null session not allowed.");
        }
        if (pUpload == null) {
            throw new IllegalArgumentException("Null multipart upload not allowed.");
        }
        if (pParts == null) {
            throw new IllegalArgumentException("Null multipart list not allowed.");
        }
        mSession = pSession;
        mUpload = pUpload;
        mWaitForParts = new WaitForAll(pParts, true);
    }

    @Override
    protected void initializeTransfer() throws Exception {
        super.initializeTransfer();
        // Installs the S3 retry handler for this job's session before it runs.
        S3Errors.setRetryHandlerTo(mSession, this);
    }

    protected List<MultipartPart> getMultipartParts() {
        // By default, the parts the upload object recorded as uploaded.
        return mUpload.getUpload().getMultipartPartsUploaded();
    }

    protected void finalizeMultipartUpload()
            throws ServiceException, IOException
    {
        List<MultipartPart> parts = getMultipartParts();
        mUpload.setFinalMultipartParts(parts.toArray(new MultipartPart[parts.size()]));
        mResult = Multipart.completeUpload(mSession, mUpload);
    }

    @Override
    protected void runImpl() throws Throwable {
        mWaitForParts.run();
        // Completes only when the wait finished successfully. A part error is rethrown unless this
        // job was cancelled; otherwise the job ends with a null result.
        if (mWaitForParts.hasCompleted()) {
            finalizeMultipartUpload();
        } else if (!isCancelled() && mWaitForParts.getError() != null) {
            throw mWaitForParts.getError();
        }
    }

    @Override
    public MultipartCompleted getResult() {
        return mResult;
    }

    @Override
    protected String getDescription() {
        // Adds the upload path so log lines identify which upload this job finishes.
        return super.getDescription() + " for [" + mUpload.getPath() + "]";
    }
}
