/*
 * Provides a Google Storage-typed view of an upload transfer: it narrows the partial file, the
 * partial object and the part types, and forwards bucket, key and prefix lookups to its
 * GsPartialFile. newPartArray supplies GsTransferPart arrays, which the casts in getParts and
 * getStorageObjectParts rely on. addPart turns a raw GSObject into a part by reading its number
 * from the name that follows the segments prefix.
 */
package solrafen.clouds.google.gs.model;

import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.UploadTransfer;

import java.util.Map;

import org.jets3t.service.model.GSObject;

//-----------------------------------------------------------------------------
/**
 * An upload to Google Storage. Because of the different upload types, this
 * upload transfer may represent either a multipart upload, or a
 * partial content in the bucket.
 *
 */
public class GsUploadTransfer extends UploadTransfer
{
    //-------------------------------------------------------------------------
    
    public GsUploadTransfer(GsPartialFile pPartialFile,
                            Map<String,Object> pMetadata,
                            StatTimes pStamps,
                            TransferSection pSection)
    {
        // Used when a new upload is created: it has no existing parts and no truncation.
        this(pPartialFile, pMetadata, pStamps, pSection, null, false);
    }
    
    //-------------------------------------------------------------------------

    public GsUploadTransfer(GsPartialFile pPartialFile,
                            Map<String,Object> pMetadata,
                            StatTimes pStamps,
                            TransferSection pTransferSection,
                            GsTransferPart[] pParts,
                            boolean pTruncateAtLcb)
    {
        super(pPartialFile, pMetadata, pStamps,
              pTransferSection,
              pParts, pTruncateAtLcb);
    }
    
    //-------------------------------------------------------------------------

    @Override
    public GsPartialFile getPartialFile()
    {
        return (GsPartialFile)super.getPartialFile();
    }
    
    //-------------------------------------------------------------------------

    @Override
    public GSObject getPartialObject()
    {
        return (GSObject)super.getPartialObject();
    }
    
    //-------------------------------------------------------------------------

    public String getEtag()
    {
        // The ETag is the base transfer's completed mark.
        return getCompletedMark();
    }

    //-------------------------------------------------------------------------

    public boolean addPart(GSObject pPart)
    {
        // Uses the metadata-based segments prefix, so the partial must have a storage object; a
        // prefix "seg/f.bin-ID-" and a name "seg/f.bin-ID-7" give part 7, and a name that does not
        // parse throws IllegalStateException.
        return super.addPart(GsTransferPart.toTransferPart(getPartialFile().getSegmentsPrefix(), 
                                                           pPart));
    }

    //-------------------------------------------------------------------------

    @Override
    protected GsTransferPart[] newPartArray(int pSize)
    {
        // Ensures that part arrays created by the base class are GsTransferPart arrays, so the
        // cast in getParts does not fail.
        return new GsTransferPart[pSize];
    }
    
    //-------------------------------------------------------------------------

    @Override
    public GsTransferPart[] getParts()
    {
        return (GsTransferPart[])super.getParts();
    }
    
    //-------------------------------------------------------------------------

    public GSObject[] getStorageObjectParts()
    {
        GsTransferPart[] parts = getParts();
        // The result follows the order of getParts, one storage object per part.
        GSObject[] result = new GSObject[parts.length];
        for (int i=0;i<parts.length;i++)
        {
            result[i] = parts[i].getStoragePart();
        }
        return result;
    }
    
    //-------------------------------------------------------------------------
    
    public String getBucket()
    {
        return getPartialFile().getBucket();
    }
    
    //-------------------------------------------------------------------------

    public String getPartialKey()
    {
        return getPartialFile().getPartialKey();
    }
        
    //-------------------------------------------------------------------------

    public String getTargetKey()
    {
        return getPartialFile().getTargetKey();
    }
    
    //-------------------------------------------------------------------------

    public String getSegmentsPrefix()
    {
        // Reads the prefix from the part-folder URI, not from metadata, so this works even without
        // a storage object.
        return getPartialFile().getSegmentPrefix();
    }
    
    //-------------------------------------------------------------------------
    
    public String getComposePrefix()
    {
        // Throws IllegalStateException when the partial has no storage object.
        return getPartialFile().getComposePrefix();
    }
    
    //-------------------------------------------------------------------------
    
    public Map<String,Object> getComposeMetadata()
    {
        return getPartialFile().getComposeMetadata();
    }
    
    //-------------------------------------------------------------------------
}
//-----------------------------------------------------------------------------
