/*
 * Holds the record of an upload in progress and turns it to and from JSON with one shared codehaus
 * ObjectMapper. The five annotated fields are read and written directly under their JSON names,
 * while the transfer ids and the initiated date go through their public getters and setters. The
 * storage object is kept out of the JSON by @JsonIgnore, so a record built by fromJson has it null
 * until setStorageObject is called.
 */
package solrafen.frameworks.transfer;

import java.io.IOException;
import java.net.URI;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * The stored record of an upload in progress: target, sizes, where the record and the parts are
 * kept, and the transfer ids. It is written as JSON (codehaus Jackson 1.x); the storage object it
 * was read from is not part of it.
 */
public abstract class PartialFile
{
    private static final ObjectMapper sMapper = new ObjectMapper();

    @JsonProperty("targetPath")
    private URI mTargetPath;
    @JsonProperty("finalSize")
    private long mFinalSize;
    @JsonProperty("partSize")
    private long mPartSize;
    @JsonProperty("partialPath")
    private URI mPartialPath;
    @JsonProperty("partFolder")
    private URI mPartFolder;
    private String mTransferId;
    private String mTransferUniqueId;
    private long mInitiatedDate;
    private Object mStorageObject;

    /**
     * Builds an instance of pClass, which must be a concrete subclass because PartialFile is
     * abstract; parse and mapping failures reach the caller as IOException.
     */
    public static PartialFile fromJson(byte[] pJson, Class<? extends PartialFile> pClass) throws IOException
    {
        return sMapper.readValue(pJson, pClass);
    }

    /**
     * Used when reading from JSON: it sets no field, so the initiated date stays 0 unless the JSON
     * carries one.
     */
    protected PartialFile()
    {
    }

    protected PartialFile(URI pTarget, long pFinalSize, long pPartSize,
                          URI pPartialPath, URI pPartFolder, String pTransferId)
    {
        mTargetPath = pTarget;
        mFinalSize = pFinalSize;
        mPartSize = pPartSize;
        mPartialPath = pPartialPath;
        mPartFolder = pPartFolder;
        mTransferId = pTransferId;
        // Stamped at construction in epoch milliseconds; setInitiatedDate lets a record read back
        // restore its stored value.
        mInitiatedDate = System.currentTimeMillis();
    }

    public byte[] toJsonBytes() throws IOException
    {
        return sMapper.writeValueAsBytes(this);
    }

    public URI getTargetPath()
    {
        return mTargetPath;
    }

    public long getFinalSize()
    {
        return mFinalSize;
    }

    public long getPartSize()
    {
        return mPartSize;
    }

    public URI getPartialPath()
    {
        return mPartialPath;
    }

    public URI getPartFolder()
    {
        return mPartFolder;
    }

    public String getTransferId()
    {
        return mTransferId;
    }

    public void setTransferId(String pTransferId)
    {
        mTransferId = pTransferId;
    }

    public String getTransferUniqueId()
    {
        return mTransferUniqueId;
    }

    public void setTransferUniqueId(String pTransferUniqueId)
    {
        mTransferUniqueId = pTransferUniqueId;
    }

    public long getInitiatedDate()
    {
        return mInitiatedDate;
    }

    public void setInitiatedDate(long pInitiatedDate)
    {
        mInitiatedDate = pInitiatedDate;
    }

    /**
     * Runtime-only: toJsonBytes does not write it and fromJson does not read it.
     */
    @JsonIgnore
    public Object getStorageObject()
    {
        return mStorageObject;
    }

    @JsonIgnore
    public void setStorageObject(Object pStorageObject)
    {
        mStorageObject = pStorageObject;
    }

    @Override
    public String toString()
    {
        return "partial [" + mPartialPath + "] of [" + mTargetPath + "], transfer [" + mTransferId + "]";
    }
}
