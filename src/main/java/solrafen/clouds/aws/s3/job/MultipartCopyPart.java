/*
 * Copies one inclusive byte range of a source object into a numbered part of an S3 multipart
 * upload through S3Session.multipartCopyPart, and keeps the returned MultipartPart as the job
 * result. The upload is either passed in directly or obtained by blocking on a MultipartCopyStart
 * job. That lets parts be queued before the upload exists.
 */
package solrafen.clouds.aws.s3.job;

import solrafen.clouds.aws.s3.S3Session;
import solrafen.frameworks.job.WaitForAll;
import solrafen.frameworks.job.WaitForJob;
import solrafen.frameworks.transfer.job.BaseTransferJob;

import org.jets3t.service.model.MultipartPart;
import org.jets3t.service.model.MultipartUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultipartCopyPart
    extends BaseTransferJob<MultipartPart>
{
    static final Logger sLog = LoggerFactory.getLogger(MultipartCopyPart.class);
    private final MultipartUpload mMultipartUpload;
    /**
     * Null when the upload was given directly; otherwise it wraps the start job this part must
     * wait for.
     */
    private final WaitForMultipartCopy mWaitForMultipartUpload;
    private final int mPartNum;
    private final String mSrcBucket;
    private final String mSrcKey;
    /**
     * Inclusive start and end offsets, passed unchanged to the copy call.
     */
    private final Long mStartOffser;
    private final Long mEndOffset;
    private final S3Session mS3Session;
    /**
     * Volatile because the running job writes it and other jobs read it when gathering part tags.
     */
    private volatile MultipartPart mResult;

    public MultipartCopyPart(int pPartNum,
                             String pSrcBucket,
                             String pSrcKey,
                             Long pStartOffser,
                             Long pEndOffset,
                             S3Session pS3Session,
                             MultipartCopyStart pMultipartCopyStart)
    {
        this(pPartNum, pSrcBucket, pSrcKey,
             pStartOffser, pEndOffset, pS3Session,
             null, pMultipartCopyStart);
    }

    /**
     * For an upload that already exists, so no waiting happens.
     */
    public MultipartCopyPart(int pPartNum,
                             String pSrcBucket,
                             String pSrcKey,
                             Long pStartOffser,
                             Long pEndOffset,
                             S3Session pS3Session,
                             MultipartUpload pMultipartUpload)
    {
        this(pPartNum, pSrcBucket, pSrcKey,
             pStartOffser, pEndOffset, pS3Session,
             pMultipartUpload, null);
    }

    private MultipartCopyPart(int pPartNum,
                              String pSrcBucket,
                              String pSrcKey,
                              Long pStartOffser,
                              Long pEndOffset,
                              S3Session pS3Session,
                              MultipartUpload pMultipartUpload,
                              MultipartCopyStart pMultipartCopyStart)
    {
        // The part number is also passed to the base job.
        super(pPartNum);
        mPartNum = pPartNum;
        mSrcBucket = pSrcBucket;
        mSrcKey = pSrcKey;
        mStartOffser = pStartOffser;
        mEndOffset = pEndOffset;
        mS3Session = pS3Session;
        mMultipartUpload = pMultipartUpload;
        // Only the start-job constructor creates this wrapper, so through the public constructors
        // exactly one of the upload and the wrapper is non-null.
        mWaitForMultipartUpload =
            pMultipartCopyStart == null ? null : new WaitForMultipartCopy(pMultipartCopyStart);
    }

    @Override
    protected void runImpl()
            throws Exception
    {
        // A given upload is used directly; otherwise the part blocks until the start job finishes.
        MultipartUpload copy = mMultipartUpload;
        if (copy == null) {
            copy = mWaitForMultipartUpload.waitFor();
        }
        mResult =
            mS3Session.multipartCopyPart(copy, mPartNum, mSrcBucket, mSrcKey, mStartOffser, mEndOffset);
    }

    @Override
    public MultipartPart getResult()
    {
        return mResult;
    }

    static class WaitForMultipartCopy
        extends WaitForJob
    {
        WaitForMultipartCopy(MultipartCopyStart pUploadStart)
        {
            super(pUploadStart);
        }

        MultipartUpload waitFor() throws Exception {
            // A null result means the start job ended without opening an upload, so the part fails
            // instead of copying with no upload.
            MultipartUpload result = (MultipartUpload) waitForResult();
            if (result == null) {
                throw new WaitForAll.WaitForException("Upload start not executed: "
                                                      + getResult());
            }
            return result;
        }
    }
}
