/*
 * Looks for multipart uploads already started on the target key before a new upload begins,
 * keeping at most one to resume. prepareStartUpload lists them through
 * Multipart.listStartedUploads only when start checks are enabled, and aborts every entry after
 * the first. It also aborts the kept one when resuming is off or it holds no contiguous bytes. It
 * then runs the parent's preparation and returns the surviving upload, or null, to the caller,
 * such as MultipartUploadStart.startImpl.
 */
package solrafen.clouds.aws.s3.job;

import solrafen.clouds.aws.s3.Multipart;
import solrafen.clouds.aws.s3.S3Session;
import solrafen.clouds.aws.s3.model.S3UploadObject;

import java.io.IOException;
import java.net.URI;

import org.jets3t.service.ServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3UploadStart extends UploadStart
{
    private static final Logger sLog = LoggerFactory.getLogger(S3UploadStart.class);
    /**
     * Empty default, so the rest of the method runs unchanged and returns null when start checks
     * are disabled.
     */
    private static final S3UploadObject[] NO_MULTIPART = new S3UploadObject[0];

    public S3UploadStart(final S3Session pSession, final URI pURI, final boolean pEnableStartChecks, final boolean pDeleteBeforeUpload)
    {
        super(pSession, pURI, pEnableStartChecks, pDeleteBeforeUpload);
    }

    @Override
    protected S3UploadObject prepareStartUpload(final String pBucket, final String pKey, final boolean pAllowResume)
        throws IOException, ServiceException
    {
        final S3Session s3Session = (S3Session) mSession;
        S3UploadObject[] allPartial = NO_MULTIPART;

        if (mEnableStartchecks)
        {
            allPartial = Multipart.listStartedUploads(s3Session, pBucket, pKey, true);
            // Logs each found upload with its id, contiguous byte count, lowest part id and last
            // modification time.
            if (allPartial.length > 0 && sLog.isInfoEnabled())
            {
                final StringBuilder sb = new StringBuilder();
                sb.append("Found ").append(allPartial.length).append(" previously started uploads for ").append(S3Session.format(pBucket, pKey)).append("\n");
                for (final S3UploadObject up : allPartial)
                {
                    sb.append("    upload-id: ").append(up.getUploadId())
                            .append(", lowest-contiguous-byte: ").append(up.getContentLength())
                            .append(", lowest-part-id: ").append(up.getLowestPartId())
                            .append(", last mod: ").append(up.getLastModifiedDate()).append("\n");
                }
                sLog.info(sb.toString());
            }
        }

        S3UploadObject partial = null;
        if (allPartial.length > 0)
        {
            partial = allPartial[0];
            if (allPartial.length > 1)
            {
                //abort extraneous uploads from list (first one is non-null now)
                for (int i = 1; i < allPartial.length; ++i)
                {
                    s3Session.multipartAbortUpload(allPartial[i].getUpload());
                }
            }
        }

        // An upload with zero contiguous bytes has nothing to resume, so it is aborted even when
        // resuming is allowed.
        if (partial != null && (!pAllowResume || partial.getContentLength() == 0L))
        {
            s3Session.multipartAbortUpload(partial.getUpload());
            partial = null;
        }

        // The parent's preparation runs after all aborts and regardless of whether an upload was
        // kept.
        super.prepareStartUpload(pBucket, pKey, pAllowResume);

        return partial;
    }
}
