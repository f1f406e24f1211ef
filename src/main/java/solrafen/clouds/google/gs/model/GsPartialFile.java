/*
 * Describes an upload in progress on Google Storage as a PartialFile: the target URI, the URI of
 * the partial object, the URI prefix of its segments, the final and part sizes and a transfer id,
 * plus an optional GSObject for the partial. One factory builds it from an existing GSObject,
 * taking the segments directory and multipart id from the object's metadata. The other builds it
 * from a target URI, a partial extension, a segments directory and a transfer id, with no storage
 * object. Accessors that read that metadata call checkMultipart first and throw
 * IllegalStateException when no storage object is attached. Segment names follow one pattern:
 * directory, then target key, then "-", the id and a trailing "-".
 */
package solrafen.clouds.google.gs.model;

import solrafen.clouds.aws.s3.AsConstants;
import solrafen.clouds.storage.StorageMetaData;
import solrafen.frameworks.browse.clouds.Browsable;
import solrafen.frameworks.net.UEncoding;
import solrafen.frameworks.transfer.PartialFile;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.jets3t.service.model.GSObject;

//-----------------------------------------------------------------------------
/**
 * Google Storage implementation of a "partial file" which is being uploaded.
 *
 */
public class GsPartialFile extends PartialFile implements AsConstants
{
    //-------------------------------------------------------------------------
    
    public static GsPartialFile fromJson(byte[] pJson, long pLastModified)
                                                                throws IOException
    {
        // The initiated date comes from the caller's last-modified value and is set after parsing,
        // overriding whatever the JSON contained.
        GsPartialFile partial = (GsPartialFile)PartialFile.fromJson(pJson, GsPartialFile.class);
        partial.setInitiatedDate(pLastModified);
        return partial;
    }
    
    // -------------------------------------------------------------------------

    /**
     * Creates a partial file, from a partial GS object.
     *
     * @param pObject The uploaded object
     * @param pTargetKey The key of the targeted file
     * @param pPartialKey The partial path
     * @param pFinalSize Final size of the upload
     * @param pPartSize Size of the uploaded segments
     * @return The partial file
     */
    public static GsPartialFile createPartialFile(GSObject pObject,
                                                    String pTargetKey,
                                                    String pPartialKey,
                                                    long pFinalSize,
                                                    long pPartSize)
    {
        if (pObject == null)
        {
            throw new IllegalArgumentException("Null GSObject not allowed.");
        }
        // For bucket "b" and target key "dir/f.bin" this gives "/b/dir/f.bin".
        String absPath = "/" + pObject.getBucketName() + "/" + pTargetKey;
        String partialPath = "/" + pObject.getBucketName() + "/" + pPartialKey;
        // The transfer id passed here is the multipart id read from the object's metadata, which
        // is null when the object does not carry it.
        return new GsPartialFile(pObject, createURI(absPath), pFinalSize, pPartSize,
                createURI(partialPath),
                createURI("/" + pObject.getBucketName() + "/"
                                 + getSegmentsPrefix(pObject, pTargetKey)),
                getMultipartUploadId(pObject));
    }
    
    // -------------------------------------------------------------------------

    /**
     * Creates a partial file
     *
     * @param pPath Final address URI of the file (NOT partial)
     * @param pPartialExt Extension used to indicate a partial file
     * @param pSegmentsDir Directory where segments are saved (if partial storage)
     * @param pFinalSize final size of the saved file
     * @param pPartSize preset part size
     * @param pTransferId Used transfer id
     * @return The partial file
     */
    public static GsPartialFile createPartialFile(URI pPath,
                                                    String pPartialExt,
                                                    String pSegmentsDir,
                                                    long pFinalSize,
                                                    long pPartSize,
                                                    String pTransferId)
    {
        Browsable.BucketAndKey bn = Browsable.Helper.getBucketAndKey(pPath, false, false);
        // With bucket "b", key "f.bin" and extension ".part" the partial path is "/b/f.bin.part".
        String partialPath = absolute(bn.getBucket() + "/" + bn.getKey() + pPartialExt);
        // With segments directory "seg" and transfer id "T1" the prefix is "/b/seg/f.bin-T1-"; a
        // null or empty directory gives "/b/f.bin-T1-".
        String segmentPrefix = absolute(bn.getBucket() + "/"
                + getSegmentsPrefix(ensureDirectory(pSegmentsDir), bn.getKey(), 
                        pTransferId));
        // Built without a storage object, so the accessors guarded by checkMultipart throw for
        // this partial.
        return new GsPartialFile(null, pPath,
                                pFinalSize, pPartSize,
                                createURI(partialPath),
                                createURI(segmentPrefix),
                                pTransferId);
    }
    
    // -------------------------------------------------------------------------

    private static String absolute(String pPath)
    {
        // Adds one leading slash only when it is missing and leaves an existing one unchanged.
        if (!pPath.startsWith("/"))
        {
            pPath = "/" + pPath;
        }
        return pPath;
    }
    
    // -------------------------------------------------------------------------

    private static URI createURI(String pPath)
    {
        // The path goes through UEncoding.urlEncode before URI.create, which throws
        // IllegalArgumentException on a string it cannot parse.
        return URI.create(UEncoding.urlEncode(pPath));
    }

    // -------------------------------------------------------------------------

    private static String getMeta(GSObject pObject, String pKey)
    {
        // Returns null when the key is absent; a value that is not a String makes the cast throw.
        return (String)pObject.getMetadata(pKey);
    }

    // -------------------------------------------------------------------------

    private static String getMultipartUploadId(GSObject pObject)
    {
        return getMeta(pObject, "Solrafen.gssession.multipart-Id");
    }

    // -------------------------------------------------------------------------

