/*
 * Abstract base for a storage session built on a jets3t StorageService. It holds the credentials
 * and a session-owned config, and creates the service on connect and drops it on disconnect;
 * nearly every remote operation calls checkConnected first. Listing, copy, upload, download and
 * delete all go through mStorageService, while subclasses supply the service, regions, object
 * factory and bulk delete jobs. Bucket access and versioning results are cached per bucket in
 * AllowedBucketVerifier under a lock that clones share. When the config enables it, folder markers
 * ending in _$folder$ are shown as "name/" directory entries, and metadata HEAD requests during
 * listing run in parallel on the browse executor.
 */
package solrafen.clouds.aws.s3;

import solrafen.clouds.aws.s3.jets3t.ISProgressWatcher;
import solrafen.clouds.aws.s3.jets3t.ProgressMonitoredIS;
import solrafen.clouds.aws.s3.job.S3RetryHandler;
import solrafen.clouds.aws.s3.model.GlacierUtils;
import solrafen.clouds.aws.s3.tx.S3TxLogger;
import solrafen.clouds.storage.AbstractConnector;
import solrafen.clouds.storage.StorageMetaData;
import solrafen.frameworks.acl.Acl;
import solrafen.frameworks.browse.clouds.Browsable;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.httpclient.entity.MimeTypes;
import solrafen.frameworks.httpclient.tx.TxListener;
import solrafen.frameworks.io.FileInfo;
import solrafen.frameworks.job.BaseJob;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.WaitForAll;
import solrafen.frameworks.net.DnsUtils;
import solrafen.frameworks.remote.IdAndKeyAuthProvider;
import solrafen.frameworks.remote.QueryOptions;
import solrafen.frameworks.remote.RemoteSession;
import solrafen.frameworks.transfer.job.BaseTransferJob;
import solrafen.frameworks.util.ByteSizeSpec;
import solrafen.frameworks.util.clock.Chrono;
import solrafen.frameworks.util.product.AppRuntime;

import com.jamesmurty.utils.XMLBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.ServiceException;
import org.jets3t.service.StorageObjectsChunk;
import org.jets3t.service.StorageService;
import org.jets3t.service.acl.AccessControlList;
import org.jets3t.service.io.RepeatableFileInputStream;
import org.jets3t.service.model.MultipleDeleteResult;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.model.StorageBucket;
import org.jets3t.service.model.StorageObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The session implements Capabilities itself, which is why getCapabilities returns this.
 */
public abstract class StorageSession extends AbstractConnector<StorageObject, ServiceException> implements RemoteSession.Capabilities, AsConstants, Browsable<StorageBucket, StorageObject, ServiceException> {

    /**
     * Prefixes for the progress-watcher names built by createPerformanceLogs: put for uploads, get
     * for downloads.
     */
    static String c_PERF_PUT_LOG_PREFIX = "perf-put";
    static String c_PERF_GET_LOG_PREFIX = "perf-get";
    /**
     * The L suffix forces long arithmetic: 5 * 1024 * 1024 * 1024 is 5368709120, well above the
     * int maximum of 2147483647, so int math would overflow.
     */
    public static final long MAXIMUM_UPLOAD_SIZE = 5L * 1024 * 1024 * 1024; // 5 GB
    /**
     * A key such as "photos_$folder$" is listed as the directory "photos/" when s3Fox folder
     * support is enabled in the config.
     */
    public static final String S3_FOX_FOLDER_SUFFIX = "_$folder$";
    /**
     * Limit passed to Browsable.Helper.warnKeyLength at the end of getBucketAndKey.
     */
    public static final int KEY_MAX_BYTE_LENGTH = 1024;

    /**
     * Thrown by _getBucketAndKey when DNS-style parsing finds no bucket before the service end
     * point in the host; getBucketAndKey catches it and tries path-style parsing instead.
     */
    public static class NoBucketNameInHostException extends MalformedInputUriException {

        NoBucketNameInHostException(String pMsg) {
            super(pMsg);
        }
    }

    /**
     * Non-null after either constructor, and shared with every clone made through the protected
     * constructor.
     */
    protected final IdAndKeyAuthProvider mAuthProvider;
    /**
     * Set once at construction, but mutable afterwards through addAllProperties, which merges
     * properties into this same object.
     */
    protected final StorageServiceConfig mStorageConfig;
    static final Logger sLog = LoggerFactory.getLogger(StorageSession.class);
    /**
     * Assigned in connect and set to null in disconnect; volatile so threads calling
     * checkConnected see the latest reference. Null means not connected.
     */
    protected volatile StorageService mStorageService;
    /**
     * Created in connect only when none is set and the tx recorder is enabled, so a listener given
     * through setTxLogger is kept.
     */
    protected TxListener mTxLogger;
    /**
     * Per-bucket cache of access errors and versioning flags; a cloned session shares the map and
     * lock of its source.
     */
    private final AllowedBucketVerifier mRegionVerifier;
    /**
     * Drives the retries of executeWithRetry through BaseJob.asCallable.
     */
    private final S3RetryHandler mJobRetryHandler;

    /**
     * The access id doubles as the display name.
     */
    public StorageSession(String pAccessId, String pSecretKey) {
        this(pAccessId, pSecretKey, pAccessId);
    }

    /**
     * createAuthProvider as written here builds the provider from id and key only; the display
     * name is not passed on.
     */
    public StorageSession(String pAccessId, String pSecretKey, String pDisplayName) {
        this(createAuthProvider(pAccessId, pSecretKey, pDisplayName));
    }

    /**
     * loadStorageConfig runs before the null check and calls the abstract loadServiceConfig during
     * construction, before subclass field initializers have run, so overrides must not depend on
     * their own instance fields.
     */
    public StorageSession(IdAndKeyAuthProvider pAuthProvider) {
        sLog.info("\nConstructing " + getClass().getSimpleName() + "..");
        mStorageConfig = loadStorageConfig();
        if (pAuthProvider == null) {
            throw new IllegalArgumentException("Null Auth Provider not allowed.");
        }
        mAuthProvider = pAuthProvider;
        // Both helpers receive this while construction is still in progress; they only store the
        // reference here.
        mRegionVerifier = new AllowedBucketVerifier(this);
        mJobRetryHandler = new S3RetryHandler(this);
    }

    /**
     * The clone shares the auth provider and the verifier's cache and lock, but not the storage
     * service or tx listener, so it must be connected on its own. A null pConfig reuses the source
     * session's config object, so later changes through either session apply to both.
     */
    protected StorageSession(StorageSession pS3Session, StorageServiceConfig pConfig) {
        sLog.info(".. Cloning " + getClass().getSimpleName() + "..");
        if (pS3Session == null) {
            throw new IllegalArgumentException("Null s3 session not allowed.");
        }
        mAuthProvider = pS3Session.mAuthProvider;
        mStorageConfig = pConfig != null ? pConfig : pS3Session.mStorageConfig;
        mRegionVerifier = new AllowedBucketVerifier(this, pS3Session.mRegionVerifier);
        mJobRetryHandler = new S3RetryHandler(this);
    }

    /**
     * Resolves pPath through AppRuntime.findAppFolder. If that result does not exist and the path
     * starts with "../", it retries without the prefix (for example "../conf" becomes "conf"), and
     * uses the retry only when it is a directory; otherwise the first result is returned, even if
     * missing or null.
     */
    static File findCompatibleAppFolder(String pPath) {
        File result = AppRuntime.findAppFolder(pPath);
        if (result != null && !result.exists() && pPath.startsWith("../")) {
            pPath = pPath.substring(3);
            result = AppRuntime.findAppFolder(pPath);
            if (result != null && result.isDirectory()) {
                return result;
            }
        }
        return result;
    }

    /**
     * Simple auth provider, override or provide your implementation to
     * return the right credentials for your use case.
     */
    protected static IdAndKeyAuthProvider createAuthProvider(String pAccessId, String pSecretKey, String pDisplayName) {
        // Only the access id and secret key reach the provider; pDisplayName is accepted so
        // overrides can use it.
        return new IdAndKeyAuthProvider.BasicS3AuthProvider(pAccessId, pSecretKey);
    }

    /**
     * Called from the public constructor through loadStorageConfig, so it runs before subclass
     * fields are initialized.
     */
    protected abstract StorageServiceConfig loadServiceConfig();

    protected final StorageServiceConfig loadStorageConfig() {
        // A null return from loadServiceConfig makes the clone call fail with a
        // NullPointerException during construction.
        StorageServiceConfig cfg = loadServiceConfig();
        // Each session keeps the clone returned here rather than the object loadServiceConfig
        // returned.
        return cfg.clone();
    }

    @Override
    public S3RetryHandler getJobRetryHandler() {
        return mJobRetryHandler;
    }

    @Override
    public StorageServiceConfig getServiceConfig() {
        return mStorageConfig;
    }

    protected void addAllProperties(Properties pProperties) {
        // A null argument is ignored and the config is left unchanged.
        if (pProperties == null) {
            return;
        }
        // Merges into the live config, so it affects later calls on this session and on any clone
        // that reuses this config object.
        mStorageConfig.updateFrom(new ConfigProps(pProperties));
    }

    public final void configureFromUri(URI pURI) {
        // A null URI leaves the session unchanged.
        if (pURI == null) {
            return;
        }
        // Query parameters of the URI become Properties, which configureFrom receives together
        // with the URI itself.
        Properties props = QueryOptions.withURI(pURI);
        if (sLog.isDebugEnabled()) {
            sLog.debug("Loaded properties from URI, props: " + props);
        }
        configureFrom(pURI, props);
    }

    protected abstract void configureFrom(URI pURI, Properties pProperties);

    /**
     * Create the S3Service object and return it.
     */
    protected abstract StorageService createStorageService(IdAndKeyAuthProvider pAuthProvider) throws ServiceException;

