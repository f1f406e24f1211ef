/*
 * Value object naming one section of a transfer by a transfer unique id, a changeable multipart
 * upload id and a part size. equals and hashCode cover all three fields. matches compares only the
 * transfer id and the part size, so sections of the same transfer with different multipart ids
 * still match.
 */
package solrafen.clouds.aws.s3.model;

public class SectionFile {
    
    private final String mTransferUniqueId;
    /**
     * Volatile and settable, and also part of equals and hashCode, so changing it after the object
     * is stored in a hash-based collection changes its hash code.
     */
    private volatile String mMultipartId;
    private final long mPartSize;

    public SectionFile(String pTransferUniqueId, String pMultipartId, long pPartSize) {
        this.mTransferUniqueId = pTransferUniqueId;
        this.mMultipartId = pMultipartId;
        this.mPartSize = pPartSize;
    }

    public String getTransferUniqueId() {
        return mTransferUniqueId;
    }

    public String getMultipartId() {
        return mMultipartId;
    }
    
    public void setMultipartId(String pMultipartId) {
        this.mMultipartId = pMultipartId;
    }

    public long getPartSize() {
        return mPartSize;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (mPartSize ^ (mPartSize >>> 32));
        result = prime * result + ((mMultipartId == null) ? 0 : mMultipartId.hashCode());
        result = prime * result
                        + ((mTransferUniqueId == null) ? 0 : mTransferUniqueId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (obj == null) { return false; }
        if (getClass() != obj.getClass()) { return false; }
        SectionFile other = (SectionFile) obj;
        if (mPartSize != other.mPartSize) { return false; }
        if (mMultipartId == null) {
            if (other.mMultipartId != null) { return false; }
        }
        else if (!mMultipartId.equals(other.mMultipartId)) { return false; }
        if (mTransferUniqueId == null) {
            if (other.mTransferUniqueId != null) { return false; }
        }
        else if (!mTransferUniqueId.equals(other.mTransferUniqueId)) { return false; }
        return true;
    }
    
    /**
     * Requires a non-empty transfer id and a positive part size.
     */
    public boolean isValid() {
        if (mTransferUniqueId == null || mTransferUniqueId.isEmpty()) { return false; }
        
        // the multipart-id is not checked and may be empty
        
        if (mPartSize <= 0) { return false; }
        
        return true;
    }
    
    /**
     * Calls equals on this object's transfer id without a null check, so this object needs a
     * non-null transfer id, which isValid guarantees.
     */
    public boolean matches(SectionFile pFile) {
        if (pFile == this) { return true; }
        if (pFile == null) { return false; }
        
        // Only compare part size and transfer-unique-id; the multipart-id is ignored.
        if (mPartSize == pFile.mPartSize
                        && mTransferUniqueId.equals(pFile.mTransferUniqueId)) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "transfer-unique-id [" + mTransferUniqueId 
            + "], multipart-id [" + mMultipartId
            + "], part-size [" + mPartSize + "]";
    }

}
