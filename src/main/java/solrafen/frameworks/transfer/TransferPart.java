package solrafen.frameworks.transfer;

/**
 * A stored part of an upload: its zero-based index, its length and the name it is stored under.
 * Equal by value.
 */
public class TransferPart
{
    private final int mIndex;
    private final long mLength;
    private final String mPartName;

    public TransferPart(int pIndex, long pLength, String pPartName)
    {
        mIndex = pIndex;
        mLength = pLength;
        mPartName = pPartName;
    }

    public int getIndex()
    {
        return mIndex;
    }

    public long getLength()
    {
        return mLength;
    }

    public String getPartName()
    {
        return mPartName;
    }

    /** @return whether the part starts inside the section's byte range */
    public boolean inSection(TransferSection pSection)
    {
        long offset = mIndex * pSection.getChunkSize();
        return offset >= pSection.getStartOffset()
               && offset < pSection.getStartOffset() + pSection.getLength();
    }

    @Override
    public boolean equals(Object pOther)
    {
        if (!(pOther instanceof TransferPart)) {
            return false;
        }
        TransferPart o = (TransferPart) pOther;
        return mIndex == o.mIndex && mLength == o.mLength
               && (mPartName == null ? o.mPartName == null : mPartName.equals(o.mPartName));
    }

    @Override
    public int hashCode()
    {
        return 31 * mIndex + Long.hashCode(mLength);
    }

    @Override
    public String toString()
    {
        return "part [" + mIndex + "] length [" + mLength + "] name [" + mPartName + "]";
    }
}
