/*
 * Wraps a multipart upload as an S3 object whose key is the target key plus a partial-file suffix.
 * Its content length is the byte count of the leading run of consecutive uploaded parts, and
 * mLowestPartId is the part number that ends that run. resetMultipartParts recomputes both and
 * rewrites the upload's own uploaded-parts list. setMultipartParts, setFinalMultipartParts and
 * verifyMultipartParts choose whether a gap truncates, fails or is passed over, and initSection
 * positions an empty section before its parts are verified.
 */
package solrafen.clouds.aws.s3.model;

import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.UploadResume;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jets3t.service.model.MultipartPart;
import org.jets3t.service.model.MultipartUpload;
import org.jets3t.service.model.S3Object;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a pseudo S3 object for uploads.
 */
public class S3UploadObject extends S3Object 
    implements UploadResume<MultipartPart> {
    
    /**
     * Both order by last-modified date, and RECENT_FIRST is the reverse of OLDER_FIRST. Objects
     * without a date sort before dated ones in OLDER_FIRST and after them in RECENT_FIRST.
     */
    public static Comparator<S3Object> RECENT_FIRST  = new ByLastMod(true);
    public static Comparator<S3Object> OLDER_FIRST  = new ByLastMod(false);
    public static final MultipartPart.PartNumberComparator PARTS_BY_NUMBER 
                = new MultipartPart.PartNumberComparator();
    private static final Logger sLog = LoggerFactory.getLogger(S3UploadObject.class);
    
    private final MultipartUpload mUpload;
    /**
     * Volatile, so other threads see the latest value written by initSection or
     * resetMultipartParts; it is 1 until one of them runs.
     */
    private volatile int mLowestPartId = 1;

    public S3UploadObject(MultipartUpload pUpload, String pPartialExt) {
        super(pUpload.getObjectKey() + pPartialExt);
        if (sLog.isDebugEnabled()) {
            sLog.debug("Created S3UploadObject with key: " + pUpload.getObjectKey()
                    + ", ext: " + pPartialExt);
        }
        mUpload = pUpload;
        // The passed upload's parts list is emptied, so the object starts with no parts and zero
        // length until parts are set.
        mUpload.getMultipartPartsUploaded().clear();
        
        setContentLength(0);
        setLastModifiedDate(mUpload.getInitiatedDate());
        setBucketName(mUpload.getBucketName());
        setStorageClass(mUpload.getStorageClass());
        setOwner(mUpload.getOwner());
    }
    
    public String getPath() {
        return "/" + mUpload.getBucketName() + "/" + getTargetKey();
    }
    
    public String getTargetKey() {
        return mUpload.getObjectKey();
    }

    /**
     * Counting starts at part 1, and if there is no part 1 no part is kept. With truncation on,
     * parts from the first gap onward are dropped; with it off, a gap neither truncates nor fails
     * and later non-empty parts are still added.
     */
    public void setMultipartParts(MultipartPart[] pParts, boolean pTrunkAtContiguousBytes) {
        resetMultipartParts(pParts, 0, 0, pTrunkAtContiguousBytes, false);
    }
    
    /**
     * Throws IllegalStateException at the first gap, so a successful call leaves only a contiguous
     * sequence starting at part 1.
     */
    public void setFinalMultipartParts(MultipartPart[] pParts) {
        resetMultipartParts(pParts, 0, 0, false, true);
    }
    
    public void initSection(long pChunkSize, long pPartSize, 
            TransferSection pSection) {
        int first = pSection.getFirstPartRank(pChunkSize, pPartSize);
        if (first < 0) {
                throw new IllegalStateException("Chunk size [" + pChunkSize +
                "] is incompatible with the section definition [" + pSection + "]");            
        }
        // The section starts empty: the part id becomes the rank and the length becomes the
        // section's start offset, so verification later expects part rank + 1 first.
        this.mLowestPartId = first;
        setContentLength(pSection.getStartOffset());
    }

    public void verifyMultipartParts(long pChunkSize, long pPartSize, 
            TransferSection pSection) {
        int first = pSection.getFirstPartRank(pChunkSize, pPartSize);
        if (first < 0) {
            throw new IllegalStateException("Chunk size [" + pChunkSize +
            "] is incompatible with the section definition [" + pSection + "]");            
        }
        
        // Takes whatever is in the upload's list now, because resetMultipartParts clears and
        // rebuilds that list.
        MultipartPart[] parts = getUpload().getMultipartPartsUploaded()
            .toArray(new MultipartPart[0]);
        
        if (sLog.isDebugEnabled()) {
            sLog.debug("Verifying parts for " + pSection);
        }
        if (sLog.isTraceEnabled()) {
            sLog.trace("First: " + first + ", start-offset: " 
                    + pSection.getStartOffset()
                    + ", Parts: " + Arrays.toString(parts));
        }
        // Counting starts after part first, at the section's start offset, and stops at the first
        // gap.
        resetMultipartParts(parts, first, pSection.getStartOffset(), true, false);
        long maxLcb = pSection.getStartOffset() + pSection.getLength();
        if (sLog.isTraceEnabled()) {
            sLog.trace("Found lowest contiguous byte: " + getLowestContiguousByte()
                    + ", max LCB: " + maxLcb);
        }
        
        // Caps the length at the section's end. For example, a start of 100 and a length of 50
        // give 150, so a contiguous run reaching 180 is reported as 150, while the part list still
        // holds every contiguous part.
        if (getLowestContiguousByte() > maxLcb) {
            setContentLength(maxLcb);
        }

        if (sLog.isInfoEnabled()) {
            sLog.info("verified parts for " + pSection + ", lowest contiguous byte ["
                    + getLowestContiguousByte() + "]");
        }
    }
         
    /**
     * pFirst is the part number just before the first expected part, and pLowest is the byte
     * offset where that expected part starts.
     */
    private void resetMultipartParts(MultipartPart[] pParts, int pFirst, long pLowest, 
            boolean pTruncAtContiguousBytes, boolean pFinalization) {
    
        // Cleared first, so the rebuilt list holds only the parts accepted below.
        mUpload.getMultipartPartsUploaded().clear();
        
        // Ensure there are no parts with a zero size
        int count = 0;
        // Parts of size 0 are copied out into a smaller array; when there are none, the original
        // array is kept.
        for (int i = 0; i < pParts.length; i++) {
            if (pParts[i].getSize() > 0) { count++; }
        }
        if (count != pParts.length) {
            MultipartPart[] tmp = new MultipartPart[count];
            int k = 0;
            for (int i = 0; i < pParts.length; i++) {
                if (pParts[i].getSize() > 0) {
                    tmp[k++] = pParts[i];

                }
            }
            pParts = tmp;
        }
        // Sorts in place: the caller's array when nothing was filtered out, otherwise the copy.
        Arrays.sort(pParts, PARTS_BY_NUMBER);
        
        // Truncate to the incomplete content size, by excluding all of the parts
        // greater or equal to first part that is missing a part number.
        mLowestPartId = pFirst;
        int lowest = pFirst + 1;
        long len = pLowest;
        Date highest = mUpload.getInitiatedDate();
        // Finds the index of part pFirst + 1, which skips any lower-numbered parts. If that part
        // is absent, k stays past the end, so no part is accepted and the length stays pLowest.
        int k = pParts.length + 1;
        for (int i = 0; i < pParts.length; i++) {
            if (pParts[i].getPartNumber() == lowest) { 
                k = i;
                break; 
            }
        }
        lowest = mLowestPartId + 1;
        // Example with parts 1, 2 and 4 of 5 bytes each, pFirst 0 and pLowest 0: parts 1 and 2 are
        // accepted, and part 4 mismatches the expected 3. With truncation the loop stops with
        // mLowestPartId 2 and a length of 10. With neither truncation nor finalization, part 4 is
        // also added, giving 4 and 15.
        for (int i = k; i < pParts.length; i++) {
            MultipartPart part = pParts[i];
            // Will exclude of the rest of the upload parts once we detect a missing part
            if (part.getPartNumber() != lowest) {
                // If parts are missing, either
                // - stop the transfer and set an error for final UploadCompletion, or
                // - truncate at the lowest contiguous byte
                String msg = "bucket: " + getBucketName() + ", key: " + getKey() + ": at index [" 
                        + i + "] expecting part number [" + lowest
                        + "] next part [" + part.getPartNumber() + "] total parts [" + pParts.length
                        + "], for upload [" + getUpload().getUploadId() + "] ";
                if(pTruncAtContiguousBytes) {
                    msg += "Using lowest part ID [" + mLowestPartId +"] length [" + len + "]";
                }
                if(pTruncAtContiguousBytes) {
                    sLog.info(msg);
                    break;
                } else if (pFinalization) {
                    sLog.error(msg);
                    throw new IllegalStateException(msg);
                }              
            }
            
            // The expected number advances by one per accepted part instead of following the
            // part's own number. So once a gap is passed without truncating, every later part also
            // mismatches.
            lowest++;
            mUpload.addMultipartPartToUploadedList(part);
            mLowestPartId = part.getPartNumber();
            len += part.getSize();

            // highest keeps the newest date among the upload start and the accepted parts, and
            // falls back to the first part's date when the upload has no initiation date.
            if (highest == null) {
                highest = part.getLastModified();
            }
            else {
                if (part.getLastModified().compareTo(highest) > 0) {
                    highest = part.getLastModified();
                }
            }            
        }
        setContentLength(len);
        setLastModifiedDate(highest);
    }
    
    /**
     * Get the total bytes of the uploaded parts
     */
    public static long getTotalBytes(MultipartPart [] pParts) {
        // Counts from part 1 and tolerates gaps, but still throws on duplicate part numbers.
        return getTotalBytes(pParts, 1, false);
    }

    /**
     * Sorts the caller's array in place by part number, ignores parts numbered below pFirst and
     * sums the size of each distinct part number. Any duplicate throws, whatever the flag says;
     * gaps between pFirst and the highest part throw only when pThrowIfMissingPart is true.
     * Example: parts 1, 2 and 4 of 5 bytes each with pFirst 1 give 15 and a missing set of {3}. An
     * empty array, or one with every part below pFirst, gives 0.
     */
    static long getTotalBytes(MultipartPart [] pParts, int pFirst, boolean pThrowIfMissingPart) {
        Arrays.sort(pParts, PARTS_BY_NUMBER);
        int iFirst = -1; // the index of the first part 
        // Skip parts before the first required
        for (int i=0; i < pParts.length; i++) {
            if (pParts[i].getPartNumber() >= pFirst) {
                iFirst = i;
                break;
            }
        }
        // sum of all part lengths
        long result = 0;
        
        // if first part exists
        if(iFirst >= 0) {
            // keep set of unique parts
            final HashSet<Integer> all = new HashSet<Integer>();
            // and duplicates
            final Set<Integer> duplicates = new HashSet<Integer>();
            for (int i = iFirst; i < pParts.length; i++) {
                // add unique part numbers
                if(!all.add(pParts[i].getPartNumber())) {
                    duplicates.add(pParts[i].getPartNumber());
                }
                // and keep track of total bytes
                else {
                    result += pParts[i].getSize();
                }
            }
            
            if(duplicates.size() > 0) {
                throw new IllegalStateException("Found duplicate parts: " + duplicates);
            }
            
            // Detect any missing parts...
            // To do so collect in a set all multi-parts in the sequence which starts 
            // with the specified first part up to the last available part
            // and remove from this set all parts that are "present"              
            
            final HashSet<Integer> missing = new HashSet<Integer>();
            
            for (int i=pFirst; i <= pParts[pParts.length - 1].getPartNumber(); i++) {
                missing.add(i);
            }

            // Remove all available/used parts from set
            for (int i = iFirst; i < pParts.length; i++) {
                // The missing set should contain all remaining keys 
                missing.remove(pParts[i].getPartNumber());
            }
            if(pThrowIfMissingPart && missing.size() > 0) {
                throw new IllegalStateException("Found [" + missing.size() 
                    + "] missing parts: " + missing);                
            }
        }
       
        return result;
    }
    
    public List<MultipartPart> getMultipartParts() {
        return mUpload.getMultipartPartsUploaded();
    }
    
    @Override
    public MultipartPart[] getParts() {
        return getMultipartParts().toArray(new MultipartPart[0]);
    }

    public MultipartUpload getUpload() {
        return mUpload;
    }

    public String getUploadId() {
        return mUpload.getUploadId();
    }

    public int getLowestPartId() {
        return mLowestPartId;
    }

    /**
     * The content length serves as the lowest contiguous byte: the byte count of the leading
     * contiguous parts, possibly capped by verifyMultipartParts or set to a section start by
     * initSection.
     */
    public long getLowestContiguousByte() {
        return getContentLength();
    }

    @Override
    public String toString() {
        return "S3UploadObject: multipart: " + this.mUpload
            + ", lowest-part-id: " + this.mLowestPartId;
    }
    
    private static class ByLastMod implements Comparator<S3Object> {
        
        private final boolean mRecentFirst;
        
        private ByLastMod(boolean pRecentFirst) {
            mRecentFirst = pRecentFirst;
        }
        
        @Override
        public int compare(S3Object pO1, S3Object pO2) {
            int result = doCompare(pO1, pO2);
            return mRecentFirst ? -result : result;
        }
        
        private int doCompare(S3Object pO1, S3Object pO2) {
            Date d1 = pO1.getLastModifiedDate();
            Date d2 = pO2.getLastModifiedDate();
            // The reference comparison returns 0 when both dates are null, or are the same
            // instance, before the null checks run.
            if (d1 == d2) { return 0; }
            if (d1 == null) { return -1; }
            if (d2 == null) { return 1; }
            return d1.compareTo(d2);
        }
    }    
}
