package solrafen.frameworks.transfer.job;

import solrafen.clouds.storage.Connector;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.transfer.PartialFile;
import solrafen.frameworks.transfer.TransferConfig;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.UploadTransfer;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileAlreadyExistsException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts an upload kept as a partial file: resumes the partial the subclass selects, or makes a
 * new one. A later section of a multipart upload waits for the first section's partial instead.
 * The result is the upload transfer (null if cancelled).
 */
public abstract class UploadStarter extends BaseTransferJob<UploadTransfer>
{
    private static final Logger sLog = LoggerFactory.getLogger(UploadStarter.class);

    /** Whether waiting start jobs end their run to be resumed later instead of sleeping. */
    public static final boolean RESUMABLE_ENABLED = ConfigProps.getBoolProperty(
        System.getProperties(), "solrafen.transfer.job.resumable.enabled", false);

    /** Wait of later sections, from the system properties. */
    private static final TransferSection.WaitForSectionZero WAIT_FOR_SECTION_ZERO =
        new TransferConfig(System.getProperties()).getWaitForParallelTransfer();

    private final Connector mConnector;
    private final String mTransferId;
    private final URI mPath;
    private final long mFinalSize;
    private final long mPartSize;
    private final boolean mMultipart;
    private final boolean mAllowResume;
    private final boolean mEnableStartchecks;
    private final boolean mDeleteBeforeUpload;
    private final Map<String, Object> mMetaData;
    private final StatTimes mStamps;
    private final Object mAcl;
    private final TransferSection mSection;
    private volatile UploadTransfer mResult;

    /**
     * @param pChunkSize multipart part length (the section, if any, holds it too)
     * @param pPartSize size of each section
     */
    public UploadStarter(Connector pConnector, String pTransferId, URI pPath, long pFinalSize,
                         int pChunkSize, long pPartSize, boolean pMultipart, boolean pAllowResume,
                         boolean pEnableStartchecks, boolean pDeleteBeforeUpload,
                         Map<String, Object> pMetaData, StatTimes pStamps, Object pAcl,
                         TransferSection pSection)
    {
        mConnector = pConnector;
        mTransferId = pTransferId;
        mPath = pPath;
        mFinalSize = pFinalSize;
        mPartSize = pPartSize;
        mMultipart = pMultipart;
        mAllowResume = pAllowResume;
        mEnableStartchecks = pEnableStartchecks;
        mDeleteBeforeUpload = pDeleteBeforeUpload;
        mMetaData = pMetaData;
        mStamps = pStamps;
        mAcl = pAcl;
        mSection = pSection;
    }

    /** @return the stored partials for the path, or null */
    protected abstract PartialFile[] listAllPartial(URI pPath) throws Exception;

    /** @return the transfer to resume from the partials, or null for none */
    protected abstract UploadTransfer selectPartial(PartialFile[] pPartials) throws Exception;

    protected abstract UploadTransfer createUploadTransfer(URI pPath, Map<String, Object> pMetadata,
                                                           Object pAcl, TransferSection pSection) throws Exception;

    protected abstract boolean directoryExists(URI pPath) throws Exception;

    protected abstract void deleteFile(URI pPath) throws Exception;

    /** Removes the partial and its parts. */
    protected abstract void abortTransfer(UploadTransfer pTransfer) throws Exception;

    @Override
    protected void runImpl() throws Throwable
    {
        if (mEnableStartchecks && directoryExists(mPath)) {
            throw new FileAlreadyExistsException(mPath.getPath(), null, "A directory exists with this path");
        }
        boolean waits = mMultipart && mSection != null && !mSection.isFirst();
        long start = System.currentTimeMillis();
        UploadTransfer result = selectPartial(listAllPartial(mPath));
        while (result == null && waits && !isCancelled()) {
            long elapsed = System.currentTimeMillis() - start;
            if (elapsed > WAIT_FOR_SECTION_ZERO.getMaxToWait4Start()) {
                throw new IOException("No upload found for [" + mPath + "] after [" + elapsed + "] millis.");
            }
            Thread.sleep(WAIT_FOR_SECTION_ZERO.getWait4StartDelay(elapsed));
            result = selectPartial(listAllPartial(mPath));
        }
        if (result != null && !mMultipart) {
            // a single put replaces the object: an older multipart upload is dropped
            sLog.info("Aborting the earlier upload of [{}]", mPath);
            abortTransfer(result);
            result = null;
        }
        if (result == null && !waits) {
            if (mDeleteBeforeUpload && mEnableStartchecks) {
                deleteFile(mPath);
            }
            result = createUploadTransfer(mPath, mMetaData, mAcl, mSection);
        }
        mResult = result;
    }

    @Override
    public UploadTransfer getResult()
    {
        return mResult;
    }

    protected Connector getConnector()
    {
        return mConnector;
    }

    public String getTransferId()
    {
        return mTransferId;
    }

    public long getFinalSize()
    {
        return mFinalSize;
    }

    public long getPartSize()
    {
        return mPartSize;
    }

    public boolean isMultipart()
    {
        return mMultipart;
    }

    public boolean isAllowResume()
    {
        return mAllowResume;
    }

    public Map<String, Object> getMetaData()
    {
        return mMetaData;
    }

    public StatTimes getTimeStamps()
    {
        return mStamps;
    }

    public TransferSection getTransferSection()
    {
        return mSection;
    }

    /** @return whether the partial was made by this transfer, with the same section size */
    public boolean sectionMatches(PartialFile pPartial)
    {
        return mSection != null && mSection.getTransferUniqueId() != null
               && mSection.getTransferUniqueId().equals(pPartial.getTransferUniqueId())
               && mPartSize == pPartial.getPartSize();
    }

    @Override
    protected String getDescription()
    {
        return super.getDescription() + " for [" + mPath + "]";
    }
}
