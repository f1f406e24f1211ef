package solrafen.frameworks.browse.clouds;

import solrafen.frameworks.acl.Acl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A store of buckets (B) holding objects (O) that a browse session can work on; E is the store's
 * own service exception.
 */
public interface Browsable<B, O, E extends Exception> {

    B[] listBuckets() throws IOException, E;

    B createBucket(String pBucketName, String pLocation, Map<String, Object> pMetadata, Acl pAcl) throws IOException, E;

    /** @return the object, or null if there is none */
    O getObjectProperties(String pBucket, String pKey) throws IOException, E;

    boolean directoryExists(String pBucket, String pKey) throws IOException, E;

    /** Lists the direct children of pDirPath (files and common prefixes). */
    BrowseResult<O> listDirectory(String pBucketName, String pDirPath, boolean pMetadata, boolean pPartial, String pMarker, int pMaxKeys, boolean pCompleteList) throws IOException, E;

    /** Lists every object whose key starts with pPrefix. */
    BrowseResult<O> listBucket(String pBucketName, String pPrefix, boolean pMetadata, boolean pPartial, String pMarker, int pMaxFiles, boolean pCompleteList) throws IOException, E;

    O[] listObjects(String pBucketName, String pPrefix) throws IOException, E;

    O upload(String pBucketName, String pDestination, InputStream pInputStream, long pSize, Acl pAcl, Map<String, Object> pMetaData) throws IOException, E;

    O download(URI pURI, Long pSrcOffset, Long pLength, OutputStream pOutputStream) throws IOException, E;

    O download(String pBucketName, String pSource, Long pSrcOffset, Long pLength, OutputStream pOutputStream) throws IOException, E;

    /** @throws MalformedInputUriException when the bucket or key is missing and not allowed */
    BucketAndKey getBucketAndKey(URI pUri, boolean pAllowNoBucket, boolean pAllowEmptyKey);

    S3BaseBrowseSession<B, O, E> createBrowseSession();

    /**
     * Bucket and key of a URI. The bucket is null when the URI names none; the key is never null.
     */
    class BucketAndKey {
        private final String mBucket;
        private final String mKey;

        public BucketAndKey(String pBucket, String pKey) {
            mBucket = pBucket;
            mKey = pKey;
        }

        public String getBucket() {
            return mBucket;
        }

        public String getKey() {
            return mKey;
        }
    }

    /** One page of a listing. */
    interface BrowseResult<O> {
        O[] getObjects();

        String[] getCommonPrefixes();
    }

    /** A URI that names no bucket, or no key, where one is needed. */
    class MalformedInputUriException extends IllegalArgumentException {
        public MalformedInputUriException(String pMsg) {
            super(pMsg);
        }
    }

    /** Path-style URIs: scheme://endpoint/bucket/key, or just /bucket/key. */
    final class Helper {
        private static final Logger sLog = LoggerFactory.getLogger(Helper.class);

        private Helper() {
        }

        /**
         * @return the first segment of the decoded path as bucket and the rest as key
         * @throws MalformedInputUriException when the bucket or key is empty and not allowed
         */
        public static BucketAndKey getBucketAndKey(URI pUri, boolean pAllowNoBucket, boolean pAllowEmptyKey) {
            String path = pUri.getPath() == null ? "" : pUri.getPath();
            path = path.startsWith("/") ? path.substring(1) : path;
            int i = path.indexOf('/');
            String bucket = i < 0 ? path : path.substring(0, i);
            String key = i < 0 ? "" : path.substring(i + 1);
            if (bucket.isEmpty() && !pAllowNoBucket) {
                throw new MalformedInputUriException("No bucket in URI: " + pUri);
            }
            if (key.isEmpty() && !pAllowEmptyKey) {
                throw new MalformedInputUriException("No key in URI: " + pUri);
            }
            return new BucketAndKey(bucket.isEmpty() ? null : bucket, key);
        }

        /** Logs a warning when the UTF-8 key is longer than pMaxBytes. */
        public static BucketAndKey warnKeyLength(BucketAndKey pBucketAndKey, int pMaxBytes) {
            if (pBucketAndKey.getKey().getBytes(StandardCharsets.UTF_8).length > pMaxBytes) {
                sLog.warn("Key longer than " + pMaxBytes + " bytes: " + pBucketAndKey.getKey());
            }
            return pBucketAndKey;
        }

        public static String asBucket(URI pUri) {
            return getBucketAndKey(pUri, true, true).getBucket();
        }

        public static String asKey(URI pUri) {
            return getBucketAndKey(pUri, true, true).getKey();
        }
    }
}
