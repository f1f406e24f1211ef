/*
 * Manages a small companion object, stored in the bucket at the upload's key plus a suffix, that
 * records an in-progress upload: a transfer id, an optional multipart id and a part size. The
 * record is written as object metadata, with a key=value text body, through the session. It is
 * read back by fetching the object's properties and parsing its metadata. getStartedUploadSection
 * compares a caller's expected record with the stored one and then hands off to the subclass's
 * retrieveUpload, which decides what to return. All bucket and key arguments are checked as
 * non-null and non-empty before any session call.
 */
package solrafen.clouds.aws.s3;

import solrafen.clouds.aws.s3.model.SectionFile;
import solrafen.frameworks.config.ConfigProps;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jets3t.service.ServiceException;
import org.jets3t.service.model.StorageObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"SpellCheckingInspection", "UnusedReturnValue"})
public abstract class UploadSections {
    private static final Logger sLog = LoggerFactory.getLogger(UploadSections.class);

    private static final String TRANSFER_UNIQUE_ID_KEY = "transferid";
    private static final String MULTIPART_ID_KEY = "multipartid";
    private static final String PART_SIZE_KEY = "chunksize";

    // Read from the JVM system properties once, when the class is loaded; changing the system
    // property later has no effect on TRANSFER_SECTIONS_NAME.
    private static final String TRANSFER_SECTIONS_NAME_PROP = "solrafen.clouds.aws.s3.section.sections-name";
    private static final String TRANSFER_SECTIONS_NAME_DEF = ".partial";

    // Keep the section files in the bucket with this name suffix.
    public static final String TRANSFER_SECTIONS_NAME =
            ConfigProps.getStringProperty(System.getProperties(),
                    TRANSFER_SECTIONS_NAME_PROP, TRANSFER_SECTIONS_NAME_DEF);

    private final StorageSession mSession;

    public UploadSections(final StorageSession pSession) {
        if (pSession == null) {
            throw new IllegalArgumentException("Null session not allowed.");
        }
        this.mSession = pSession;
    }

    protected StorageSession getSession() {
        return mSession;
    }

    // Shared precondition for the public read, write and delete methods; it throws before any
    // remote call is made.
    private static void validate(final String pBucket, final String pKey) {
        if (pBucket == null || pBucket.isEmpty()) {
            throw new IllegalArgumentException("Null or empty bucket name not allowed.");
        }
        if (pKey == null || pKey.isEmpty()) {
            throw new IllegalArgumentException("Null or empty key name not allowed.");
        }
    }

    // For example, key "data/file.bin" with the default suffix becomes "data/file.bin.partial".
    protected String sectionKey(final String pKey) {
        return pKey + TRANSFER_SECTIONS_NAME;
    }

    public SectionFile readSectionFile(final String pBucket, final String pKey)
            throws IOException, ServiceException {
        validate(pBucket, pKey);
        // Only the object's properties are fetched, not its body; the record is rebuilt from
        // metadata alone.
        final StorageObject obj = mSession.getObjectProperties(pBucket, sectionKey(pKey));
        return fromStorageObject(obj);
    }

    static SectionFile fromStorageObject(final StorageObject pObj) {
        if (pObj == null) {
            return null;
        }
        if (sLog.isTraceEnabled()) {
            sLog.trace("Meta-data: " + pObj.getMetadataMap());
        }
        return fromMetaData(pObj.getMetadataMap());
    }

    // A missing or unparsable chunksize becomes -1; "abc" logs a warning and yields -1. Each value
    // is cast to String, so a non-String entry throws ClassCastException. Missing ids are passed
    // on as null.
    public static SectionFile fromMetaData(final Map<String, Object> pMeta) {
        if (pMeta == null) {
            return null;
        }
        final String sz = (String) pMeta.get(PART_SIZE_KEY);
        long chunkSize = -1;
        if (sz != null) {
            try {
                chunkSize = Long.parseLong(sz);
            } catch (Exception e) {
                sLog.warn("Error parsing chunk size: [" + sz + "], error: " + e);
            }
        }
        return new SectionFile((String) pMeta.get(TRANSFER_UNIQUE_ID_KEY),
                (String) pMeta.get(MULTIPART_ID_KEY),
                chunkSize);
    }

