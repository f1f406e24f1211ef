package solrafen.frameworks.browse.clouds;

import solrafen.clouds.storage.StorageMetaData;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.job.BrowseAction;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.job.JobExecutor;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * The browse commands (remoteXxx) over a {@link Browsable} store of buckets (B) and objects (O).
 * URIs are path style, scheme://endpoint/bucket/key, unless the store reads the bucket from the
 * host. A directory is a key ending in '/': a marker object, or the common prefix of its files.
 * Subclasses map the store's types through the hooks.
 */
public abstract class S3BaseBrowseSession<B, O, E extends Exception> {
    /** Permissions of the server root entry: 0666, as the stores give their other entries. */
    private static final int ROOT_PERMISSIONS = 438;
    private static final int LIST_CHUNK = 1000;

    private final Browsable<B, O, E> mSession;
    private final boolean mUseSharedExe;
    private Browsable<B, O, E> mExecutingSession;

    /**
     * @param pUseSharedExe true to run mv and cp on pSession itself, false on an executing session
     *                      of their own (see {@link #createExecutingSession()})
     */
    protected S3BaseBrowseSession(Browsable<B, O, E> pSession, boolean pUseSharedExe) {
        mSession = pSession;
        mUseSharedExe = pUseSharedExe;
    }

    protected Browsable<B, O, E> getSession() {
        return mSession;
    }

    // ------------------------------------------------------------------ commands

    /** @return the commands supported, colon separated */
    public abstract String remoteInfo(URI pURI);

    /** @return the free space, or null if the store tells none */
    public abstract String remoteDf(URI pURI) throws BrowseException;

    /** @return the hex MD5 of a file, or null if the store tells none */
    public abstract String remoteMd5sum(URI pURI) throws BrowseException;