    /**
     * Throws IllegalStateException for a null or empty access id; connect calls it first, so no
     * storage service is created without credentials.
     */
    protected void checkAuthProvider() {
        String accessId = mAuthProvider.getAccessId();
        if (accessId == null || accessId.length() <= 0) {
            sLog.error("No accessId provided: check your classpath.");
            throw new IllegalStateException("No accessId provided.");
        }
        if (sLog.isTraceEnabled()) {
            sLog.trace("Got accesId: <" + accessId + ">.");
        }
    }

    @Override
    public void connect() throws Exception {
        checkAuthProvider();
        // The auth check runs before super.connect, so a missing access id fails before any
        // base-class connection work.
        super.connect();
        // Selects the thread-safe HTTP connection manager in the jets3t properties before
        // createStorageService runs, so a service built from this config sees the setting; listing
        // and delete jobs use the service from several threads.
        mStorageConfig.getJets3tConfig().getJets3tProperties().setProperty("http.connection-manager.factory-class-name", ThreadSafeClientConnManager.class.getName());
        // Keeps an existing listener, so reconnecting or an earlier setTxLogger does not replace
        // it.
        if (mTxLogger == null && mStorageConfig.isTxRecorderEnabled()) {
            mTxLogger = createTxListener();
        }

        // Assigned last, so isConnected stays false until every earlier step has succeeded.
        mStorageService = createStorageService(mAuthProvider);
    }

    protected TxListener createTxListener() {
        return new S3TxLogger();
    }

    @Override
    public boolean disconnect() {
        // Returns true without calling super.disconnect when never connected or already
        // disconnected.
        if (mStorageService == null) {
            return true;
        }

        sLog.info("Disconnecting: " + this);
        // Shutdown failures are only logged, so the reference is always cleared and
        // super.disconnect still runs.
        try {
            mStorageService.shutdown();
        } catch (Throwable ex) {
            sLog.error("Error shuting s3 service down: " + ex, ex);
        }
        mStorageService = null;
        return super.disconnect();
    }

    protected void checkConnected() throws IOException {
        // Connected means a service exists and is not shut down; the two failure cases get
        // different IOException messages.
        if (mStorageService != null && !mStorageService.isShutdown()) {
            return;
        }

        String msg = mStorageService == null ? "S3Service not connected" : "S3Service has been shutdown.";
        throw new IOException(msg);
    }

