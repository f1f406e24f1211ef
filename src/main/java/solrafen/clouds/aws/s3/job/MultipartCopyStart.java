/*
 * Job that opens an S3 multipart upload for the destination object and returns the MultipartUpload
 * that the part and completion jobs need. It installs the S3 retry handler for its session before
 * running and passes any error through S3Errors.translateToTrap before storing it.
 */
package solrafen.clouds.aws.s3.job;

import solrafen.clouds.aws.s3.S3Errors;
import solrafen.clouds.aws.s3.S3Session;
import solrafen.frameworks.transfer.job.BaseTransferJob;

import org.jets3t.service.model.MultipartUpload;
import org.jets3t.service.model.S3Object;

public class MultipartCopyStart
    extends BaseTransferJob<MultipartUpload>
{
    private final S3Session mSession;

    private final S3Object  mS3Object;
    /**
     * Volatile since part jobs on other threads read it once this job ends.
     */
    private volatile MultipartUpload mResult;

    MultipartCopyStart(S3Session pSession, S3Object pS3Object)
    {
        mSession = pSession;
        mS3Object = pS3Object;
    }

    @Override
    protected void initializeTransfer() throws Exception {
        super.initializeTransfer();
        S3Errors.setRetryHandlerTo(mSession, this);
    }

    @Override
    protected void runImpl() throws Exception {
        mResult = mSession.multipartStartUpload(mS3Object);
    }

    @Override
    public MultipartUpload getResult() {
        return mResult;
    }

    @Override
    protected void setError( Throwable t) {
        super.setError(S3Errors.translateToTrap(t));
    }
}
