package solrafen.transfer.proxy.tx;

import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.UploadPolicy;

import java.net.URI;
import java.util.Map;

/**
 * One upload as the proxy was asked for it: target, size, policy and options.
 */
public class TrapTransfer
{
    private final String mId;
    private final URI mURI;
    private final long mSizeToTransfer;
    private final StatTimes mTimeStamps;
    private UploadPolicy mUploadPolicy = UploadPolicy.SINGLE_PUT;
    private TransferSection mTransferSection;
    private int mChunkSize;
    private long mPartSize;
    private boolean mAllowResume;
    private boolean mDeleteBeforeUploadEnabled;
    private boolean mUploadStartChecksEnabled = true;
    private Map<String, Object> mMetadata;

    /**
     * @param pSizeToTransfer size of the whole object, also for a sectioned transfer
     */
    public TrapTransfer(String pId, URI pURI, long pSizeToTransfer, StatTimes pTimeStamps)
    {
        mId = pId;
        mURI = pURI;
        mSizeToTransfer = pSizeToTransfer;
        mTimeStamps = pTimeStamps;
    }

    public String getId() { return mId; }

    public URI getURI() { return mURI; }

    public long getSizeToTransfer() { return mSizeToTransfer; }

    public StatTimes getTimeStamps() { return mTimeStamps; }

    public UploadPolicy getUploadPolicy() { return mUploadPolicy; }

    public void setUploadPolicy(UploadPolicy pUploadPolicy) { mUploadPolicy = pUploadPolicy; }

    /** @return the section of the object this transfer uploads, null for the whole object */
    public TransferSection getTransferSection() { return mTransferSection; }

    public void setTransferSection(TransferSection pTransferSection) { mTransferSection = pTransferSection; }

    /** @return the multipart part length */
    public int getChunkSize() { return mChunkSize; }

    public void setChunkSize(int pChunkSize) { mChunkSize = pChunkSize; }

    /** @return the size of each section of a sectioned transfer */
    public long getPartSize() { return mPartSize; }

    public void setPartSize(long pPartSize) { mPartSize = pPartSize; }

    public boolean isAllowResume() { return mAllowResume; }

    public void setAllowResume(boolean pAllowResume) { mAllowResume = pAllowResume; }

    public boolean isDeleteBeforeUploadEnabled() { return mDeleteBeforeUploadEnabled; }

    public void setDeleteBeforeUploadEnabled(boolean pEnabled) { mDeleteBeforeUploadEnabled = pEnabled; }

    public boolean isUploadStartChecksEnabled() { return mUploadStartChecksEnabled; }

    public void setUploadStartChecksEnabled(boolean pEnabled) { mUploadStartChecksEnabled = pEnabled; }

    public Map<String, Object> getMetadata() { return mMetadata; }

    public void setMetadata(Map<String, Object> pMetadata) { mMetadata = pMetadata; }
}
