/*
 * Starts or resumes an S3 multipart upload for one destination key and holds the resulting upload
 * state for later transfer steps. startImpl asks the inherited prepareStartUpload for a previously
 * started upload. It throws that upload away when its part length differs from the configured part
 * size, and otherwise falls back to opening a fresh upload through the session. The chosen upload
 * sits in mResult, which the getters read, each returning an empty default while nothing is held.
 * Errors pass through S3Errors.translateToTrap before reaching the base class.
 */
package solrafen.clouds.aws.s3.job;

import solrafen.clouds.aws.s3.S3Acl;
import solrafen.clouds.aws.s3.S3Errors;
import solrafen.clouds.aws.s3.S3Session;
import solrafen.clouds.aws.s3.model.S3UploadObject;
import solrafen.frameworks.transfer.TransferSection;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jets3t.service.model.MultipartPart;
import org.jets3t.service.model.MultipartUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultipartUploadStart extends S3UploadStart
{
    private static final Logger sLog = LoggerFactory.getLogger(MultipartUploadStart.class);
    /**
     * Shared empty list that getParts returns while no upload is held, so callers never receive
     * null.
     */
    private static final List<MultipartPart> NO_PARTS = new ArrayList<MultipartPart>(0);

    private final String mTransferId;
    protected final S3Acl mS3Acl;
    protected final boolean mAllowResume;
    protected final Map<String, Object> mMetaData;
    protected final long mChunkSize;
    protected final long mPartSize;
    protected final TransferSection mSection;
    /**
     * Volatile, so a result written by the thread running startImpl is visible to other threads
     * calling the getters.
     */
    protected volatile S3UploadObject mResult;

    /**
     * Passes true as the start-checks flag to the parent, so prepareStartUpload looks for earlier
     * uploads. A null session or URI raises IllegalArgumentException, while the ACL, metadata and
     * section may be null, as the section subclasses pass null for the ACL.
     */
    @SuppressWarnings({"BooleanParameter"})
    public MultipartUploadStart(final S3Session pSession, final String pTransferId,
                                final URI pURI,
                                final S3Acl pS3ACL, final boolean pAllowResume,
                                final boolean pDeleteBeforeUpload,
                                final long pPartSize,
                                final Map<String, Object> pMetaData,
                                final long pChunkSize,
                                final TransferSection pSection)
    {
        super(pSession, pURI, true, pDeleteBeforeUpload);
        if (pSession == null)
        {
            throw new IllegalArgumentException("Null session not allowed.");
        }
        if (pURI == null)
        {
            throw new IllegalArgumentException("Null URI not allowed.");
        }

        mTransferId = pTransferId;
        mS3Acl = pS3ACL;
        mAllowResume = pAllowResume;
        mPartSize = pPartSize;
        mMetaData = pMetaData;
        mChunkSize = pChunkSize;
        mSection = pSection;
    }

    @Override
    protected void startImpl(final String pBucket, final String pKey) throws Exception
    {
        S3UploadObject partial = prepareStartUpload(pBucket, pKey, mAllowResume);
        // A resumed upload is only usable when its parts were cut at the same size. For example,
        // with mPartSize 8388608 and a first stored part of 5242880 bytes, the old upload is
        // aborted and a new one is started. A part size of 0, or an upload with no parts yet,
        // skips this check.
        if (partial != null && mPartSize > 0L && partial.getMultipartParts().size() > 0 &&
            mPartSize != partial.getMultipartParts().get(0).getSize().longValue())
        {
            if (sLog.isWarnEnabled())
            {
                sLog.warn("Won't resume for " + S3Session.format(pBucket, pKey) + " since previous part length [" + partial.getMultipartParts().get(0).getSize()
                          + "] doesn't match expected 'part' size [" + mPartSize + "]."
                          + "  Upload-id: " + partial.getUpload().getUploadId()
                          + ", lowest-contiguous-byte: " + partial.getContentLength() + ", lowest-part-id: " + partial.getLowestPartId());
            }
            ((S3Session) mSession).multipartAbortUpload(partial.getUpload());
            partial = null;
        }

        if (partial != null)
        {
            mResult = partial;

            if (sLog.isInfoEnabled())
            {
                sLog.info("Resuming for " + S3Session.format(pBucket, pKey) + ", upload-id: " + partial.getUpload().getUploadId()
                          + ", lowest-contiguous-byte: " + mResult.getLowestContiguousByte() + ", lowest-part-id: " + mResult.getLowestPartId());
            }
            if (sLog.isDebugEnabled())
            {
                sLog.debug("Upload meta-data: " + partial.getUpload().getMetadata());
            }
        }

        // A new upload is started only when no result is held, so a resumed upload, or a result
        // left from an earlier run, is kept as is.
        if (mResult == null)
        {
            final MultipartUpload upload = ((S3Session) mSession).multipartStartUpload(mDestURI, mMetaData, mS3Acl);
            mResult = new S3UploadObject(upload, mSession.getPartialExt());
        }
    }

    @Override
    public S3UploadObject getResult() {return mResult;}

    /**
     * Returns 0 before an upload is held; otherwise it returns the lowest part id recorded on the
     * upload.
     */
    public int getLastPartId() {return mResult == null ? 0 : mResult.getLowestPartId();}

    public long getLowestContiguousByte()
    {
        return mResult == null ? 0 : mResult.getLowestContiguousByte();
    }

    public List<MultipartPart> getParts() {return mResult == null ? NO_PARTS : mResult.getMultipartParts();}

    @Override
    protected void setError(final Throwable pT)
    {
        // Every error is converted by S3Errors.translateToTrap first, so the base class only ever
        // stores the translated form.
        super.setError(S3Errors.translateToTrap(pT));
    }

}