    /**
     * Lists the server root (one entry per bucket), a bucket, or a directory, whose own entry then
     * comes first. The path of a file gives that file alone.
     *
     * @param pDetails true to read the stored time stamps of each entry (one request each)
     */
    public RemoteFile[] remoteLs(URI pURI, boolean pDetails) throws BrowseException {
        Browsable.BucketAndKey bk = getBucketAndKey(pURI, true, true);
        String bucket = bk.getBucket();
        String key = bk.getKey();
        try {
            if (bucket == null) {
                List<RemoteFile> result = new ArrayList<RemoteFile>();
                for (B b : getSession().listBuckets()) {
                    result.add(bucketEntry(pURI, b));
                }
                return result.toArray(new RemoteFile[0]);
            }
            checkBucketAccess(bucket);
            String dir = key.isEmpty() || key.endsWith("/") ? key : key + "/";
            Browsable.BrowseResult<O> list = getSession().listDirectory(bucket, dir, pDetails, true, null, LIST_CHUNK, true);
            O[] objects = list.getObjects();
            // a marker sorts before every key under it
            boolean hasSelf = objects.length > 0 && getKey(objects[0]).equals(dir);
            if (objects.length == 0 && list.getCommonPrefixes().length == 0 && !dir.isEmpty()) {
                O file = dir.equals(key) ? null : fileExists(bucket, key, pDetails);
                file = file == null ? null : fileStat(file);
                if (file != null) {
                    return toRemoteFiles(pURI, bucket, newObjectArray(file), new String[0]);
                }
                if (!getSession().directoryExists(bucket, dir)) {
                    throw new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, "No such file or directory: " + pURI);
                }
            }
            if (!hasSelf && !dir.isEmpty()) {
                objects = newObjectArray(newDirectory(bucket, dir), objects);
            }
            return toRemoteFiles(pURI, bucket, objects, list.getCommonPrefixes());
        } catch (Exception e) {
            throw toBrowseException("remoteLs " + pURI, e);
        }
    }

    /** @return the entry of a file, a directory, a bucket or the server root */
    public RemoteFile remoteStat(URI pURI) throws BrowseException {
        Browsable.BucketAndKey bk = getBucketAndKey(pURI, true, true);
        String bucket = bk.getBucket();
        String key = bk.getKey();
        try {
            if (bucket == null) {
                return new RemoteFile(createBaseURI(pURI, null), true, 0, 0, ROOT_PERMISSIONS, null);
            }
            checkBucketAccess(bucket);
            if (key.isEmpty()) {
                for (B b : getSession().listBuckets()) {
                    if (bucket.equals(getBucketName(b))) {
                        return bucketEntry(pURI, b);
                    }
                }
            } else {
                O file = key.endsWith("/") ? null : fileExists(bucket, key, true);
                file = file == null ? null : fileStat(file);
                if (file == null) {
                    // a directory: its marker, if any, holds its times
                    String dir = key.endsWith("/") ? key : key + "/";
                    file = getSession().getObjectProperties(bucket, dir);
                    if (file == null && getSession().directoryExists(bucket, dir)) {
                        file = newDirectory(bucket, dir);
                    }
                }
                if (file != null) {
                    return toRemoteFiles(pURI, bucket, newObjectArray(file), new String[0])[0];
                }
            }
            throw new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, "No such file or directory: " + pURI);
        } catch (Exception e) {
            throw toBrowseException("remoteStat " + pURI, e);
        }
    }

    /**
     * Creates the directory as a marker object holding pStamps, and with pCreateParents its missing
     * parents too. An existing directory is left as it is.
     *
     * @return true: the directory exists
     */
    public boolean remoteMkdir(URI pURI, boolean pCreateParents, StatTimes pStamps) throws BrowseException {
        Browsable.BucketAndKey bk = getBucketAndKey(pURI, false, false);
        String key = bk.getKey().endsWith("/") ? bk.getKey().substring(0, bk.getKey().length() - 1) : bk.getKey();
        try {
            checkBucketAccess(bk.getBucket());
            mkdir(bk.getBucket(), key, pCreateParents, pStamps);
            return true;
        } catch (Exception e) {
            throw toBrowseException("remoteMkdir " + pURI, e);
        }
    }

    private void mkdir(String pBucket, String pKey, boolean pCreateParents, StatTimes pStamps) throws Exception {
        if (fileExists(pBucket, pKey, false) != null) {
            throw new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR, "A file has this name: " + pBucket + "/" + pKey);
        }
        if (getSession().directoryExists(pBucket, pKey)) {
            return;
        }
        int slash = pKey.lastIndexOf('/');
        if (slash > 0 && pCreateParents) {
            mkdir(pBucket, pKey.substring(0, slash), true, pStamps);
        } else if (slash > 0 && !getSession().directoryExists(pBucket, pKey.substring(0, slash))) {
            throw new BrowseException(BrowseErrCode.NO_PARENT_DIRECTORY, "No parent directory: " + pBucket + "/" + pKey);
        }
        getSession().upload(pBucket, getKey(newDirectory(pBucket, pKey)), null, 0, null, StorageMetaData.toMetaData(pStamps, null));
    }

    /** Deletes the files, all of one bucket, in bulk. A directory entry deletes its marker only. */
    public void remoteRm(RemoteFile[] pFiles) throws BrowseException {
        try {
            if (pFiles.length > 0) {
                checkBucketAccess(getBucketAndKey(pFiles[0].getURI(), false, false).getBucket());
            }
            deleteObjects(pFiles);
        } catch (Exception e) {
            throw toBrowseException("remoteRm", e);
        }
    }

    /** Moves a file (not a directory) to another key, which may be in another bucket. */
    public void remoteMv(URI pSrc, URI pDst) throws BrowseException {
        copyOrMove(pSrc, pDst, true);
    }

    /** Copies a file (not a directory) to another key, which may be in another bucket. */
    public void remoteCp(URI pSrc, URI pDst) throws BrowseException {
        copyOrMove(pSrc, pDst, false);
    }

    private void copyOrMove(URI pSrc, URI pDst, boolean pMove) throws BrowseException {
        String name = (pMove ? "remoteMv " : "remoteCp ") + pSrc + " to " + pDst;
        Browsable.BucketAndKey src = getBucketAndKey(pSrc, false, false);
        Browsable.BucketAndKey dst = getBucketAndKey(pDst, false, false);
        if (src.getKey().endsWith("/") || dst.getKey().endsWith("/")) {
            throw new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR, "Only files can be moved or copied: " + name);
        }
        if (src.getBucket().equals(dst.getBucket()) && src.getKey().equals(dst.getKey())) {
            throw new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR, "Source and destination are the same: " + name);
        }
        try {
            checkBucketAccess(src.getBucket());
            checkBucketAccess(dst.getBucket());
            BrowseAction<Void> action = pMove
                    ? createMoveAction(getBrowseExecutor(), getExecutingSession(), src.getBucket(), src.getKey(), dst.getBucket(), dst.getKey())
                    : createCopyAction(getBrowseExecutor(), getExecutingSession(), src.getBucket(), src.getKey(), dst.getBucket(), dst.getKey());
            action.execute();
            try {
                action.waitForEnd();
            } catch (InterruptedException e) {
                action.cancel();
                Thread.currentThread().interrupt();
                throw new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR, "Interrupted: " + name, e);
            }
            Throwable error = action.getError();
            if (error != null) {
                throw error instanceof Exception ? (Exception) error : new ExecutionException(error);
            }
        } catch (Exception e) {
            throw toBrowseException(name, e);
        }
    }

    /** @return the bytes stored under a directory or a bucket, or the size of a file */
    public long remoteDu(URI pURI) throws BrowseException {
        Browsable.BucketAndKey bk = getBucketAndKey(pURI, false, true);
        String key = bk.getKey();
        try {
            checkBucketAccess(bk.getBucket());
            long total = 0;
            boolean found = key.isEmpty();
            for (O o : getSession().listBucket(bk.getBucket(), key, false, false, null, LIST_CHUNK, true).getObjects()) {
                // the prefix "a" also lists "ab": only "a" and what is under "a/" count
                if (key.isEmpty() || key.endsWith("/") || getKey(o).equals(key) || getKey(o).startsWith(key + "/")) {
                    total += getContentLength(o);
                    found = true;
                }
            }
            if (!found) {
                throw new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, "No such file or directory: " + pURI);
            }
            return total;
        } catch (Exception e) {
            throw toBrowseException("remoteDu " + pURI, e);
        }
    }

    // ------------------------------------------------------------------ entries

    private RemoteFile bucketEntry(URI pURI, B pBucket) {
        return new RemoteFile(child(createBaseURI(pURI, null), getBucketName(pBucket) + "/"), true, 0,
                getCreationTime(pBucket), getBucketPermissions(pBucket), null);
    }

    /** Entries of pObjects, then of the common prefixes, once per key. */
    private RemoteFile[] toRemoteFiles(URI pURI, String pBucket, O[] pObjects, String[] pPrefixes) {
        List<O> objects = new ArrayList<O>(Arrays.asList(pObjects));
        for (String prefix : pPrefixes) {
            O dir = newObject(prefix);
            ensureDirectory(dir);
            objects.add(dir);
        }
        URI base = createBaseURI(pURI, pBucket);
        Set<String> keys = new HashSet<String>();
        List<RemoteFile> result = new ArrayList<RemoteFile>();
        for (O o : objects) {
            if (keys.add(getKey(o))) {
                result.add(new RemoteFile(child(base, getKey(o)), isDirectory(o), getContentLength(o),
                        getLastModifiedTime(o), getPermissions(o), getTimeStamps(o)));
            }
        }
        return result.toArray(new RemoteFile[0]);
    }

    /** @return pBase with the (unencoded) pName appended to its path */
    private static URI child(URI pBase, String pName) {
        try {
            return new URI(pBase.getScheme(), pBase.getAuthority(), pBase.getPath() + pName, null, null);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ------------------------------------------------------------------ hooks

    /** @return the URI the keys of pBucket are appended to: by default the server root and "/bucket/" */
    protected URI createBaseURI(URI pURI, String pBucket) {
        return child(RemoteFile.getBaseURI(pURI), pBucket == null ? "" : pBucket + "/");
    }

    /**
     * @return the session's parsing of pURI
     * @throws BrowseException when the bucket or key is missing and not allowed
     */
    protected Browsable.BucketAndKey getBucketAndKey(URI pURI, boolean pAllowNoBucket, boolean pAllowEmptyKey) throws BrowseException {
        try {
            return getSession().getBucketAndKey(pURI, pAllowNoBucket, pAllowEmptyKey);
        } catch (IllegalArgumentException e) {
            throw toBrowseException("Bad URI " + pURI, e);
        }
    }

    /**
     * Maps an error to a BrowseException. A BrowseException is returned unchanged; timeouts give
     * CONNECT_TIMED_OUT, other I/O errors IO_ERROR, anything else SESSION_OPERATION_ERROR.
     */
    protected BrowseException toBrowseException(String pMsg, Exception pE) {
        if (pE instanceof BrowseException) {
            return (BrowseException) pE;
        }
        String msg = pMsg + ": " + pE.getMessage();
        if (pE instanceof ConnectTimeoutException || pE instanceof SocketTimeoutException) {
            return new BrowseException(BrowseErrCode.CONNECT_TIMED_OUT, msg, pE);
        }
        if (pE instanceof IOException) {
            return new BrowseException(BrowseErrCode.IO_ERROR, msg, pE);
        }
        return new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR, msg, pE);
    }

    /** Throws pE as a BrowseException. */
    protected void handleException(String pMsg, Exception pE) throws BrowseException {
        throw toBrowseException(pMsg, pE);
    }

    /** Fails when pBucket may not be used by this session; by default every bucket may. */
    protected void checkBucketAccess(String pBucket) throws BrowseException {
    }

    /** @return the file pBucket/pPath, or null if there is none */
    protected abstract O fileExists(String pBucket, String pPath, boolean pMeta) throws BrowseException;

    /** @return pFile with what a lookup leaves out (a partial upload's size), or null if it is gone */
    protected O fileStat(O pFile) throws BrowseException {
        return pFile;
    }

    protected boolean isDirectory(O pFile) {
        return getKey(pFile).endsWith("/");
    }

    /** @return a directory object pBucket/pPath/ (pPath not empty) */
    protected abstract O newDirectory(String pBucket, String pPath);

    protected abstract O[] newObjectArray(O pFile);

    /** @return pFile followed by pFiles */
    protected abstract O[] newObjectArray(O pFile, O[] pFiles);

    /** @return an object of key pKey, in no bucket */
    protected abstract O newObject(String pKey);

    protected abstract String getKey(O pFile);

    protected abstract int getPermissions(O pFile);

    /** In ms since the epoch, 0 if unknown. */
    protected abstract long getCreationTime(B pBucket);

    /** In ms since the epoch, 0 if unknown. */
    protected abstract long getLastModifiedTime(O pFile);

    protected abstract StatTimes getTimeStamps(O pFile);

    protected abstract long getContentLength(O pFile);

    /** Makes the key of pObject end with '/'. */
    protected abstract void ensureDirectory(O pObject);

    protected abstract int getBucketPermissions(B pBucket);

    protected abstract String getBucketName(B pBucket);

    /** @return the session mv and cp run on, made once */
    protected synchronized Browsable<B, O, E> getExecutingSession() throws IOException, E {
        if (mExecutingSession == null) {
            mExecutingSession = mUseSharedExe ? getSession() : createExecutingSession();
        }
        return mExecutingSession;
    }

    protected abstract Browsable<B, O, E> createExecutingSession() throws E;

    /** @return the executor of the mv and cp jobs */
    protected abstract JobExecutor getBrowseExecutor();

    protected abstract BrowseAction<Void> createMoveAction(JobExecutor pExecutor, Browsable<B, O, E> pSession, String pSrcBucket,
            String pSrcKey, String pDstBucket, String pDstKey) throws IOException, E;

    protected abstract BrowseAction<Void> createCopyAction(JobExecutor pExecutor, Browsable<B, O, E> pSession, String pSrcBucket,
            String pSrcKey, String pDstBucket, String pDstKey) throws IOException, E;

    /** Deletes the files, which must all be in one bucket. */
    protected abstract void deleteObjects(RemoteFile[] pRemoteFiles) throws Exception;
}