    public static boolean isMultipartUpload(GSObject pObject)
    {
        // A missing object and an object without a multipart id both count as not multipart.
        return pObject != null && getMultipartUploadId(pObject) != null;
    }

    // -------------------------------------------------------------------------

    private static String ensureDirectory(String pKey)
    {
        String result = pKey;

        // Null and "" both give "", which adds no directory; "seg" becomes "seg/", and "seg/" is
        // left as it is.
        if (result == null)
        {
            result = "";
        }
        if (result.length() > 0 && !result.endsWith("/"))
        {
            result += "/";
        }

        return result;
    }
    // -------------------------------------------------------------------------

    private static String getMetaAsDir(GSObject pObject, String pKey)
    {
        return ensureDirectory((String)pObject.getMetadata(pKey));
    }

    // -------------------------------------------------------------------------
    
    public static String getSegmentsPrefix(String pUploadDir,
                                           String pTargetKey,
                                           String pId)
    {
        // For example, "seg/", "f.bin" and "T1" give "seg/f.bin-T1-"; the part number follows the
        // final "-".
        return pUploadDir + pTargetKey + "-" + pId + "-";
    }

    // -------------------------------------------------------------------------
    
    public static String getSegmentsPrefix(GSObject pObject, String pTargetKey)
    {
        // Takes the directory and the id from the object's metadata; unlike the instance getter,
        // this does not check the object for null first.
        return getSegmentsPrefix(getMetaAsDir(pObject, "Solrafen.gssession.segments-Dir"),
                pTargetKey,
                getMeta(pObject, "Solrafen.gssession.multipart-Id"));
    }
    
    // -------------------------------------------------------------------------

    protected GsPartialFile()
    {
    }
    
    //-------------------------------------------------------------------------

    GsPartialFile(GSObject pObject,
                    URI pTarget, long pFinalSize, long pPartSize,
                    URI pPartialPath, URI pPartFolder, 
                    String pTransferId)
    {
        super(pTarget, pFinalSize, pPartSize,
              pPartialPath, pPartFolder, 
              pTransferId);
        
        setTransferId(pTransferId);
        // The storage object may be null when the partial was built from a URI.
        setStorageObject(pObject);
    }
    
    //-------------------------------------------------------------------------
    
    @Override
    public GSObject getStorageObject()
    {
        return (GSObject)super.getStorageObject();
    }
    
    //-------------------------------------------------------------------------

    protected void checkMultipart()
    {
        // Only the presence of a storage object is checked, not whether it carries a multipart id.
        if (getStorageObject() == null)
        {
            throw new IllegalStateException("No storage object: [" + getTargetKey() + "] "
                                            + "is not a multipart");
        }
    }
    
    //-------------------------------------------------------------------------

    @JsonIgnore
    public Map<String,Object> getComposeMetadata()
    {
        // Copies only the standard timestamp keys that are present on the partial object, so the
        // map is empty when none are set.
        checkMultipart();
        Map<String,Object> result = new HashMap<String,Object>();
        GSObject partial = getStorageObject();
         for (StorageMetaData.StdTimeStamps meta : StorageMetaData.StdTimeStamps.values())
         {
             String key = meta.getKey();
             String value = (String)partial.getMetadata(key);
             if (value != null)
             {
                 result.put(key, value);
             }
         }
        return result;
    }
    
    //-------------------------------------------------------------------------

    @JsonIgnore
    public String metadataToLog()
    {
        checkMultipart();
        // The string concatenation turns a null metadata map into "null" instead of throwing.
        return "" + getStorageObject().getMetadataMap();
    }

    //-------------------------------------------------------------------------
    
    @JsonIgnore
    public boolean isMultipartUpload()
    {
        // Returns false instead of throwing when there is no storage object.
        return isMultipartUpload(getStorageObject());
    }
    
    //-------------------------------------------------------------------------
    
    @JsonIgnore
    public String getBucket()
    {
        return Browsable.Helper.asBucket(getTargetPath());
    }

    //-------------------------------------------------------------------------

    @JsonIgnore
    public String getPartialKey()
    {
        return Browsable.Helper.asKey(getPartialPath());
    }

    //-------------------------------------------------------------------------

    @JsonIgnore
    public String getTargetKey()
    {
        return Browsable.Helper.asKey(getTargetPath());
    }

    //-------------------------------------------------------------------------

    @JsonIgnore
    public String getSegmentPrefix()
    {
        // Derived from the stored part-folder URI, so it works without a storage object, unlike
        // getSegmentsPrefix, which reads metadata.
        return Browsable.Helper.asKey(getPartFolder());
    }

    //-------------------------------------------------------------------------
    
    @JsonIgnore
    public String getSegmentsPrefix()
    {
        checkMultipart();
        return getSegmentsPrefix(getMetaAsDir(getStorageObject(), "Solrafen.gssession.segments-Dir"),
                                 getTargetKey(),
                                 getMeta(getStorageObject(), "Solrafen.gssession.multipart-Id"));
    }
        
    //-------------------------------------------------------------------------
    
    @JsonIgnore
    public String getComposePrefix()
    {
        checkMultipart();
        // With segments directory "seg" this is "seg/compose/f.bin-ID-"; with no directory it is
        // "compose/f.bin-ID-", so composed objects get a prefix separate from the uploaded
        // segments.
        return getSegmentsPrefix(ensureDirectory(getMetaAsDir(getStorageObject(), 
                                                           "Solrafen.gssession.segments-Dir") + "compose"),
                                 getTargetKey(),
                                 getMeta(getStorageObject(), "Solrafen.gssession.multipart-Id"));
    }
    
    //-------------------------------------------------------------------------
}
//-----------------------------------------------------------------------------
