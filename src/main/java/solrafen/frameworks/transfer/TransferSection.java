package solrafen.frameworks.transfer;

/**
 * One byte range of a file uploaded in parallel sections into one object. All sections of a
 * transfer share its unique id; the section at offset 0 is the first one, which starts the upload.
 * Parts are numbered over the whole file: part i starts at i * chunk size.
 */
public class TransferSection
{
    private final String mTransferUniqueId;
    private final long mStartOffset;
    private final long mLength;
    private final long mChunkSize;

    public TransferSection(String pTransferUniqueId, long pStartOffset, long pLength, long pChunkSize)
    {
        mTransferUniqueId = pTransferUniqueId;
        mStartOffset = pStartOffset;
        mLength = pLength;
        mChunkSize = pChunkSize;
    }

    public String getTransferUniqueId()
    {
        return mTransferUniqueId;
    }

    public boolean isFirst()
    {
        return mStartOffset == 0;
    }

    public long getStartOffset()
    {
        return mStartOffset;
    }

    public long getLength()
    {
        return mLength;
    }

    /** The multipart part length the part indexes count in. */
    public long getChunkSize()
    {
        return mChunkSize;
    }

    /**
     * @param pChunkSize multipart part length
     * @param pPartSize size of each section
     * @return the zero-based index of the section's first part, or -1 when the section does not
     *         start on a part boundary, or sections are not whole parts
     */
    public int getFirstPartRank(long pChunkSize, long pPartSize)
    {
        if (pChunkSize <= 0 || mStartOffset % pChunkSize != 0 || pPartSize % pChunkSize != 0) {
            return -1;
        }
        return (int) (mStartOffset / pChunkSize);
    }

    @Override
    public String toString()
    {
        return "section [" + mTransferUniqueId + "] at [" + mStartOffset + "] length [" + mLength + "]";
    }

    /**
     * How long a later section waits for the first one to start the upload, in milliseconds.
     */
    public static class WaitForSectionZero
    {
        private final long mMaxToWait4Start;
        private final long mWait4StartDelay;

        public WaitForSectionZero(long pMaxToWait4Start, long pWait4StartDelay)
        {
            mMaxToWait4Start = pMaxToWait4Start;
            mWait4StartDelay = pWait4StartDelay;
        }

        public long getMaxToWait4Start()
        {
            return mMaxToWait4Start;
        }

        /** @return the delay before the next look, never past the end of the wait */
        public long getWait4StartDelay(long pElapsedMs)
        {
            return Math.max(1L, Math.min(mWait4StartDelay, mMaxToWait4Start - pElapsedMs));
        }
    }
}
