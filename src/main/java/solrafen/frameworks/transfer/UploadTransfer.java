package solrafen.frameworks.transfer;

import solrafen.frameworks.io.StatTimes;

import java.util.Map;
import java.util.TreeMap;

/**
 * An upload kept as a partial file plus stored parts. The parts count from the first part of its
 * section (part 0 without a section); the upload is contiguous up to the first missing part.
 * Part arrays are built by {@link #newPartArray(int)}, so subclasses may narrow their type.
 */
public class UploadTransfer implements UploadResume<TransferPart>
{
    private final PartialFile mPartialFile;
    private final TransferSection mSection;
    /** Parts by index; guarded by itself, as part jobs add to it in parallel. */
    private final TreeMap<Integer, TransferPart> mParts = new TreeMap<Integer, TransferPart>();
    private volatile String mCompletedMark;

    /**
     * @param pMetadata not kept: the partial's storage object carries the metadata
     * @param pStamps not kept, for the same reason
     * @param pParts stored parts, may be null
     * @param pTruncateAtLcb drop the parts after the first missing one
     */
    public UploadTransfer(PartialFile pPartialFile, Map<String, Object> pMetadata, StatTimes pStamps,
                          TransferSection pSection, TransferPart[] pParts, boolean pTruncateAtLcb)
    {
        mPartialFile = pPartialFile;
        mSection = pSection;
        if (pParts != null) {
            for (TransferPart p : pParts) {
                mParts.put(p.getIndex(), p);
            }
        }
        if (pTruncateAtLcb) {
            int next = firstIndex();
            for (TransferPart p : getParts()) {
                if (p.getIndex() == next) {
                    next++;
                } else {
                    mParts.remove(p.getIndex());
                }
            }
        }
    }

    private int firstIndex()
    {
        return mSection == null ? 0 : (int) (mSection.getStartOffset() / mSection.getChunkSize());
    }

    public PartialFile getPartialFile()
    {
        return mPartialFile;
    }

    public TransferSection getTransferSection()
    {
        return mSection;
    }

    public Object getPartialObject()
    {
        return mPartialFile.getStorageObject();
    }

    /** Stores the part, replacing one of the same index. @return false if it replaced one */
    public boolean addPart(TransferPart pPart)
    {
        synchronized (mParts) {
            return mParts.put(pPart.getIndex(), pPart) == null;
        }
    }

    protected TransferPart[] newPartArray(int pSize)
    {
        return new TransferPart[pSize];
    }

    /** @return the parts by ascending index */
    @Override
    public TransferPart[] getParts()
    {
        synchronized (mParts) {
            return mParts.values().toArray(newPartArray(mParts.size()));
        }
    }

    public int getPartCount()
    {
        synchronized (mParts) {
            return mParts.size();
        }
    }

    /**
     * @return the offset up to which the parts from the section's first one (or from part 0) follow
     *         each other without a gap, at most the section's end
     */
    @Override
    public long getLowestContiguousByte()
    {
        long result = mSection == null ? 0 : mSection.getStartOffset();
        long end = mSection == null ? Long.MAX_VALUE : result + mSection.getLength();
        int next = firstIndex();
        for (TransferPart p : getParts()) {
            if (p.getIndex() < next) {
                continue;
            }
            if (p.getIndex() > next || result >= end) {
                break;
            }
            result += p.getLength();
            next++;
        }
        return Math.min(result, end);
    }

    /**
     * Sets the parts that make the whole object.
     * @throws IllegalStateException if they do not follow each other from part 0
     */
    public void setFinalMultipartParts(TransferPart[] pParts)
    {
        TreeMap<Integer, TransferPart> parts = new TreeMap<Integer, TransferPart>();
        for (TransferPart p : pParts) {
            parts.put(p.getIndex(), p);
        }
        if (!parts.isEmpty() && parts.lastKey() != parts.size() - 1) {
            throw new IllegalStateException("Missing parts: indexes " + parts.keySet() + " of " + mPartialFile);
        }
        synchronized (mParts) {
            mParts.clear();
            mParts.putAll(parts);
        }
    }

    /** @return the completed object's mark (e.g. its etag), null before completion */
    public String getCompletedMark()
    {
        return mCompletedMark;
    }

    public void setCompletedMark(String pCompletedMark)
    {
        mCompletedMark = pCompletedMark;
    }
}