    public boolean isConnected() {
        // Any failure of checkConnected, including the IOException it throws, is reported as
        // false.
        try {
            checkConnected();
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    public RemoteSession.Capabilities getCapabilities() {
        return this;
    }

    public boolean supportMetadata() {
        return true;
    }

    /**
     * Only a trailing "/" marks a directory; "_$folder$" markers are rewritten to that form
     * elsewhere.
     */
    protected boolean isDirectory(String pKey) {
        return pKey.endsWith("/");
    }

    /**
     * Get a FileInfo object representing the input uri.
     * For files it will have size and mtime, for directories
     * it only has the mtime.
     */
    public FileInfo getFileInfo(URI pURI) throws IOException, ServiceException {
        // Throws from getBucketAndKey when the URI holds no bucket or key, since both are
        // disallowed here.
        BucketAndKey nfo = getBucketAndKey(pURI);
        StorageObject s3 = getObjectProperties(nfo.getBucket(), nfo.getKey());
        // getObjectProperties returns null on a 404, so a missing object gives a null FileInfo
        // rather than an exception.
        if (s3 == null) {
            return null;
        }
        // A missing last-modified date becomes 0.
        long lastMod = s3.getLastModifiedDate() != null ? s3.getLastModifiedDate().getTime() : 0;
        // A directory key gets only its mtime; a file also gets the content length.
        FileInfo.Default d = isDirectory(s3.getName()) ? new FileInfo.Default(lastMod) : new FileInfo.Default(lastMod, s3.getContentLength());
        // Stat times are read from the object's metadata map through StorageMetaData.fromMetaData.
        d.setStatTimes(StorageMetaData.fromMetaData(s3.getMetadataMap()));
        return d;
    }

    protected TxListener getTxLogger() {
        return mTxLogger;
    }

    protected void setTxLogger(TxListener pTxLogger) {
        mTxLogger = pTxLogger;
    }

    /**
     * Useful format method, to ensure formatting is always the same.
     */
    public static String format(String pBucketName, String pKey) {
        return "bucket: " + pBucketName + ", key: " + pKey;
    }

    /**
     * No-op hook, called after each attempt inside executeWithRetry.
     */
    protected void httpRequestFinished() {
    }

    /**
     * No-op hook, called with the transferred length after each upload and download, and after
     * each incomplete chunk of a download.
     */
    protected void httpRequestFinished(Long pSize) {
    }

    /**
     * A null task returns null without running anything. The task is wrapped so that
     * httpRequestFinished runs after every attempt, including failed ones, and the wrapper is
     * handed to BaseJob.asCallable with the session's retry handler.
     */
    protected <V> V executeWithRetry(Callable<V> pS3Task) throws IOException, ServiceException {
        if (pS3Task == null) {
            return null;
        }
        if (sLog.isTraceEnabled()) {
            sLog.trace("Execute with retry with: " + pS3Task);
        }
        Callable<V> s3Task = new Callable<V>() {
            @Override
            public V call() throws Exception {
                try {
                    return pS3Task.call();
                } finally {
                    httpRequestFinished();
                }
            }
        };
        Callable<V> task = BaseJob.asCallable(s3Task, getJobRetryHandler());
        try {
            return task.call();
        } catch (Throwable e) {
            if (e instanceof ExecutionException) {
                e = e.getCause();
            }
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            if (e instanceof ServiceException) {
                throw (ServiceException) e;
            }
            throw new ServiceException(e);
        }
    }

    /**
     * Lists all buckets for this account. The bucket's owner is the same as
     * the account.
     */
    @Override
    public StorageBucket[] listBuckets() throws IOException, ServiceException {
        if (sLog.isInfoEnabled()) {
            sLog.info("Listing all buckets..");
        }
        // Fails with IOException before any request when not connected.
        checkConnected();
        return mStorageService.listAllBuckets();
    }

    /**
     * Create a Bucket (must be targeting service location for this service).
     */
    public StorageBucket createBucket(String pBucketName, String pLocation) throws IOException, ServiceException {
        // Creates the bucket with no metadata and no ACL.
        return createBucket(pBucketName, pLocation, null, null);
    }

    /**
     * Create a Bucket (must be targeting service location for this service).
     */
    @Override
    public abstract StorageBucket createBucket(String pBucketName, String pLocation, Map<String, Object> pMetadata, Acl pAcl) throws IOException, ServiceException;

    /**
     * Throw an S3ServiceException if the bucket is not accessible (ie it maps to
     * another region).
     */
    protected void checkBucketAccess(String pBucket) throws IOException, ServiceException {
        // getBucketAccessError returns null when access is allowed, so only a real error message
        // becomes an S3ServiceException.
        String err = getBucketAccessError(pBucket);
        if (err != null) {
            throw new S3ServiceException(err);
        }
    }

    /**
     * Check the status of the bucket and return an error message if something is
     * wrong.
     *
     * @return null if bucket is accessible.
     */
    public String getBucketAccessError(String pBucket) throws IOException, ServiceException {
        // Returns null when checks are disabled for the bucket or the name is null; otherwise the
        // verifier answers from its cache or computes a fresh result.
        boolean check = isBucketAccessCheck(pBucket);
        if (!check || pBucket == null) {
            return null;
        }
        return mRegionVerifier.checkBucketAccess(pBucket);
    }

    /**
     * Get the bucket region for the compute region of this instance (only
     * allowed to write to that location.
     */
    protected abstract StorageRegion getRegionForComputeLocation();

    /**
     * Called only from AllowedBucketVerifier.getBucketAccess, while that verifier holds its lock.
     */
    private String checkBucketAccessImpl(String pBucket) throws IOException, ServiceException {
        StorageRegion expectedRegion = getRegionForComputeLocation();
        if (sLog.isDebugEnabled()) {
            sLog.debug("Checking access to bucket: " + pBucket + ", expected region: " + expectedRegion);
        }
        // regionsMatch returns the bucket's actual region only on a mismatch, so non-null here
        // means the bucket is in another region.
        StorageRegion checked = regionsMatch(expectedRegion, pBucket);
        if (checked != null) {
            StorageRegion expected = expectedRegion;
            StorageRegion actual = checked;
            return "Cross-region transfers not allowed: Bucket <" + pBucket + "> is in "
                    + "region <" + actual + ">, but current " + "compute location " + "is for: <" + expected + ">.";
        }
        return null;
    }

    /**
     * Returns the region where the bucket resides.
     */
    protected abstract StorageRegion getStorageRegion(String pBucket) throws IOException, ServiceException;

    /**
     * true if bucket versioning is enabled.
     */
    public abstract boolean isBucketVersioningEnabled(String pBucket) throws ServiceException;

    public boolean useBucketVersioning(String pBucket) throws IOException, ServiceException {
        // Blank names are rejected before the verifier is asked; the verifier throws IOException
        // when the bucket has an access error.
        if (pBucket == null || pBucket.trim().isEmpty()) {
            throw new IllegalArgumentException("Null or empty bucket not allowed.");
        }
        return mRegionVerifier.useBucketVersioning(pBucket);
    }

    /**
     * Returns null when there is no constraint or the regions are equal. Otherwise it returns the
     * bucket's actual region: with constraint A and a bucket in B, it returns B, and
     * checkBucketAccessImpl turns that into the cross-region error.
     */
    public StorageRegion regionsMatch(StorageRegion pConstraint, String pBucket) throws IOException, ServiceException {
        if (sLog.isTraceEnabled()) {
            sLog.trace("Entering regionMatch, constraint: " + pConstraint + ", bucket: " + pBucket);
        }
        // no pConstraint? Allowed, no problem.
        if (pConstraint == null) {
            return null;
        }

        // Only called when a constraint exists, so buckets without a constraint cost no region
        // lookup.
        StorageRegion actual = getStorageRegion(pBucket);
        return !StorageRegion.Helper.equals(pConstraint, actual) ? actual : null;

    }

    protected abstract String getBucketLocation(String pBucket) throws IOException, ServiceException;

    /**
     * true if bucket access check should be performed (checking region
     * mismatching from compute to bucket location).
     */
    protected abstract boolean isBucketAccessCheck(String pBucket);

    /**
     * How often should a check be forced on the bucket. It returns the interval,
     * in millis, between check requests.
     */
    protected long getBucketAccessCheckFrequency() {
        // Milliseconds added to the current time to set how long a successful bucket check stays
        // cached.
        return getServiceConfig().getCheckBucketFrequency();
    }

    /**
     * Create the bucket if it does not exist.
     */
    public void ensureBucket(String pBucketName) throws IOException, ServiceException {
        checkConnected();
        // The mode is compared ignoring case. NONE skips the existence check, STATUS asks for the
        // bucket status, LIST fetches the bucket, and any other value goes straight to the access
        // check.
        String check = mStorageConfig.getCheckBucketStatus();
        if (!"NONE".equalsIgnoreCase(check)) {
            if ("STATUS".equalsIgnoreCase(check)) {
                try {
                    // createBucket sits inside this try, so a ServiceException from creating the
                    // bucket is also wrapped with the "check bucket status" message.
                    if (checkBucketStatus(pBucketName) == StorageService.BUCKET_STATUS__DOES_NOT_EXIST) {
                        createBucket(pBucketName, mStorageConfig.getServiceRegion());
                    }
                } catch (ServiceException e) {
                    throw new ServiceException("Error in check bucket status: " + e, e);
                }
            } else if ("LIST".equalsIgnoreCase(check)) {
                // A null bucket from the service is taken as missing, and the bucket is created in
                // the configured service region.
                StorageBucket b = mStorageService.getBucket(pBucketName);
                if (b == null) {
                    createBucket(pBucketName, mStorageConfig.getServiceRegion());
                }
            }
        }

        try {
            // Runs in every mode. A 404 from the region or versioning lookup means the bucket does
            // not exist, so it is created; other service errors propagate.
            checkBucketAccess(pBucketName);
        } catch (ServiceException e) {
            if (e.getResponseCode() == 404) {
                createBucket(pBucketName, mStorageConfig.getServiceRegion());
            } else {
                throw e;
            }
        }
    }

    /**
     * Returns the StorageService status code, which ensureBucket compares with
     * BUCKET_STATUS__DOES_NOT_EXIST.
     */
    int checkBucketStatus(String pBucketName) throws ServiceException {
        return mStorageService.checkBucketStatus(pBucketName);
    }

    /**
     * Delete a Bucket, must be be empty (delete all objects of the bucket, then
     * delete the bucket).
     *
     * @param pForce      If true then the bucket will be deleted even if not empty
     *                    (delete all).
     */
    public void deleteBucket(String pBucketName, boolean pForce) throws IOException, ServiceException {
        if (sLog.isInfoEnabled()) {
            sLog.info("Deleting bucket: " + pBucketName + ", force-del: " + pForce);
        }
        checkConnected();
        // With force, all objects are deleted first; without it, the service call fails for a
        // non-empty bucket according to the method's contract.
        if (pForce) {
            deleteAll(pBucketName);
        }
        mStorageService.deleteBucket(pBucketName);
        // Drops the cached access entry, so a bucket recreated under the same name is checked
        // again.
        mRegionVerifier.bucketDeleted(pBucketName);
    }

    /**
     * Delete all the objects in this bucket.
     */
    public void deleteAll(String pBucketName) throws IOException, ServiceException {
        checkConnected();
        // Goes through listObjects, which uses the default chunk size and complete-listing mode;
        // every key returned is then sent to the bulk delete.
        StorageObject[] objs = listObjects(pBucketName, null);
        List<String> keys = new ArrayList<String>();
        for (StorageObject obj : objs) {
            keys.add(obj.getKey());
        }
        // Per-key delete errors are only logged at trace by deleteObjects; they are not thrown.
        deleteObjects(pBucketName, keys);
    }

    /**
     * Get properties of the object, or null if not found.
     */
    @Override
    public StorageObject getObjectProperties(String pBucket, String pKey) throws IOException, ServiceException {
        if (sLog.isInfoEnabled()) {
            sLog.info("Object Properties: <" + format(pBucket, pKey) + ">");
        }
        checkConnected();
        StorageObject result = null;
        // Retries immediately, with no delay, only for errors S3Errors classifies as recoverable.
        // The count rises before each attempt: with a maximum of 3, attempts 1 and 2 may be
        // retried and attempt 3 rethrows, so there are at most three requests. A maximum of 1 or
        // less allows a single attempt.
        boolean retrying = true;
        int count = 0;
        while (retrying) {
            try {
                count++;
                result = mStorageService.getObjectDetails(pBucket, pKey);
                retrying = false;
            } catch (ServiceException se) {
                // A 404 means the object does not exist and returns null instead of failing.
                if (se.getResponseCode() == 404) {
                    return null;
                }
                if (count < getJobsMaxRetryCount() && S3Errors.isRecoverable(se)) {
                    continue;
                }

                throw se;
            }
        }
        return result;
    }

    protected int getListChunkSize() {
        return mStorageConfig.getListChunkSize();
    }

    /**
     * Hook used by directoryExists when no entry or folder marker is found; this class reports
     * false.
     */
    protected boolean isDirectory4Partial(String pBucket, String pKey) throws IOException, ServiceException {
        return false;
    }

    /**
     * Check if directory pKey is a directory or a file.
     */
    public boolean directoryExists(String pBucket, String pKey) throws IOException, ServiceException {
        if (sLog.isInfoEnabled()) {
            sLog.info("directoryExists <" + format(pBucket, pKey) + ">");
        }
        // A null or empty bucket answers false without contacting the service.
        if (pBucket == null || pBucket.length() == 0) {
            return false;
        }
        // Null and "/" both mean the bucket root; any other key is given a trailing "/" so that
        // "docs" is listed as the prefix "docs/".
        if (pKey == null) {
            pKey = "";
        }
        if (pKey.equals("/")) {
            pKey = "";
        }
        if (pKey.length() > 0 && !pKey.endsWith("/")) {
            pKey = pKey + "/";
        }

        checkConnected();
        StorageObjectsChunk result = null;
        try {
            // Asks for at most one entry with "/" as the delimiter, which is enough to tell
            // whether anything lives under the prefix.
            result = mStorageService.listObjectsChunked(pBucket, pKey, "/", 1, null, false);
        } catch (ServiceException se) {
            // A 404 here means the bucket itself is missing.
            if (se.getResponseCode() == 404) {
                return false;
            }
            throw se;
        }
        // For the root, a successful listing alone proves the directory exists.
        if (pKey.length() == 0) {
            return true;
        }
        if (sLog.isTraceEnabled()) {
            sLog.trace(("directory exists for key <" + pKey + ">") + ", objects: " + result.getObjects().length + ", common-prefixes: " + result.getCommonPrefixes().length);
        }
        // No object and no sub-prefix under the key: the directory can still exist as a marker.
        // "docs/" maps to "docs_$folder$", which is looked up only when folder-marker support is
        // on; otherwise isDirectory4Partial decides.
        if (result.getCommonPrefixes().length <= 0 && result.getObjects().length <= 0) {
            String s3Fox = pKey.substring(0, pKey.length() - 1) + "_$folder$";
            try {
                StorageObject so = null;
                if (mStorageConfig.hasS3FoxFolderSupport()) {
                    so = getObjectProperties(pBucket, s3Fox);
                }
                if (so != null) {
                    return true;
                }
                return isDirectory4Partial(pBucket, pKey);
            } catch (ServiceException se) {
                // Access denied on the marker lookup answers false instead of failing.
                if (se.getResponseCode() == 403 || se.getResponseCode() == 401) {
                    return false;
                }
                throw se;
            }
        }
        return true;
    }

    @Override
    public StorageBrowseResult listDirectory(String pBucketName, String pDirPath, boolean pMetadata, boolean pPartial, String pMarker, int pMaxKeys, boolean pCompleteList) throws IOException, ServiceException {
        // The trailing "/" plus the true flag to listBucketContent makes "/" the delimiter, so
        // sub-folders come back as common prefixes and not as their nested keys.
        if (pDirPath != null && pDirPath.length() > 0 && !pDirPath.endsWith("/")) {
            pDirPath = pDirPath + "/";
        }
        return listBucketContent(pBucketName, pDirPath, true, pMetadata, pPartial, pMarker, pMaxKeys, pCompleteList);
    }

    public BrowseResult<StorageObject> listBucket(String pBucketName, String pPrefix, boolean pMetadata, boolean pPartial, String pMarker, int pMaxFiles, boolean pCompleteList) throws IOException, ServiceException {
        // Uses no delimiter, so every key under the prefix is listed flat.
        return listBucketContent(pBucketName, pPrefix, false, pMetadata, pPartial, pMarker, pMaxFiles, pCompleteList);
    }

    /**
     * List the objects in the bucket pBucketName that start with the
     * pPrefix prefix.
     * NOT SUITABLE FOR LARGE BUCKET NORMALLY.
     * PROVIDED AS A CONVENIENCE FOR SMALL BUCKETS.
     */
    @Override
    @Deprecated
    public StorageObject[] listObjects(String pBucketName, String pPrefix) throws IOException, ServiceException {
        // Returns only objects from one listBucketContent call with the default chunk size; common
        // prefixes are dropped.
        return listBucketContent(pBucketName, pPrefix, false, false, false).getObjects();
    }

    private boolean isS3FoxDirectory(StorageObject pS3) {
        // True only for keys longer than the suffix that end with it and do not have "/" just
        // before it: "a_$folder$" qualifies, "a/_$folder$" and the bare "_$folder$" do not.
        if (pS3.getKey().length() > S3_FOX_FOLDER_SUFFIX.length() && pS3.getKey().endsWith(S3_FOX_FOLDER_SUFFIX)
                && pS3.getKey().charAt(pS3.getKey().length() - (S3_FOX_FOLDER_SUFFIX.length() + 1)) != '/') {
            return true; // a "/_$folder$" key does not count.
        }
        return false;
    }

    protected boolean ensureDirectoryFromS3Fox(StorageObject pS3) {
        if (isS3FoxDirectory(pS3)) {
            // Rewrites the key of the given object in place, so "a_$folder$" becomes "a/"; callers
            // see the change on the same instance.
            pS3.setKey(pS3.getKey().substring(0, pS3.getKey().length() - S3_FOX_FOLDER_SUFFIX.length()) + "/");
            return true;
        }
        return false;
    }

    /**
     * The Partial ext.
     * Never null.
     * Empty string disables the partial.
     */
    public String getPartialExt() {
        // Never null; an empty extension turns the partial-file check off.
        String result = mStorageConfig.getBrowsePartialExt();
        return result == null ? "" : result;
    }

    /**
     * Check if the file name is a partial upload.
     */
    public boolean isPartialFileName(String pKey) {
        String partialExt = getPartialExt();
        // A null key or an empty extension always answers false.
        return partialExt.length() > 0 && pKey != null && pKey.endsWith(partialExt);
    }

    /**
     * Get the content of the s3 bucket. If the name is a path, then you have
     * the content of that directory.
     */
    public StorageBrowseResult listBucketContent(String pBucketName, String pPrefix, boolean pPrefixForDirectory, boolean pMetadata, boolean pPartial) throws IOException, ServiceException {
        // Uses no marker, the configured chunk size and complete-listing mode.
        return listBucketContent(pBucketName, pPrefix, pPrefixForDirectory, pMetadata, pPartial, null, getListChunkSize(), true);
    }

    /**
     * A batch of listed objects from one bucket whose metadata is fetched by a single job on the
     * browse executor.
     */
    class HeadJob extends BaseTransferJob<Void> {

        private final String mBucket;
        private List<StorageObject> mFiles = new ArrayList<StorageObject>();

        HeadJob(String pBucket) {
            mBucket = pBucket;
        }

        /**
         * Issues one HEAD per object in order and merges the returned metadata into the listed
         * instance; objects that vanished (null result) are left untouched.
         */
        protected void runImpl() throws Throwable {
            for (StorageObject so : mFiles) {
                StorageObject s = getObjectProperties(mBucket, so.getName());
                if (s != null) {
                    so.addAllMetadata(s.getMetadataMap());
                    so.setMetadataComplete(true);
                }
            }
        }

        /**
         * Called only while doGetObjectsProperties fills the jobs, before they are submitted.
         */
        void addFileToHead(StorageObject pFile) {
            mFiles.add(pFile);
        }

        @Override
        public Void getResult() {
            // The job yields no value; its effect is the metadata written into the listed objects.
            return null;
        }
    }

    protected void doGetObjectsProperties(String pBucket, boolean pMetadata, StorageObject[] pFiles) throws IOException, ServiceException {
        // Null or empty input returns without touching the executor.
        if (pFiles == null || pFiles.length == 0) {
            return;
        }

        JobExecutor exec = getOrCreateBrowseExecutor();
        // Uses two threads fewer than the browse maximum, unless that leaves fewer than two, in
        // which case the full maximum is used: a maximum of 10 gives 8 jobs, a maximum of 3 gives
        // 3.
        int maxThreads = getServiceConfig().getBrowseMaxThreads() - 2;
        if (maxThreads < 2) {
            maxThreads = getServiceConfig().getBrowseMaxThreads();
        }

        HeadJob[] heads = new HeadJob[maxThreads];
        int count = 0;
        for (StorageObject so : pFiles) {
            // Without pMetadata, only objects in the Glacier storage class are fetched; with it,
            // every object is.
            if (!pMetadata && !GlacierUtils.hasGlacierStorageClass(so)) {
                continue;
            }
            // Objects are dealt round-robin: with 8 jobs, the 1st, 9th and 17th selected objects
            // share job 0.
            int jobIndex = count % maxThreads;
            HeadJob head = heads[jobIndex];
            if (head == null) {
                heads[jobIndex] = new HeadJob(pBucket);
                head = heads[jobIndex];
            }
            ++count;
            head.addFileToHead(so);
        }

        // remove extra size of array.
        if (count < maxThreads) {
            HeadJob[] tmp = new HeadJob[count];
            System.arraycopy(heads, 0, tmp, 0, count);
            heads = tmp;
        }

        if (heads.length > 0) {
            for (HeadJob job : heads) {
                if (job != null) {
                    exec.submit(job);
                }
            }

            // Blocks until every job ends. IOException and ServiceException are rethrown as they
            // are; any other error is wrapped in an IOException with its cause.
            WaitForAll wfa = new WaitForAll(heads);
            wfa.run();
            if (wfa.getError() != null) {
                if (wfa.getError() instanceof IOException) {
                    throw (IOException) wfa.getError();
                }
                if (wfa.getError() instanceof ServiceException) {
                    throw (ServiceException) wfa.getError();
                }
                IOException io = new IOException("Failed getting files properties: " + wfa.getError());
                io.initCause(wfa.getError());
                throw io;
            }
        }
    }

    protected StorageObject[] doGetObjectsProperties(String pBucketName, String[] pPrefixes) throws IOException, ServiceException {
        // Null or empty prefixes give an empty array without any request.
        if (pPrefixes == null || pPrefixes.length == 0) {
            return new StorageObject[0];
        }
        StorageObject[] result = new StorageObject[pPrefixes.length];
        for (int i = 0; i < result.length; i++) {
            // Builds a placeholder object per common prefix, then HEADs each one, since pMetadata
            // is forced to true.
            result[i] = createStorageObject(pPrefixes[i]);
            result[i].setBucketName(pBucketName);
        }
        doGetObjectsProperties(pBucketName, true, result);
        return result;
    }

    public StorageBrowseResult listBucketContent(String pBucketName, String pPrefix, boolean pPrefixForDirectory, boolean pMetadata, boolean pPartial, String pMarker, int pMaxKeys, boolean pCompleteListing) throws IOException, ServiceException {
        if (sLog.isInfoEnabled()) {
            sLog.info("Listing <" + format(pBucketName, pPrefix) + ">, show-partial: " + pPartial);
        }
        checkConnected();
        String partialExt = getPartialExt();
        // Partial names are tested only when a non-empty extension is configured and the prefix is
        // not null.
        if (pPartial && partialExt.length() > 0 && pPrefix != null && pPrefix.endsWith(partialExt)) {
        }
        // A positive configured chunk size caps the page size: with 1000 configured, a request for
        // 5000 keys asks for 1000.
        if (getServiceConfig().getListChunkSize() > 0 && pMaxKeys > getServiceConfig().getListChunkSize()) {
            pMaxKeys = getServiceConfig().getListChunkSize();
        }

        // The delimiter is "/" only for directory listings, which makes sub-folders arrive as
        // common prefixes.
        StorageObjectsChunk result = mStorageService.listObjectsChunked(pBucketName, pPrefix, pPrefixForDirectory ? "/" : null, pMaxKeys, pMarker, pCompleteListing);
        StorageObject[] s3Objs = result.getObjects();

        // s3Fox support - hide the xxx_$folder$ file and replaces it as xxx/
        boolean s3FoxSupport = mStorageConfig.hasS3FoxFolderSupport();
        // Every marker in the page is rewritten to its "name/" form before anything else looks at
        // the keys.
        if (s3FoxSupport) {
            for (StorageObject s3Obj : s3Objs) {
                ensureDirectoryFromS3Fox(s3Obj);
            }
        }

        if (sLog.isTraceEnabled()) {
            sLog.trace("Initial list for <" + format(pBucketName, pPrefix) + ">" + ", common-prefixes: " + result.getCommonPrefixes().length + ", objects: " + s3Objs.length);
        }

        // also list placeholder files for this folder.
        if (s3FoxSupport && pPrefix != null && pPrefix.length() > 0) {
            // The prefix's own marker drops one trailing slash: "photos/" and "photos" both become
            // "photos_$folder$".
            int k = pPrefix.endsWith("/") ? 1 : 0;
            String s3Fox = pPrefix.substring(0, pPrefix.length() - k) + S3_FOX_FOLDER_SUFFIX;
            // Lists with the marker as prefix and a limit of one, so a page holds at most that one
            // entry.
            StorageObjectsChunk r2 = mStorageService.listObjectsChunked(pBucketName, s3Fox, null, 1, null, false);
            // Requires an exact key match, since a prefix listing could also return a longer key
            // such as "photos_$folder$x".
            if (r2.getObjects().length != 0 && r2.getObjects()[0].getKey().equals(s3Fox)) {
                ensureDirectoryFromS3Fox(r2.getObjects()[0]);
                // The converted marker goes first in a new chunk, because the chunk's array has a
                // fixed size; prefix, delimiter, common prefixes and prior last key are carried
                // over so paging continues unchanged.
                StorageObject[] objs = new StorageObject[result.getObjects().length + 1];
                System.arraycopy(result.getObjects(), 0, objs, 1, result.getObjects().length);
                objs[0] = r2.getObjects()[0];
                StorageObjectsChunk tmp = new StorageObjectsChunk(result.getPrefix(), result.getDelimiter(), objs, result.getCommonPrefixes(), result.getPriorLastKey());
                result = tmp;
            }

        }

        // list more metadata if needed.
        doGetObjectsProperties(pBucketName, pMetadata, result.getObjects());

        boolean listPartial = pPartial && mStorageConfig.isBrowsePartialIncluded();

        // get prefixes info:
        if (pMetadata && result.getCommonPrefixes().length > 0) {
            // Each common prefix becomes a placeholder object with HEAD metadata, appended after
            // the files; the common-prefix strings stay in the chunk as well.
            StorageObject[] dirs = doGetObjectsProperties(pBucketName, result.getCommonPrefixes());
            int objlen = result.getObjects().length;
            StorageObject[] objs = new StorageObject[objlen + dirs.length];
            System.arraycopy(result.getObjects(), 0, objs, 0, objlen);
            System.arraycopy(dirs, 0, objs, objlen, dirs.length);
            StorageObjectsChunk tmp = new StorageObjectsChunk(result.getPrefix(), result.getDelimiter(), objs, result.getCommonPrefixes(), result.getPriorLastKey());
            result = tmp;
        }

        if (sLog.isDebugEnabled()) {
            sLog.debug("For listing [" + format(pBucketName, pPrefix) + "] returning, common-prefixes: " + result.getCommonPrefixes().length + ", objects: " + result.getObjects().length);
        }

        // Wraps whatever chunk was built last, so callers see the marker entry and the prefix
        // objects too.
        return new StorageBrowseResult(result);
    }

    public void deleteObject(URI pURI, boolean pAbortUploads) throws IOException, ServiceException {
        // Fails through getBucketAndKey when the URI holds no bucket or key.
        BucketAndKey nfo = getBucketAndKey(pURI);
        deleteObject(nfo.getBucket(), nfo.getKey(), pAbortUploads);
    }

    /**
     * Delete an object.
     */
    public void deleteObject(String pBucketName, String pKey) throws IOException, ServiceException {
        // Aborting uploads is on by default.
        deleteObject(pBucketName, pKey, true /*abort-uploads*/);
    }

    /**
     * Delete an object; for a directory key, also delete its s3Fox folder
     * marker when s3Fox support is enabled.
     */
    public void deleteObject(String pBucketName, String pKey, boolean pAbortUploads) throws IOException, ServiceException {
        if (sLog.isInfoEnabled()) {
            sLog.info("Deleting object: <" + format(pBucketName, pKey) + ">, abort-uploads: " + pAbortUploads);
        }
        checkConnected();
        ServiceException notFound = null;
        // A 404 on the main key is remembered instead of thrown, so the marker for a directory key
        // is still removed.
        try {
            mStorageService.deleteObject(pBucketName, pKey);
        } catch (ServiceException e) {
            if (e.getResponseCode() == 404) {
                notFound = e;
            } else {
                throw e;
            }
        }
        // Only directory keys have a marker: "docs/" maps to "docs_$folder$".
        if (mStorageConfig.hasS3FoxFolderSupport()) {
            if (isDirectory(pKey)) {
                try {
                    // try to delete the s3fox marker for a directory "xxx/" --> "xxx_$folder$"
                    mStorageService.deleteObject(pBucketName, pKey.substring(0, pKey.length() - 1) + S3_FOX_FOLDER_SUFFIX);
                } catch (ServiceException e) {
                    // A missing marker is ignored. On any other failure the earlier 404 is
                    // rethrown when there was one, otherwise this error; when both keys are
                    // missing the call returns quietly.
                    if (e.getResponseCode() != 404) {
                        if (sLog.isDebugEnabled()) {
                            sLog.debug("Exception deleting <" + format(pBucketName, pKey) + "> as a s3Fox folder", e);
                        }
                        throw notFound != null ? notFound : e;
                    }
                }
            }
        }
        if (pAbortUploads && pKey.endsWith(getPartialExt())) {
        }
    }

    public void deleteObjects(String pBucketName, List<String> pKeys) throws ServiceException, IOException {
        // A null list is rejected; an empty one goes through the partition and job path with
        // nothing to send.
        if (pKeys == null) {
            throw new IllegalArgumentException("Null keys not allowed.");
        }
        if (sLog.isDebugEnabled()) {
            sLog.debug("Deleting [" + pKeys.size() + "] objects in [" + pBucketName + "]");
        }
        // Per-key errors are logged at trace only, while job-level failures still throw out of
        // runBulkJobs.
        ArrayList<MultipleDeleteResult.ErrorResult> errorResults = deleteObjects(pBucketName, pKeys, true);
        if (sLog.isTraceEnabled()) {
            sLog.trace("deleteObject [" + pBucketName + "] with [" + pKeys.size() + "], had [" + errorResults.size() + "] errors.");
            for (MultipleDeleteResult.ErrorResult errorResult: errorResults) {
                sLog.trace("  " + errorResult.getKey() + ": " + errorResult.getErrorCode());
            }
        }
    }

    private ArrayList<MultipleDeleteResult.ErrorResult> deleteObjects(String pBucketName,
                                                                      List<String> pKeys,
                                                                      boolean pRetryDeleteFailedKeys) throws IOException, ServiceException {

        // BulkDeletePartitions receives the keys, 1000 as the partition size and this session; it
        // yields key arrays for bulk delete jobs and a separate list of keys for multipart abort
        // jobs.
        BulkDeletePartitions bulkDeletePartitions = new BulkDeletePartitions(pKeys, 1000, this);
        List<BaseTransferJob<MultipleDeleteResult>> bulkJobs = createBulkDeleteJobs(pBucketName, bulkDeletePartitions.getKeysToDelete());
        bulkJobs.addAll(createMultipartAbortJobs(pBucketName, bulkDeletePartitions.getKeysToAbort()));
        // Both kinds of job run together and their per-key errors are merged into one list.
        ArrayList<MultipleDeleteResult.ErrorResult> errorResults = runBulkJobs(bulkJobs);

        if (pRetryDeleteFailedKeys) {
            // Strips the retryable errors out of errorResults and resends those keys with the flag
            // false, so the nested calls never retry themselves; errors from the resends are
            // appended to the result.
            List<String> retryableKeys = getRetryableBulkDeleteKeys(errorResults);
            for(int retryCount = 1; retryableKeys.size() > 0 && retryCount < getJobsMaxRetryCount(); retryCount++) {
                errorResults.addAll(deleteObjects(pBucketName, retryableKeys, false));
            }
        }

        return errorResults;
    }

    /**
     * Builds one job per key partition; runBulkJobs expects each job's result to carry a
     * MultipleDeleteResult.
     */
    protected abstract List<BaseTransferJob<MultipleDeleteResult>> createBulkDeleteJobs(String pBucketName, List<String[]> pKeyPartitions);

    protected abstract List<BaseTransferJob<MultipleDeleteResult>> createMultipartAbortJobs(String pBucketName, List<String> pKeys);

    /**
     * Only AccessDenied, compared ignoring case, is treated as permanent; every other error code
     * is retried.
     */
    private boolean isRetryableBulkDeleteError(MultipleDeleteResult.ErrorResult pErrorResult) {
        String errorCode = pErrorResult.getErrorCode();
        if ("AccessDenied".equalsIgnoreCase(errorCode)) {
            return false;
        }
        return true;
    }

    /**
     * Processes the input list, extracts and returns the error keys representing
     * a transient error eg InternalError. Also removes the list of retryable
     * deletes from the error results list.
     */
    protected List<String> getRetryableBulkDeleteKeys(List<MultipleDeleteResult.ErrorResult> pErrorResults) {
        // Mutates its argument: afterwards the list holds only the permanent errors. For [k1
        // InternalError, k2 AccessDenied] it returns [k1] and leaves [k2 AccessDenied] in the
        // list.
        List<MultipleDeleteResult.ErrorResult> failedResults = new ArrayList<MultipleDeleteResult.ErrorResult>();
        List<String> retryableKeys = new ArrayList<String>();
        for (MultipleDeleteResult.ErrorResult errorResult: pErrorResults) {
            if (isRetryableBulkDeleteError(errorResult)) {
                retryableKeys.add(errorResult.getKey());
            } else {
                failedResults.add(errorResult);
            }
        }
        pErrorResults.clear();
        pErrorResults.addAll(failedResults);
        return retryableKeys;
    }

    protected ArrayList<MultipleDeleteResult.ErrorResult> runBulkJobs(List<BaseTransferJob<MultipleDeleteResult>> pJobs) throws IOException, ServiceException {
        ArrayList<MultipleDeleteResult.ErrorResult> errorResults = new ArrayList<MultipleDeleteResult.ErrorResult>();
        // An empty job list returns an empty error list without touching the executor.
        if (pJobs.size() > 0) {
            for (BaseJob<MultipleDeleteResult> job: pJobs) {
                getOrCreateBrowseExecutor().submit(job);
            }
            // Waits for every submitted job; failures are rethrown with the same rules as
            // doGetObjectsProperties.
            WaitForAll waitForAll = new WaitForAll(pJobs.toArray(new BaseJob[0]));
            waitForAll.run();
            if (waitForAll.getError() != null) {
                if (waitForAll.getError() instanceof IOException) {
                    throw (IOException) waitForAll.getError();
                }
                if (waitForAll.getError() instanceof ServiceException) {
                    throw (ServiceException) waitForAll.getError();
                }
                IOException io = new IOException("Failed to execute bulk delete request: " + waitForAll.getError());
                io.initCause(waitForAll.getError());
                throw io;
            }

            // Runs only when no job failed, so every job is expected to have a result with its
            // error list.
            for (BaseJob<MultipleDeleteResult> job: pJobs) {
               errorResults.addAll(job.getResult().getErrorResults());
            }
        }
        return errorResults;
    }

    /**
     * Copy an object from pSrcBucket/pSrcKey to pDestBucket/pDestKey, source
     * remains.
     */
    public void copy(String pSrcBucket, String pSrcKey, String pDestBucket, String pDestKey) throws IOException, ServiceException {
        if (sLog.isInfoEnabled()) {
            sLog.info("Copying file: " + format(pSrcBucket, pSrcKey) + ", to: " + format(pDestBucket, pDestKey));
        }
        // The source is kept; the metadata rules are in copyImpl.
        copyImpl(pSrcBucket, pSrcKey, pDestBucket, pDestKey);
        if (sLog.isDebugEnabled()) {
            sLog.debug("Copied to: " + format(pDestBucket, pDestKey));
        }
    }

    /**
     * Move an object from pSrcBucket/pSrcKey to pDestBucket/pDestKey, source is deleted.
     */
    public void move(String pSrcBucket, String pSrcKey, String pDestBucket, String pDestKey) throws IOException, ServiceException {
        if (sLog.isInfoEnabled()) {
            sLog.info("Moving file: " + format(pSrcBucket, pSrcKey) + ", to: " + format(pDestBucket, pDestKey));
        }
        // The copy must succeed before the source is touched, so a failed copy leaves the source
        // in place.
        copyImpl(pSrcBucket, pSrcKey, pDestBucket, pDestKey);

        // then delete the source:
        try {
            // A failed delete is only logged, so the move can finish with both source and
            // destination present.
            deleteObject(pSrcBucket, pSrcKey);
        } catch (Exception e) {
            sLog.error("Error while deleting: " + format(pSrcBucket, pSrcKey), e);
        }
        if (sLog.isDebugEnabled()) {
            sLog.debug("Moved to: " + format(pDestBucket, pDestKey));
        }
    }

    protected void copyImpl(String pSrcBucket, String pSrcKey, String pDestBucket, String pDestKey) throws IOException, ServiceException {
        checkConnected();
        S3Object destObject = new S3Object(pDestKey);
        // Reading the source details first makes a missing source fail before the copy request.
        StorageObject src = mStorageService.getObjectDetails(pSrcBucket, pSrcKey);
        boolean replaceMeta = false;
        // Within one bucket, the source's modifiable metadata is put on the destination object and
        // sent with replace-metadata set; across buckets the destination object carries no added
        // metadata and replace-metadata stays false.
        if (pSrcBucket.equals(pDestBucket)) { // in the same bucket: metadata should be copied.
            destObject.addAllMetadata(src.getModifiableMetadata());
            replaceMeta = true;
        }
        if (sLog.isDebugEnabled()) {
            String log = "copy from: " + format(pSrcBucket, pSrcKey) + ", to: " + format(pDestBucket, pDestKey);
            sLog.debug("Initiating " + log + ", object length: " + ByteSizeSpec.format(src.getContentLength()));
        }
        mStorageService.copyObject(pSrcBucket, pSrcKey, pDestBucket, destObject, replaceMeta /*replace-metadata*/);
    }

    /**
     * Synchronized and static, so concurrent threads in any session get distinct, increasing ids.
     */
    private static synchronized int nextPerfId() {
        return sPerfInitId++;
    }

    String createPerformanceLogs(String pPrefix) {
        // For example, the seventh id on a thread named "worker-1" with the put prefix gives
        // "perf-put-worker-1-7".
        return pPrefix + "-" + Thread.currentThread().getName() + "-" + nextPerfId();
    }

    /**
     * Returns true if a dns bucket is used.
     */
    boolean inputUriUseDnsBucket() {
        return mStorageConfig.isInputUriUseDnsBucket();
    }

    /**
     * Returns the end point for the service (ie. s3.amazon.com or compatible).
     */
    protected abstract String getServiceEndPoint();

    /**
     * Extracts bucket name and key from input uri.
     * Supports multiple formats:
     *
     * - /bucketName/subdir/subdir/file.ext
     * - s3://bucketName/subdir/subdir/file.ext
     * - bucketName.s3.amazonaws.com/subdir/subdir/file.ext (dnsBucket pattern)
     *
     * @param pUri can use default format or DNS format.
     * @return the bucket name and the key.
     */
    public BucketAndKey getBucketAndKey(URI pUri) {
        // Rejects URIs without a bucket or with an empty key.
        return getBucketAndKey(pUri, false, false);
    }

    public BucketAndKey getBucketAndKey(URI pUri, boolean pAllowNoBucket, boolean pAllowEmptyKey) {
        BucketAndKey result = null;
        try {
            // DNS-style parsing is tried only when the config enables it; otherwise path-style
            // parsing is used directly.
            result = _getBucketAndKey(pUri, inputUriUseDnsBucket(), pAllowNoBucket, pAllowEmptyKey);
        } catch (NoBucketNameInHostException e) {
            BucketAndKey bn = _getBucketAndKey(pUri, false, pAllowNoBucket, pAllowEmptyKey);
            // A path-style fallback is accepted only when its bucket is a valid DNS label;
            // otherwise the original NoBucketNameInHostException is rethrown.
            if (!DnsUtils.isNameValidDNSLabel(bn.getBucket())) {
                throw e;
            }
            String bucket = bn.getBucket();
            String key = bn.getKey();
            result = new BucketAndKey(bucket, key);
        }
        // Every result passes through warnKeyLength with the 1024-byte limit.
        return Browsable.Helper.warnKeyLength(result, KEY_MAX_BYTE_LENGTH);
    }

    private BucketAndKey _getBucketAndKey(URI pUri, boolean pUseDnsBucket, boolean pAllowNoBucket, boolean pAllowEmptyKey) {
        if (pUseDnsBucket) {            // test bucket.s3.amazonaws.com/file1.dat
            String host = pUri.getHost();
            String s3 = getServiceEndPoint();
            // With host "test.s3.amazonaws.com" and end point "s3.amazonaws.com", indexOf gives 5
            // and pos is 4, so the bucket is "test" and "/file1.dat" yields the key "file1.dat". A
            // missing end point gives -2 and one at the start of the host gives -1; both throw.
            int pos = host.indexOf(s3) - 1;
            if (pos < 0) {
                throw new NoBucketNameInHostException("Malformed S3 URI -  host: " + pUri.getHost() + ", path: " + pUri.getPath() + " expecting bucket name in host.");
            }
            return new BucketAndKey(host.substring(0, pos), // test
                    pUri.getPath().length() > 0 ? pUri.getPath().substring(1) : ""); // file1.dat
        } else {
            return Browsable.Helper.getBucketAndKey(pUri, pAllowNoBucket, pAllowEmptyKey);
        }
    }

    public int getJobsMaxRetryCount() {
        // The same limit bounds getObjectProperties attempts and bulk delete resends.
        return mStorageConfig.getJobMaxRetryCount();
    }

    private AccessControlList getAccessControlList(Acl pAcl) {
        // Null means the canned private ACL; any other Acl must be an S3Acl, or the cast throws
        // ClassCastException.
        return pAcl != null ? ((S3Acl) pAcl).getAccessControlList() : AccessControlList.REST_CANNED_PRIVATE;
    }

    /**
     * Upload file to bucket.
     * If the bucket does not exist, it is created for the location of this
     * instance.
     *
     * @param pSourceFile  file to upload.
     * @param pDestination destination on bucket: could be file name only, or file
     *                     name including path, or null (then
     *                     just use the source file name.
     * @param pAcl         null for private defaults.
     */
    public StorageObject uploadFile(String pBucketName, String pSourceFile, String pDestination, Acl pAcl) throws IOException, ServiceException {
        File f = new File(pSourceFile);
        // Missing or unreadable files fail with an IOException before any request is made.
        if (!f.exists()) {
            throw new FileNotFoundException("File: " + f.getAbsolutePath() + " does not exist.");
        }
        if (!f.canRead()) {
            throw new IOException("File: " + f.getAbsolutePath() + " cannot be read.");
        }

        long size = f.length();

        // A null or empty destination uploads under the file's own name at the bucket root.
        if (pDestination == null || pDestination.length() == 0) {
            pDestination = f.getName();
        }
        // A repeatable stream: under signature V4 the payload is hashed before it is sent.
        InputStream fis = new RepeatableFileInputStream(f);
        // The stream is closed here as well as in upload, and errors from this close are ignored.
        try {
            return upload(pBucketName, pDestination, fis, size, pAcl, null);
        } finally {
            try {
                fis.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Create a storage object for the given key.
     */
    protected abstract StorageObject createStorageObject(String pKey);

    /**
     * Sets the ACL first, then the configured transfer metadata entry, then the caller's metadata;
     * the content type is derived from the key only when none was set. S3Options then applies
     * config options, and an invalid option becomes a ServiceException.
     */
    protected StorageObject createUploadObject(String pBucketName, String pKey, Map<String, ?> pMetadata, Acl pAcl) throws ServiceException {
        StorageObject result = createStorageObject(pKey);
        result.setBucketName(pBucketName);
        result.setAcl(getAccessControlList(pAcl));
        if (getServiceConfig().isSolrafenTransferMetaPresent()) {
            result.addMetadata(getServiceConfig().getSolrafenTransferMetaKey(), getServiceConfig().getSolrafenTransferMetaValue());
        }
        if (pMetadata != null) {
            result.addAllMetadata((Map<String, Object>) pMetadata);
        }
        if (result.getContentType() == null) {
            result.setContentType(MimeTypes.getInstance().getMimetype(pKey));
        }

        try {
            S3Options opts = new S3Options();
            opts.configureOptions(getServiceConfig(), result);
        } catch (QueryOptions.InvalidQueryOptions e) {
            throw new ServiceException(e);
        }
        return result;
    }

    protected StorageObject createUploadObject(URI pURI, Map<String, ?> pMetadata, Acl pAcl) throws ServiceException {
        // Fails through getBucketAndKey when the URI holds no bucket or key.
        BucketAndKey bucketKey = getBucketAndKey(pURI);
        return createUploadObject(bucketKey.getBucket(), bucketKey.getKey(), pMetadata, pAcl);
    }

    /**
     * Upload the source InputStream to the destination URI.
     * The input stream is closed upon upload.
     */
    public StorageObject upload(InputStream pInputStream, URI pDestURI, long pSize, Acl pAcl, Map<String, Object> pMetaData) throws IOException, ServiceException {
        if (pDestURI == null) {
            throw new IllegalArgumentException("Null destination URI not allowed.");
        }
        StorageObject s3 = createUploadObject(pDestURI, pMetaData, pAcl);
        // A negative size leaves the content length unset; upload later records the number of
        // bytes actually sent.
        if (pSize >= 0) {
            s3.setContentLength(pSize);
        }
        return upload(s3, pInputStream);
    }

    /**
     * Upload to bucket the object from the input stream, the destination will
     * be under pBucketName/pDestination.
     *
     * @param pDestination can have a file name only (in that case it is uploaded
     *                     directly into the bucket, or a file name including path
     *                     (ie: /repositories/<rep_id>/myFile.ext.
     */
    @Override
    public StorageObject upload(String pBucketName, String pDestination, InputStream pInputStream, long pSize, Acl pAcl, Map<String, Object> pMetaData) throws IOException, ServiceException {
        StorageObject s3Obj = createUploadObject(pBucketName, pDestination, pMetaData, pAcl);
        // Same size rule as the URI form: a negative size means unknown.
        if (pSize >= 0) {
            s3Obj.setContentLength(pSize);
        }
        return upload(s3Obj, pInputStream);
    }

    public StorageObject upload(StorageObject pS3Obj, InputStream pInputStream) throws IOException, ServiceException {
        if (pS3Obj == null) {
            throw new IllegalArgumentException("Null Object not allowed.");
        }
        checkConnected();

        // May create the bucket in the service region, and runs the region access check before any
        // data is sent.
        ensureBucket(pS3Obj.getBucketName());

        if (sLog.isInfoEnabled()) {
            sLog.info("Starting upload with size [" + pS3Obj.getContentLength() + "], to [" + format(pS3Obj.getBucketName(), pS3Obj.getKey()) + "]");
        }

        if (pInputStream == null) {
            // A null stream uploads an empty object.
            pInputStream = new ByteArrayInputStream(new byte[0]);
        }

        checkConnected();
        // Attaches a progress-monitored stream to the object, which putObject then sends.
        ProgressMonitoredIS is = prepareDataInputStream(pS3Obj, pInputStream);
        try {
            Chrono chrono = new Chrono();

            StorageObject result = mStorageService.putObject(pS3Obj.getBucketName(), pS3Obj);

            long duration = chrono.elapsedMillis();

            // Unknown length is replaced by the byte count seen by the monitored stream, so the
            // log and httpRequestFinished get the real size.
            if (pS3Obj.getContentLength() < 0) {
                pS3Obj.setContentLength(is.getBytesTransferred());
            }

            if (sLog.isInfoEnabled()) {
                sLog.info("Sent: " + pS3Obj.getContentLength() + " bytes to: " + pS3Obj.getKey() + ", in: " + duration + " (millis)" + ", eTag: " + pS3Obj.getETag());
            }

            return result;
        } finally {
            // Detaches the stream from the object, and the caller's stream is closed even when the
            // upload fails.
            pS3Obj.setDataInputStream(null);
            try {
                pInputStream.close();
            } catch (Exception e) {
            }
            try {
                pS3Obj.getDataInputStream().close();
            } catch (Exception e) {
            }
            // Reports the object's content length even after a failure; it stays negative if the
            // length was never known.
            httpRequestFinished(pS3Obj.getContentLength());
        }

    }

    protected ProgressMonitoredIS prepareDataInputStream(StorageObject pS3Obj, InputStream pInputStream) {
        // A stream that is already monitored is reused; otherwise it is wrapped with a watcher
        // sized to the content length and named with the put prefix.
        ProgressMonitoredIS is = (pInputStream instanceof ProgressMonitoredIS) ? (ProgressMonitoredIS) pInputStream : new ProgressMonitoredIS(pInputStream, new ISProgressWatcher(pS3Obj.getContentLength(), createPerformanceLogs(c_PERF_PUT_LOG_PREFIX)));

        pS3Obj.setDataInputStream(is);
        // The cast means prepareStreamMonitoring must hand back a ProgressMonitoredIS, or a
        // ClassCastException follows.
        return (ProgressMonitoredIS) prepareStreamMonitoring(is, pS3Obj.getContentLength());
    }

    public abstract boolean hasMultipartUploadSupport();

    /**
     * Download to destination, default storage will be used to overwrite the
     * file if it exists.
     */
    public StorageObject downloadFile(String pBucketName, String pFileName, String pDestination) throws IOException, ServiceException {
        // Without a destination, the file's base name is used as a path relative to the working
        // directory.
        if (pDestination == null || pDestination.length() == 0) {
            pDestination = new File(pFileName).getName();
        }

        // Downloads the whole object; download closes the output stream once the read is complete.
        return download(pBucketName, pFileName, null, null, new FileOutputStream(pDestination));
    }

    @Override
    public StorageObject download(URI pURI, Long pSrcOffset, Long pLength, OutputStream pOutputStream) throws IOException, ServiceException {
        BucketAndKey bucketKey = getBucketAndKey(pURI);
        // Null offset and length request the whole object.
        return download(bucketKey.getBucket(), bucketKey.getKey(), (ISProgressWatcher) null, pSrcOffset, pLength, pOutputStream);
    }

    @Override
    public StorageObject download(String pBucketName, String pSource, Long pSrcOffset, Long pLength, OutputStream pOutputStream) throws IOException, ServiceException {
        return download(pBucketName, pSource, (ISProgressWatcher) null, pSrcOffset, pLength, pOutputStream);
    }

    protected abstract long getSizeFromContentRange(StorageObject pObject);

    protected boolean isReadComplete(StorageObject pObject, Long pSrcOffset, Long pLength, long pBytesRead) {
        // A null object counts as complete.
        if (pObject == null) {
            return true;
        }

        if (pSrcOffset == null) {
            pSrcOffset = 0l;
        }
        try {
            // The total object size is taken from the content range of the response; a negative
            // value means it could not be found.
            long size = getSizeFromContentRange(pObject);

            if (sLog.isDebugEnabled()) {
                sLog.debug("Found size [" + size + "] for object [" + pObject + "]");
            }

            // not found? Don't know -> always complete.
            if (size < 0) {
                return true;
            }
            if (size < 0) {
                return false;
            }
            // returned size must be equal to the expected size from the offset.
            if (pSrcOffset + pBytesRead != size) {
                if (sLog.isInfoEnabled()) {
                    sLog.info("Total size from headers [" + size + "], for offset [" + pSrcOffset + "] and requested length [" + pLength + "] and bytes read [" + pBytesRead + "]");
                }
                return false;
            }

            return true;
        } catch (Throwable t) {
            sLog.warn("Error parsing object size for [" + pObject + "]: " + t);
            return false;
        }
    }

    /**
     * Download to destination, default storage will be used to overwrite the
     * file if it exists.
     * Returns the downloaded object.
     */
    protected StorageObject download(String pBucketName, String pSource, ISProgressWatcher pWatcher, Long pSrcOffset, Long pLength, OutputStream pOutputStream) throws IOException, ServiceException {
        // The access check is cached by the verifier, so repeated downloads from one bucket do not
        // each ask for the region.
        checkConnected();

        // optimize: check if bucket is accessible.
        checkBucketAccess(pBucketName);

        StorageObject result = null;
        try {
            long bytesWritten = 0;
            Chrono chrono = new Chrono();
            boolean fullyRead = false;
            try {
                Long offset = pSrcOffset;
                Long length = pLength;
                ProgressMonitoredIS is = null;
                // Each pass opens a ranged stream and copies it fully. The first response becomes
                // the result, and later chunks add their content length to it.
                while (!fullyRead) {
                    long oldWritten = bytesWritten;
                    try {
                        if (sLog.isDebugEnabled()) {
                            sLog.debug("download - bucket: " + pBucketName + ", source: " + pSource + ", src-off: " + offset + ", length: " + length + ", os: " + pOutputStream.hashCode() + ", written: " + bytesWritten);
                        }
                        is = getS3ObjectInputStream(pBucketName, pSource, pWatcher, offset, length);
                        if (result == null) {
                            result = is.getS3Object();
                        } else {
                            result.setContentLength(result.getContentLength() + is.getS3Object().getContentLength());
                        }
                        // Data is copied in 128 KiB steps straight into the caller's stream.
                        final byte[] tmp = new byte[128 * 1024];
                        int count = 0;
                        while ((count = is.read(tmp)) >= 0) {
                            bytesWritten += count;
                            pOutputStream.write(tmp, 0, count);
                        }
                    } catch (ServiceException se) {
                        // A 416 InvalidRange is tolerated only for a ranged request whose start
                        // equals the object size given in the error XML: offset 0 with 1000 bytes
                        // already written and ActualObjectSize 1000 is accepted; any mismatch or
                        // unreadable XML rethrows the original exception.
                        if (pLength == null || se.getResponseCode() != 416 || !"InvalidRange".equals(se.getErrorCode())) {
                            throw se;
                        }
                        try {
                            XMLBuilder xml = se.getXmlMessageAsBuilder();
                            String objSize = xml.xpathFind("//Error/ActualObjectSize").getElement().getTextContent();
                            long actualLength = Long.parseLong(objSize);
                            long myLen = pSrcOffset == null ? 0l : pSrcOffset;
                            myLen += bytesWritten;
                            if (myLen != actualLength) {
                                throw se;
                            }
                        } catch (Exception sax) {
                            throw se;
                        }
                    } finally {
                        // Both the wrapper and the object's own stream are closed after every
                        // pass, whatever the outcome.
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Exception e) {
                            }
                            try {
                                is.getS3Object().closeDataInputStream();
                            } catch (Exception e) {
                            }
                        }
                        if (sLog.isDebugEnabled()) {
                            sLog.debug("download: closed input stream for bucket: " + pBucketName + ", source: " + pSource + ", src-off: " + pSrcOffset + ", os: " + pOutputStream.hashCode() + ", written: " + bytesWritten);
                        }
                    }
                    // if length is null: assume fully checked. If length is not null, test: are we there?
                    fullyRead = pLength == null || bytesWritten == pLength || is == null || isReadComplete(is.getS3Object(), pSrcOffset, pLength, bytesWritten) || oldWritten == bytesWritten;
                    // The loop stops when no length was given, the length is reached, the content
                    // range says the object is done, or a pass wrote nothing; the last case
                    // prevents endless empty retries.
                    if (!fullyRead) {
                        offset = pSrcOffset;
                        if (offset == null) {
                            offset = 0l;
                        }
                        sLog.warn("Uncomplete chunk read: bucket: " + pBucketName + ", source: " + pSource + ", src-off: " + offset + ", written: " + bytesWritten);
                        try {
                            httpRequestFinished(bytesWritten);
                        } catch (Throwable e) {
                        }
                        // The next range resumes after what has been written: offset 0, length
                        // 1000 and 600 bytes written ask next for offset 600 and length 400.
                        offset += bytesWritten;
                        length = pLength - bytesWritten;
                    }
                }
            } finally {
                // The output stream is closed only after a complete read; on an exception it stays
                // open for the caller.
                if (fullyRead && pOutputStream != null) {
                    try {
                        pOutputStream.close();
                    } catch (Exception e) {
                    }
                }
            }
            long size = (result == null ? 0 : result.getContentLength());
            if (sLog.isDebugEnabled()) {
                sLog.debug("Got [" + pSource + "] with [" + size + "] bytes in [" + chrono.elapsedMillis() + "] millis.");
            }
            return result;
        } finally {
            // Reports the accumulated content length even on failure, or null when no response
            // arrived.
            httpRequestFinished(result == null ? null : result.getContentLength());
        }
    }

    protected ProgressMonitoredIS getS3ObjectInputStream(String pBucketName, String pSource, ISProgressWatcher pWatcher, Long pSrcOffset, Long pLength) throws ServiceException {
        if (pBucketName == null) {
            throw new IllegalArgumentException("Null bucket name not allowed.");
        }
        if (pSource == null) {
            throw new IllegalArgumentException("Null source not allowed.");
        }
        if (pSrcOffset != null && pSrcOffset < 0) {
            throw new IllegalArgumentException("Negative offset not allowed.");
        }
        if (pLength != null && pLength < 0) {
            throw new IllegalArgumentException("Negative length not allowed.");
        }

        // Offset 0 with no length is treated as no range at all.
        if (pSrcOffset != null && pSrcOffset == 0 && pLength == null) {
            pSrcOffset = null;
        }
        StorageObject s3Obj = null;
        // A zero-length request sends only a details request, so a missing object still fails, and
        // returns an empty stream instead of downloading.
        if (pLength != null && pLength == 0) {
            s3Obj = createStorageObject(pSource);
            s3Obj.setBucketName(pBucketName);
            s3Obj.setContentLength(0);
            mStorageService.getObjectDetails(pBucketName, pSource);
            s3Obj.setDataInputStream(new ByteArrayInputStream(new byte[0]));
        } else {
            // The range end is inclusive: offset 100 with length 50 ends at 149, and length 50
            // with no offset ends at 49.
            Long rangeEnd = pLength == null ? null : pSrcOffset == null ? pLength - 1 : pSrcOffset + pLength - 1;
            if (sLog.isTraceEnabled()) {
                sLog.trace("getS3ObjectInputStream range [" + pSrcOffset + ", " + rangeEnd + "]");
            }
            s3Obj = mStorageService.getObject(pBucketName, pSource, null, null, null, null, pSrcOffset, rangeEnd);
        }
        // A caller's watcher is reused with its byte total updated; otherwise a new one named with
        // the get prefix is created.
        if (pWatcher == null) {
            pWatcher = new ISProgressWatcher(s3Obj.getContentLength(), createPerformanceLogs(c_PERF_GET_LOG_PREFIX));
        } else {
            pWatcher.setBytesToTransfer(s3Obj.getContentLength());
        }

        ProgressMonitoredIS is = new ProgressMonitoredIS(s3Obj, pWatcher);
        return (ProgressMonitoredIS) prepareStreamMonitoring(is, s3Obj.getContentLength());
    }

    /**
     * Browse result backed by a storage objects chunk.
     */
    public static class StorageBrowseResult implements BrowseResult<StorageObject> {

        /**
         * Chunk whose arrays are returned directly by the getters; a null chunk is rejected.
         */
        private final StorageObjectsChunk mStorageObjectsChunk;

        StorageBrowseResult(StorageObjectsChunk pStorageObjectsChunk) {
            if (pStorageObjectsChunk == null) {
                throw new IllegalArgumentException("Null storage object not allowed.");
            }
            mStorageObjectsChunk = pStorageObjectsChunk;
        }

        @Override
        public StorageObject[] getObjects() {
            return mStorageObjectsChunk.getObjects();
        }

        public String[] getCommonPrefixes() {
            return mStorageObjectsChunk.getCommonPrefixes();
        }

        public String getPriorLastKey() {
            return mStorageObjectsChunk.getPriorLastKey();
        }
    }

    /**
     * Shared instance; the comparator holds no state.
     */
    public static final StorageObjectByKey STORAGE_OBJECT_BY_KEY = new StorageObjectByKey();

    public static class StorageObjectByKey implements Comparator<StorageObject> {

        @Override
        public int compare(StorageObject pO1, StorageObject pO2) {
            // Orders by name, then by last-modified date, with a null date first: the same name
            // with dates null and set gives -1. The != test compares references, and distinct but
            // equal dates still compare as 0.
            int result = pO1.getName().compareTo(pO2.getName());
            if (result == 0) {
                Date d1 = pO1.getLastModifiedDate();
                Date d2 = pO2.getLastModifiedDate();
                if (d1 != d2) {
                    if (d1 == null) {
                        result = -1;
                    } else if (d2 == null) {
                        result = 1;
                    } else {
                        result = d1.compareTo(d2);
                    }
                }
            }
            return result;
        }
    }

    // Callable limited to IO and service exceptions.
    protected static abstract class S3Callable<V> implements Callable<V> {

        /**
         * Narrows the thrown types so callers handle only IOException and ServiceException.
         */
        @Override
        public abstract V call() throws IOException, ServiceException;
    }

    /**
     * Read and incremented only inside the synchronized nextPerfId.
     */
    private static int sPerfInitId;

    /**
     * Holds either an error message or an expiration time with a versioning flag, never both.
     */
    private static class BucketAccess {

        private String mError;
        private long mExpirationTime;
        private boolean mVersioning;

        /**
         * Error entries leave the expiration at 0; getBucketAccess never caches them, so each call
         * checks the bucket again.
         */
        BucketAccess(String pError) {
            mError = pError;
        }

        BucketAccess(long pExpirationTime, boolean pVersioning) {
            mExpirationTime = pExpirationTime;
            mVersioning = pVersioning;
        }

        String getError() {
            return mError;
        }

        long getExpirationTime() {
            return mExpirationTime;
        }

        boolean isVersioning() {
            return mVersioning;
        }
    }

    /**
     * Every read and write of the map goes through the lock, and remote checks run while it is
     * held, so concurrent checks for any bucket wait for one another.
     */
    private static class AllowedBucketVerifier {

        private final Map<String, BucketAccess> mAllowedBuckets;
        private final ReentrantLock mLock;
        private final StorageSession mSession;

        AllowedBucketVerifier(StorageSession pSession) {
            mSession = pSession;
            mLock = new ReentrantLock();
            mAllowedBuckets = new HashMap<String, BucketAccess>();
        }

        /**
         * Shares the source verifier's map and lock, so a check made by a clone also serves the
         * original session.
         */
        AllowedBucketVerifier(StorageSession pSession, AllowedBucketVerifier pVerifier) {
            mSession = pSession;
            mLock = pVerifier.mLock;
            mAllowedBuckets = pVerifier.mAllowedBuckets;
        }

        private boolean hasExpired(BucketAccess pBucketAccess) {
            // An entry is still valid at exactly its expiration millisecond.
            return System.currentTimeMillis() > pBucketAccess.getExpirationTime();
        }

        void bucketDeleted(String pName) {
            mLock.lock();
            try {
                // Under the lock, so the removal does not race a refresh of the same bucket.
                mAllowedBuckets.remove(pName);
            } finally {
                mLock.unlock();
            }
        }

        String checkBucketAccess(String pName) throws IOException, ServiceException {
            BucketAccess ba = getBucketAccess(pName);
            // Returns the error text, or null when the bucket is allowed.
            return (ba.getError() != null) ? ba.getError() : null;
        }

        boolean useBucketVersioning(String pName) throws IOException, ServiceException {
            BucketAccess ba = getBucketAccess(pName);
            // Turns a cached or fresh access error into an IOException instead of returning a
            // versioning flag.
            if (ba.getError() != null) {
                throw new IOException(ba.getError());
            }
            return ba.isVersioning();
        }

        BucketAccess getBucketAccess(String pName) throws IOException, ServiceException {
            mLock.lock();
            try {
                BucketAccess b = mAllowedBuckets.get(pName);
                // Unexpired entries are returned from memory; expired ones are removed before
                // being recomputed.
                if (b == null || hasExpired(b)) {
                    if (b != null) {
                        mAllowedBuckets.remove(pName);
                    }
                } else {
                    return b;
                }

                try {
                    // we can check for permissions for this bucket:
                    String error = null;
                    // The region check runs only when enabled for the bucket, but versioning is
                    // always queried, so every refresh makes at least one remote call.
                    if (mSession.isBucketAccessCheck(pName)) {
                        error = mSession.checkBucketAccessImpl(pName);
                    }
                    boolean version = mSession.isBucketVersioningEnabled(pName);
                    if (sLog.isDebugEnabled()) {
                        sLog.debug("Versioning for bucket [" + pName + "] is " + (version ? "" : "NOT ") + "enabled.");
                    }
                    // A success stays valid for the check frequency: a frequency of 60000 means
                    // one minute. Errors are returned but not cached, and exceptions propagate
                    // without touching the map.
                    BucketAccess result = error == null ? new BucketAccess(System.currentTimeMillis() + mSession.getBucketAccessCheckFrequency(), version) : new BucketAccess(error);
                    if (error == null) {
                        mAllowedBuckets.put(pName, result);
                    }
                    return result;
                } catch (IOException e) {
                    throw e;
                } catch (ServiceException e) {
                    throw e;
                }
            } finally {
                mLock.unlock();
            }
        }
    }


}
