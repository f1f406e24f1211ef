/*
 * Starts the main section of a parallel multipart upload, which owns the upload the other sections
 * join. startImpl prepares the upload and looks up any upload already recorded in the section file
 * for this transfer. It aborts that upload when resuming is disallowed and otherwise reuses it.
 * When none remains, it starts a new multipart upload and writes the upload id into the section
 * file, which SectionUploadStart polls. In both cases the upload's parts are verified against this
 * section before being stored in mResult.
 */
package solrafen.clouds.aws.s3.job;

import solrafen.clouds.aws.s3.S3Session;
import solrafen.clouds.aws.s3.S3UploadSections;
import solrafen.clouds.aws.s3.model.S3UploadObject;
import solrafen.clouds.aws.s3.model.SectionFile;
import solrafen.frameworks.transfer.TransferSection;

import java.net.URI;
import java.util.Map;

import org.jets3t.service.model.MultipartUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SectionZeroUploadStart extends MultipartUploadStart
{
    private static final Logger sLog = LoggerFactory.getLogger(SectionZeroUploadStart.class);

    @SuppressWarnings({"BooleanParameter"})
    public SectionZeroUploadStart(final S3Session pSession, final String pTransferId,
                                  final URI pURI,
                                  final boolean pAllowResume, final boolean pDeleteBeforeUpload,
                                  final long pPartSize, final Map<String, Object> pMetaData,
                                  final long pChunkSize,
                                  final TransferSection pSection)
    {
        super(pSession,
              pTransferId,
              pURI,
              null, pAllowResume, pDeleteBeforeUpload,
              pPartSize, pMetaData,
              pChunkSize, pSection);
    }

    @Override
    protected void startImpl(final String pBucket, final String pKey) throws Exception
    {
        prepareUpload(pBucket, pKey);

        final SectionFile file = new SectionFile(mSection.getTransferUniqueId(), null, mPartSize);
        final S3Session session = (S3Session) mSession;
        S3UploadObject partial = null;

        final S3UploadSections sections = new S3UploadSections(session);
        // Looks up with the flag set to true, whereas SectionUploadStart passes false.
        partial = (S3UploadObject) sections.getStartedUploadSection(pBucket, pKey, file, true);

        if (sLog.isDebugEnabled())
        {
            sLog.debug("Retrieved partial [" + partial + "]");
        }

        // Cancellation is checked after the lookup, so a cancelled job leaves any found upload
        // untouched and mResult unset.
        if (isCancelled())
        {
            return;
        }

        if (partial != null && !mAllowResume)
        {
            if (sLog.isDebugEnabled())
            {
                sLog.debug("Resuming not allowed: aborting [" + partial + "]");
            }
            ((S3Session) mSession).multipartAbortUpload(partial.getUpload());
            partial = null;
        }

        if (partial == null)
        {
            final MultipartUpload upload = session.multipartStartUpload(mDestURI, mMetaData, mS3Acl);
            partial = new S3UploadObject(upload, mSession.getPartialExt());

            //publish upload-id in the section file for the other upload sections
            file.setMultipartId(upload.getUploadId());
            // The section file is written only after the upload exists, because it carries the id
            // the other sections need; until then their polling finds nothing.
            sections.writeSectionFile(pBucket, pKey, file);
        }

        // A reused or a new upload is verified the same way against the chunk size, part size and
        // section.
        partial.verifyMultipartParts(mChunkSize, mPartSize, mSection);

        mResult = partial;

        if (sLog.isInfoEnabled())
        {
            sLog.info("Upload for " + S3Session.format(pBucket, pKey) + ", upload-id: " + partial.getUpload().getUploadId()
                      + ", lowest-contiguous-byte: " + mResult.getLowestContiguousByte() + ", lowest-part-id: " + mResult.getLowestPartId());
        }
    }


}
