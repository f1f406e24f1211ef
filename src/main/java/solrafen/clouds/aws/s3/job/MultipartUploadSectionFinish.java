package solrafen.clouds.aws.s3.job;

import solrafen.clouds.aws.s3.Multipart;
import solrafen.clouds.aws.s3.S3Session;
import solrafen.clouds.aws.s3.S3UploadSections;
import solrafen.clouds.aws.s3.model.S3UploadObject;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.job.BaseWriteJob;

import java.io.IOException;
import java.util.List;

import org.jets3t.service.ServiceException;
import org.jets3t.service.model.MultipartPart;
import org.jets3t.service.model.StorageObject;

/**
 * Finishes a multipart upload for one transfer section. Parts are listed from the service rather
 * than from the local record, and the upload is completed only once they add up to the whole size.
 */
public class MultipartUploadSectionFinish
    extends MultipartUploadFinish
{
    /**
     * With the default of 4, the finisher keeps waiting while at most 3 parts are missing.
     */
    private static final int MISSING_PART_COUNT_TO_WAIT =
        ConfigProps.getIntProperty(System.getProperties(),
                                   "solrafen.clouds.aws.s3.section.missing-part.max-to-wait", 4);
    private static final String MISSING_PART_COUNT_TO_WAIT_PROP = "solrafen.clouds.aws.s3.section.missing-part.max-to-wait";
    private static final int MISSING_PART_COUNT_TO_WAIT_DEF = 4;
    /**
     * The wait between listings, in milliseconds (default 2000).
     */
    private static final long MISSING_PART_COUNT_WAIT = ConfigProps.getLongProperty(System.getProperties(),
                                                                                    "solrafen.clouds.aws.s3.section.missing-part.wait-period",
                                                                                    2000L);
    private static final String MISSING_PART_COUNT_WAIT_PROP = "solrafen.clouds.aws.s3.section.missing-part.wait-period";
    private static final long MISSING_PART_COUNT_WAIT_DEF = 2000L;
    private final TransferSection mSection;
    private final long mSizeToTransfer;
    private final int mChunkSize;

    public MultipartUploadSectionFinish(S3Session pSession,
                                        S3UploadObject pUpload,
                                        BaseWriteJob<MultipartPart>[] pParts,
                                        TransferSection pSection,
                                        long pSizeToTransfer,
                                        int pChunkSize)
    {
        super(pSession, pUpload, pParts);
        mSection = pSection;
        mSizeToTransfer = pSizeToTransfer;
        mChunkSize = pChunkSize;
    }

    @Override
    protected List<MultipartPart> getMultipartParts()
    {
        // finalizeMultipartUpload is overridden below and lists parts through the overload that
        // takes the upload, so it never calls this one.
        return null;
    }

    protected List<MultipartPart> getMultipartParts(S3UploadObject pUpload)
        throws ServiceException, IOException
    {
        return mSession.multipartListParts(pUpload.getUpload());
    }

    /**
     * Determines if the transfer has completed, even though listing parts or completing the
     * upload reported an error.
     * @param pUpload the upload object with which the request is to be made
     * @return true if the transfer has completed.
     * @throws ServiceException if the properties of the remote object cannot be read.
     */
    private boolean isTransferDone(S3UploadObject pUpload)
        throws ServiceException, IOException
    {
        // If the target object does not exist, the upload cannot have completed.
        StorageObject o =
            mSession.getObjectProperties(pUpload.getBucketName(), pUpload.getTargetKey());
        if (o != null) {
            try {
                mSession.multipartListParts(pUpload.getUpload());
                /*
                 * Success of the request to list parts means that the upload still exists, so it
                 * has not been completed.
                 */
                return false;
            }
            catch (ServiceException se) {
                /*
                 * If the remote file exists, but the upload ID is no longer valid (404), the
                 * upload was completed.
                 */
                if (se.getResponseCode() == 404) {
                    return true;
                }
                // Any error code other than 404 is treated as not done.
                return false;
            }
        }
        return false;
    }

    @Override
    protected void finalizeMultipartUpload()
            throws ServiceException, IOException
    {
        boolean done = false;
        // Loops until the upload is completed, is found already completed, is cancelled, or has
        // too many parts missing.
        while (!done && !isCancelled()) {
            MultipartPart[] parts = null;
            try {
                parts = getMultipartParts(mUpload).toArray(new MultipartPart[0]);
            }
            catch (ServiceException e) {
                /* if the request to list parts fails, it is possible the transfer is actually done.
                 */
                if (isTransferDone(mUpload)) {
                    done = true;
                    break;
                }
                throw e;
            }
            // The listed parts are set on the upload before its content length is compared with
            // the full size.
            mUpload.setMultipartParts(parts, true);
            if (mUpload.getContentLength() == mSizeToTransfer) {
                try {
                    mResult = Multipart.completeUpload(mSession, mUpload);
                    done = true;
                    /* the remote section file is deleted once the upload is complete */
                    S3UploadSections sections = new S3UploadSections(mSession);
                    sections.deleteSectionFile(mUpload.getBucketName(), mUpload.getTargetKey());
                }
                catch (IOException e) {
                    /*
                     * Confirm that the transfer actually failed before reporting the error.
                     */
                    if (!isTransferDone(mUpload)) {
                        throw e;
                    } else {
                        done = true;
                    }
                }
                catch (ServiceException e) {
                    /* same as IOException case above. */
                    if (!isTransferDone(mUpload)) {
                        throw e;
                    } else {
                        done = true;
                    }
                }
            } else {
                /*
                 * Not all parts are present yet. If only a few are missing, the upload is assumed
                 * to be in progress and the parts are listed again after a wait.
                 */
                long bytes = mSizeToTransfer - S3UploadObject.getTotalBytes(parts);
                // Example: with 10 MiB still missing and 4 MiB chunks, 3 parts are missing. That
                // is fewer than the default 4, so the loop waits and lists again.
                long missing = (bytes + mChunkSize - 1) / mChunkSize; // rounded up
                // Leaving the loop through the else branch returns without completing the upload
                // and without raising an error.
                if (missing < MISSING_PART_COUNT_TO_WAIT) {
                    try {
                        // An interrupt only cuts the wait short, and the loop goes on.
                        Thread.sleep(MISSING_PART_COUNT_WAIT);
                    }
                    catch (InterruptedException e) {
                    }
                } else {
                    /* too many parts are missing: stop waiting */
                    break;
                }
            }
        }
        // A cancellation before completion is reported as an IOException naming the section.
        if (!done && isCancelled()) {
            throw new IOException("Finalization was cancelled for section ["
                                  + mSection + "]");
        }
    }
}