    // The multipart id is left out when null, while the transfer id is always put, even if null.
    // The part size is stored as its decimal text.
    Map<String, Object> toMetaData(final SectionFile pFile) {
        final Map<String, Object> result = new HashMap<>();
        result.put(TRANSFER_UNIQUE_ID_KEY, pFile.getTransferUniqueId());
        if (pFile.getMultipartId() != null) {
            result.put(MULTIPART_ID_KEY, pFile.getMultipartId());
        }
        result.put(PART_SIZE_KEY, String.valueOf(pFile.getPartSize()));
        return result;
    }

    @SuppressWarnings("WeakerAccess")
    protected boolean isValid(final SectionFile pFile) {
        return pFile.isValid();
    }

    public void writeSectionFile(final String pBucket, final String pKey,
                                 final SectionFile pFile)
            throws IOException, ServiceException {
        validate(pBucket, pKey);
        if (pFile == null) {
            throw new IllegalArgumentException("Null section file not allowed");
        }
        if (!isValid(pFile)) {
            throw new IllegalArgumentException("Invalid section file [" + pFile + "]");
        }
        final Map<String, Object> meta = toMetaData(pFile);

        // Trim and replace ", " with newline to get output:
        // -------------
        // transferid=...
        // chunksize=...
        // -------------
        //
        // as opposed to:
        // -------------
        // {chunksize=..., transferid=...}
        // -------------
        String content = meta.toString();
        // The map's toString has the form "{a=1, b=2}", so dropping the first and last characters
        // and splitting on ", " gives "a=1\nb=2". A value that itself contains ", " is split the
        // same way, and line order follows HashMap iteration.
        content = content.substring(1, content.length() - 1).replace(", ", "\n");
        // The byte count, not the character count, is what is passed as the content length below.
        final byte[] bb = content.getBytes("UTF-8");

        // The hash entry is added only after the body text is built, so it goes out as metadata
        // and is not part of the uploaded content.
        if (mSession instanceof S3Session) {
            final String hex = ((S3Session) mSession).getPayloadHex(
                    new ByteArrayInputStream(bb), bb.length,
                    S3Session.format(pBucket, sectionKey(pKey)));
            if (hex != null) {
                meta.put("x-amz-content-sha256", hex);
            }
        }
        mSession.upload(pBucket, sectionKey(pKey),
                new ByteArrayInputStream(bb), bb.length,
                null, meta);
    }

    public void deleteSectionFile(String pBucket, String pKey)
            throws IOException, ServiceException {
        validate(pBucket, pKey);
        mSession.deleteObject(pBucket, sectionKey(pKey));
    }

    protected abstract StorageObject retrieveUpload(String pBucket, String pKey,
                                                    SectionFile pFile,
                                                    boolean pDeleteNonMatching)
            throws IOException, ServiceException;

    public StorageObject getStartedUploadSection(String pBucket, String pKey,
                                                 SectionFile pTargetFile,
                                                 boolean pDeleteNonMatching)
            throws IOException, ServiceException {
        if (pTargetFile == null) {
            throw new IllegalArgumentException("Null section file not allowed.");
        }
        if (!pTargetFile.isValid()) {
            throw new IllegalArgumentException("Invalid section [" + pTargetFile + "]");
        }
        // Bucket and key are checked inside readSectionFile; the target record was already checked
        // above.
        SectionFile exist = readSectionFile(pBucket, pKey);

        if (sLog.isTraceEnabled()) {
            sLog.trace("Read section file: " + exist);
        }
        // Without pDeleteNonMatching, a missing record ends the lookup here with null and nothing
        // is written to the bucket.
        if (exist == null) {
            if (pDeleteNonMatching) {
                // go on without an existing section file

            } else {
                // No write to bucket
                return null;
            }
        }
        if (sLog.isDebugEnabled()) {
            sLog.debug("getStartedUploadSection for [" + pTargetFile + "] read section file [" + exist + "]");
        }
        // With pDeleteNonMatching, a mismatch, including when exist is null, clears exist, so
        // retrieveUpload receives null and must start as if no record existed.
        if (!pTargetFile.matches(exist)) {
            if (pDeleteNonMatching) {
                // go on as if no section file existed
                exist = null;
            } else {
                if (sLog.isDebugEnabled()) {
                    sLog.debug("Received section [" + pTargetFile +
                            "] does not match section file [" + exist + "]");
                }
                return null;
            }
        }
        return retrieveUpload(pBucket, pKey, exist,
                pDeleteNonMatching);
    }
}
