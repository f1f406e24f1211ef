/*
 * Adapts the generic S3 browse base class to jets3t storage types. It reads keys, sizes, dates,
 * metadata times and permissions from StorageObject and StorageBucket, and forwards lookups, MD5
 * queries, bulk deletes and retries to the StorageSession returned by getSession. Service failures
 * pass through toBrowseException, which maps HTTP status codes to BrowseErrCode values. Subclasses
 * supply the directory marker, object factory and executing session, and copy and move are built
 * as CopyOrMove jobs on a browse executor obtained from the session.
 */
package solrafen.clouds.aws.s3;

import solrafen.clouds.aws.s3.job.CopyOrMove;
import solrafen.clouds.storage.StorageMetaData;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.clouds.Browsable;
import solrafen.frameworks.browse.clouds.S3BaseBrowseSession;
import solrafen.frameworks.browse.job.BrowseAction;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.job.JobExecutor;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.conn.ConnectTimeoutException;
import org.jets3t.service.ServiceException;
import org.jets3t.service.acl.AccessControlList;
import org.jets3t.service.model.BaseStorageItem;
import org.jets3t.service.model.StorageBucket;
import org.jets3t.service.model.StorageObject;
import org.jets3t.service.utils.ServiceUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StorageBrowseSession extends S3BaseBrowseSession<StorageBucket, StorageObject, ServiceException>
{
    private static final Logger sLog = LoggerFactory.getLogger(StorageBrowseSession.class);

    protected StorageBrowseSession(final StorageSession pS3Session, final boolean pUseSharedExe)
    {
        super(pS3Session, pUseSharedExe);

        if (sLog.isDebugEnabled())
        {
            sLog.debug("Constructed S3BrowseSession " + this);
        }
    }

    @Override
    protected StorageSession getSession()
    {
        // Narrows the base-class session to StorageSession so the storage-specific calls in this
        // class can use it.
        return (StorageSession) super.getSession();
    }

    public boolean isSymlinkSupported() { return getSession().getServiceConfig().isSymlinkSupport(); }

    protected boolean isInputUriUseDnsBucket()
    {
        return getSession().inputUriUseDnsBucket();
    }

    @Override
    protected URI createBaseURI(final URI pURI, final String pBucket)
    {
        // When the session reports DNS-bucket input URIs, or there is no bucket,
        // RemoteFile.getBaseURI is used without the bucket; only a non-empty bucket in the other
        // mode goes to the base-class builder.
        if (getSession().inputUriUseDnsBucket() || pBucket == null || pBucket.length() == 0)
        {
            return RemoteFile.getBaseURI(pURI);
        }

        return super.createBaseURI(pURI, pBucket);
    }

    protected <V> V executeWithRetry(final Callable<V> pCall) throws Exception
    {
        // The retry policy lives in the session; this only forwards the callable, so callers get
        // whatever the session returns or throws.
        return getSession().executeWithRetry(pCall);
    }

    @Override
    protected BrowseException toBrowseException(final String pMsg, final Exception pE)
    {
        if (sLog.isDebugEnabled()) sLog.debug("For <" + pMsg + "> handling exception " + pE);
        // Only ServiceException is mapped here; every other exception falls through to the base
        // class at the end.
        if (pE instanceof ServiceException)
        {
            final ServiceException e = (ServiceException) pE;
            // The message joins the optional error message and response status, for example
            // "Access Denied [Forbidden]"; with neither present it stays empty.
            String msg = "";
            if (e.getErrorMessage() != null)
            {
                msg = e.getErrorMessage() + " ";
            }

            if (e.getResponseStatus() != null)
            {
                msg = msg + "[" + e.getResponseStatus() + "]";
            }

            // Status codes are checked before the cause, so a 404 whose cause is a BrowseException
            // still yields NO_SUCH_FILE_OR_DIRECTORY.
            if (e.getResponseCode() == 400) // http bad request
            {
                return new BrowseException(BrowseErrCode.IO_ERROR, msg, e);
            }

            if (e.getResponseCode() == 401 || e.getResponseCode() == 403) // http unauthorized | forbidden
            {
                return new BrowseException(BrowseErrCode.SESSION_AUTHENTICATION_FAILURE, "Failed to authenticate: " + msg, e);
            }

            if (e.getResponseCode() == 404)
            {
                // The built message is dropped here in favour of a fixed text.
                return new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, "File or Directory not found.", e);
            }


            // A BrowseException wrapped inside the service exception is returned as is, keeping
            // its own error code.
            if (e.getCause() instanceof BrowseException)
                return (BrowseException) e.getCause();

            if (e.getCause() instanceof ConnectTimeoutException)
                return new BrowseException(BrowseErrCode.CONNECT_TIMED_OUT, (e.getCause()).getMessage(), e);

            // Any other status, including none, becomes a generic session operation error.
            return new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR, msg, e);

        }

        return super.toBrowseException(pMsg, pE);
    }

    @Override
    protected StorageObject fileExists(final String pBucket, String pPath, final boolean pMeta) throws BrowseException
    {
        if (sLog.isTraceEnabled())
        {
            sLog.trace("fileExists for bucket [" + pBucket + "]/[" + pPath + "]");
        }

        // A missing bucket is treated as a caller error, not as a not-found result.
        if (pBucket == null || pBucket.length() == 0)
        {
            throw new IllegalArgumentException("Null or empty bucket not allowed.");
        }

        if (pPath == null)
        {
            // No path means no object, so null is returned without a service call.
            return null;
        }

        // Only the last character is checked, so "dir/" is looked up as "dir" and "dir//" as
        // "dir/".
        if (pPath.length() > 0 && pPath.charAt(pPath.length() - 1) == '/')
        {
            pPath = pPath.substring(0, pPath.length() - 1);
        }

        // A path that was empty or only "/" yields null with no lookup.
        if (pPath.length() == 0)
        {
            return null;
        }

        try
        {
            return getSession().getObjectProperties(pBucket, pPath);
        }
        catch (final Exception se)
        {
            // Any failure goes to handleException; if that returns instead of throwing, the method
            // falls through to null.
            handleException("fileExists", se);
        }

        return null;
    }

    public String remoteInfo(final URI pUri)
    {
        // Capabilities form a colon-separated token list; with mkdir allowed and symlinks off the
        // result ends ":as_du:as_mkdir".
        String result = "as_ls:as_rm:as_mv(file):as_cp(file):as_du";

        if (getSession().getServiceConfig().isMkdirAllowed())
        {
            result += ":as_mkdir";
        }

        result += (isSymlinkSupported() ? ":as_lnk" : "");

        return result;
    }

    @Override
    public boolean remoteMkdir(final URI pURI, final boolean pCreateParents, final StatTimes pStamps)
            throws BrowseException
    {
        // Checked before the base class, so a disabled mkdir sends nothing to the service.
        if (!getSession().getServiceConfig().isMkdirAllowed())
        {
            return true; // reports success but NOP
        }
        return super.remoteMkdir(pURI, pCreateParents, pStamps);
    }

    @Override
    protected abstract StorageObject newDirectory(String pBucket, String pPath); // we need a special
                                                                                 // directory marker
    // for s3


    @Override
    protected StorageObject[] newObjectArray(final StorageObject pFile)
    {
        return new StorageObject[] { pFile };
    }

    @Override
    protected StorageObject[] newObjectArray(final StorageObject pFile, final StorageObject[] pFiles)
    {
        // Prepends pFile: for pFiles {b, c} the result is {pFile, b, c}; null or empty pFiles give
        // a one-element array.
        if (pFiles == null || pFiles.length == 0)
        {
            return new StorageObject[] { pFile };
        }

        final StorageObject[] result = new StorageObject[pFiles.length + 1];

        result[0] = pFile;
        System.arraycopy(pFiles, 0, result, 1, pFiles.length);

        return result;
    }

    @Override
    protected abstract StorageObject newObject(String pKey);

    protected int getPermissions(final BaseStorageItem pFile)
    {
        AccessControlList acl = null;
        boolean isDirectory = false;

        // Objects are classified with isDirectory and buckets always count as directories, but
        // both branches end in the same mode below.
        if (pFile instanceof StorageObject)
        {
            final StorageObject sobj = (StorageObject) pFile;
            acl = sobj.getAcl();
            isDirectory = isDirectory((StorageObject) pFile);
        }
        else if (pFile instanceof StorageBucket)
        {
            acl = ((StorageBucket) pFile).getAcl();
            isDirectory = true;
        }

        // NYI CHANGE ME to reflect bucket permissions
        return isDirectory ? 438 : 438; // 0666 rw-rw-rw-
    }

    @Override
    protected String getKey(final StorageObject pFile)
    {
        return pFile.getKey();
    }

    @Override
    protected int getPermissions(final StorageObject pFile)
    {
        return getPermissions((BaseStorageItem) pFile);
    }

    @Override
    protected long getCreationTime(final StorageBucket pBucket)
    {
        // A bucket with no creation date reports 0 ms.
        final Date modified = pBucket.getCreationDate();
        if (modified != null)
        {
            return modified.getTime();
        }

        return 0;
    }

    @Override
    protected long getLastModifiedTime(final StorageObject pFile)
    {
        // getLastModifiedDate() may return null if unknown
        final Date modified = pFile.getLastModifiedDate();
        // Unknown dates map to 0 ms, so callers always get a primitive value.
        return modified != null ? modified.getTime() : 0;
    }

    @Override
    protected StatTimes getTimeStamps(final StorageObject pFile)
    {
        if (pFile == null)
        {
            // A null object gives null times; otherwise the times are rebuilt from the object's
            // metadata map by StorageMetaData.
            return null;
        }
        return StorageMetaData.fromMetaData(pFile.getMetadataMap());
    }

    @Override
    protected long getContentLength(final StorageObject pFile)
    {
        return pFile.getContentLength();
    }

    @Override
    protected void ensureDirectory(final StorageObject pObject)
    {
        // A directory key has to end with '/'
        if (pObject != null && pObject.getName().charAt(pObject.getName().length() - 1) != '/')
        {
            // Appends one slash, so "photos" becomes "photos/", while a name already ending in '/'
            // is left alone.
            pObject.setName(pObject.getName() + '/');
        }
    }

    @Override
    protected int getBucketPermissions(final StorageBucket pBucket)
    {
        // NYI CHANGE ME to reflect bucket permission
        return getPermissions(pBucket);
    }

    @Override
    protected String getBucketName(final StorageBucket pBucket)
    {
        return pBucket.getName();
    }

    @Override
    protected StorageSession getExecutingSession() throws IOException, ServiceException
    {
        // Same narrowing as getSession, applied to the session the base class uses for execution.
        return (StorageSession) super.getExecutingSession();
    }

    @Override
    protected abstract StorageSession createExecutingSession() throws ServiceException;

    public String remoteDf(final URI pURI)
    {
        return null;
    }

    public String remoteMd5sum(final URI pURI) throws BrowseException
    {
        final Browsable.BucketAndKey bn = getBucketAndKey(pURI, false, false);

        try
        {
            final StorageObject result = getSession().getObjectProperties(bn.getBucket(), bn.getKey());

            // A null lookup becomes not-found; the catch below also routes this BrowseException
            // through handleException.
            if (result == null)
            {
                throw new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY,
                        "File or Directory not found (" + bn.getBucket() + "," + bn.getKey() + ").");
            }
            // From Content-MD5 or a plain-MD5 ETag; a multipart ETag gives no MD5 (null).
            final String md5 = result.getMd5HashAsBase64();
            // Decodes the base64 digest to its 16 bytes and re-encodes them as a 32-character hex
            // string.
            return md5 == null ? null : ServiceUtils.toHex(ServiceUtils.fromBase64(md5));
        }
        catch (final Exception e)
        {
            // If handleException returns without throwing, the method returns null.
            handleException("remoteMd5sum", e);
        }

        return null;
    }

    protected JobExecutor getBrowseExecutor()
    {
        return getSession().getOrCreateBrowseExecutor();
    }

    protected BrowseAction<Void> createMoveAction(final JobExecutor pExecutor,
            final Browsable<StorageBucket, StorageObject, ServiceException> pSession, final String pSrcBucket,
            final String pSrcKey, final String pDstBucket, final String pDstKey)
                    throws IOException, ServiceException
    {
        // The final true selects a move; pSession must be a StorageSession or the cast throws
        // ClassCastException.
        return new CopyOrMove(pExecutor, (StorageSession) pSession, pSrcBucket, pSrcKey, pDstBucket, pDstKey, true);
    }

    protected BrowseAction<Void> createCopyAction(final JobExecutor pExecutor,
            final Browsable<StorageBucket, StorageObject, ServiceException> pSession, final String pSrcBucket,
            final String pSrcKey, final String pDstBucket, final String pDstKey)
                    throws IOException, ServiceException
    {
        // Same as createMoveAction except the false flag, which makes CopyOrMove copy and keep the
        // source.
        return new CopyOrMove(pExecutor, (StorageSession) pSession, pSrcBucket, pSrcKey, pDstBucket, pDstKey, false);
    }

    protected void deleteObjects(final RemoteFile[] pRemoteFiles) throws Exception
    {
        if (pRemoteFiles == null || pRemoteFiles.length == 0)
        {
            // An empty or null batch sends no request.
            return;
        }

        // The first file's bucket fixes the bucket for the whole batch.
        final String bucket = getBucketAndKey(pRemoteFiles[0].getURI(), false, false).getBucket();
        final List<String> keys = new ArrayList<>();
        for (final RemoteFile remoteFile : pRemoteFiles)
        {
            final Browsable.BucketAndKey bucketAndKey = getBucketAndKey(remoteFile.getURI(), false, false);

            // A mismatch throws before any delete is sent, so a mixed batch deletes nothing.
            if (!bucket.equals(bucketAndKey.getBucket()))
            {
                throw new IllegalArgumentException(
                        "All keys in a bulk delete request must belong to the same bucket");
            }

            keys.add(bucketAndKey.getKey());
        }

        // All collected keys go to the session in one bulk call for the single bucket.
        getSession().deleteObjects(bucket, keys);
    }
}
