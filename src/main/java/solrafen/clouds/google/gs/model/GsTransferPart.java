package solrafen.clouds.google.gs.model;

import solrafen.frameworks.transfer.TransferPart;

import org.jets3t.service.model.GSObject;
import org.jets3t.service.model.StorageObject;

//-----------------------------------------------------------------------------
/**
 * A 'part' in Google Storage is another 'GSObject', whose part id is the
 * suffix of its name following the segments prefix. This class
 * maps the GSObject to a TransferPart.
 *
 */
public class GsTransferPart extends TransferPart
{
    //-------------------------------------------------------------------------
    
    /** a 0-length array */
    public final static GSObject[] NO_STORAGE_PART = new GSObject[]{};
    
    /** a 0-length array */
    public final static GsTransferPart[] NO_PART = new GsTransferPart[]{};

    //-------------------------------------------------------------------------
    
    /**
     * Parses the part id out of the part name
     *
     * @param pPrefix GS is composing with a prefix, removed here
     * @param pPart Part to get the Id from
     * @return Part id
     */
    public static int getPartId(String pPrefix, final StorageObject pPart)
    {
        String name =  pPart.getName();
        // Only the length is checked. The first prefix-length characters are dropped whatever they
        // contain.
        if (name.length() < pPrefix.length())
        {
            throw new IllegalStateException("Unexpected upload part name: " + name);
        }
        try
        {
            // For example prefix "seg/f-7-" and name "seg/f-7-12" give 12. An empty or non-numeric
            // suffix is rethrown as IllegalStateException.
            return Integer.parseInt(name.substring(pPrefix.length()));
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Upload part id is not parseable from: " + name, e);
        }
    }
    
    //-------------------------------------------------------------------------
    
    public static GsTransferPart toTransferPart(String pPrefix, GSObject pPart)
    {
        // The index is the id parsed from the name, the length is the object's content length, and
        // the name is its key.
        return new GsTransferPart(getPartId(pPrefix, pPart),
                       pPart.getContentLength(),
                       pPart.getKey(), pPart);
    }
    
    //-------------------------------------------------------------------------
    
    public static GsTransferPart[] toTransferParts(String pPrefix, StorageObject[] pParts)
    {
        // Null and empty both return the shared empty array, never null.
        if (pParts == null || pParts.length == 0)
        {
            return NO_PART;
        }
        GsTransferPart[] result = new GsTransferPart[pParts.length];
        for (int i=0;i<pParts.length;i++)
        {
            // Every element must be a GSObject, or the cast throws.
            result[i] = toTransferPart(pPrefix, (GSObject)pParts[i]);
        }
        return result;
    }

    //-------------------------------------------------------------------------
    
    private final GSObject mPart;
    
    //-------------------------------------------------------------------------
    
    public GsTransferPart(int pIndex, long pLength, String pName, GSObject pPart)
    {
        super(pIndex, pLength, pName);
        mPart = pPart;
    }

    //-------------------------------------------------------------------------

    public GSObject getStoragePart()
    {
        return mPart;
    }
    
    //-------------------------------------------------------------------------
}
//-----------------------------------------------------------------------------
