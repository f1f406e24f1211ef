/*
 * Adapts the generic storage browse session to S3 through an S3Session: bucket checks, directory
 * and object creation, and lookups. Names ending in the session's partial extension are treated as
 * multipart uploads in progress and resolved through the upload listing and stat calls instead of
 * object metadata. Session errors are turned into BrowseException via the inherited handlers. A
 * separate executing session is built with its socket timeout turned off.
 */
package solrafen.clouds.aws.s3;

import solrafen.clouds.aws.s3.model.GlacierUtils;
import solrafen.clouds.aws.s3.model.S3UploadObject;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;

import java.io.IOException;

import org.jets3t.service.MultipartUploadChunk;
import org.jets3t.service.model.MultipartUpload;
import org.jets3t.service.ServiceException;
import org.jets3t.service.acl.AccessControlList;
import org.jets3t.service.model.BaseStorageItem;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.model.StorageBucket;
import org.jets3t.service.model.StorageObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3BrowseSession extends StorageBrowseSession {
	private static final Logger sLog = LoggerFactory.getLogger(S3BrowseSession.class);

	protected S3BrowseSession(S3Session pS3Session) {
		this(pS3Session, false);
	}
	
	S3BrowseSession(S3Session pS3Session, boolean pUseSharedExe) {
		// pUseSharedExe goes unchanged to the superclass; the protected constructor always passes
		// false.
		super(pS3Session, pUseSharedExe);
		if(sLog.isDebugEnabled())
			sLog.debug("Constructed S3BrowseSession " + this);
	}		
	
	@Override
	protected S3Session getSession() {
		// The cast holds because both constructors pass an S3Session up.
		return (S3Session)super.getSession();
	}

	protected void checkBucketAccess(String pBucket) throws BrowseException {
		try {
			// A non-null message means the bucket is invalid or inaccessible; IO and service
			// failures go to handleException instead.
			String err = getSession().getBucketAccessError(pBucket);	
			if(err != null)
				throw new BrowseException(BrowseErrCode.INVALID_OR_INACCESSIBLE_BUCKET, err);
		}
		catch (IOException io) {
			handleException("checkBucketAccess", io);
		} 
		catch (ServiceException se) {
			handleException("checkBucketAccess", se);
		}
	}

	@Override
	protected S3Object newDirectory(String pBucket, String pKey) {
		S3Object dest = new S3Object(new S3Bucket(pBucket), pKey);
		ensureDirectory(dest);
		return dest;
	}

	@Override
	protected S3Object newObject(String pKey) {
		return new S3Object(pKey);
	}

	@Override
	protected StorageObject fileExists(String pBucket, String pPath, boolean pMeta) throws BrowseException {
		if(sLog.isTraceEnabled())
			sLog.trace("fileExists for bucket [" + pBucket + "]/[" + pPath + "]");
		// A trailing slash is dropped, so 'dir/' and 'dir' are looked up the same; a null or empty
		// path is left as is.
		if(pPath != null && pPath.length() > 0 && pPath.charAt(pPath.length() - 1) == '/')
			pPath = pPath.substring(0, pPath.length() - 1);
		
		/*
		 * If the target is a partial upload, it is looked up with 'listMultipartUploads'.
		 */
		if(getSession().isPartialFileName(pPath)) {
			try {
				// Strips the partial extension to get the object key and asks for at most one
				// upload. If handleException returns normally, the lookup falls through to
				// super.fileExists. The key must match fully: an upload of "a.bin2" is no "a.bin.partial".
				MultipartUploadChunk partial = getSession().listMultipartUploads(pBucket, pPath.substring(0, pPath.length() - getSession().getPartialExt().length()), true, null, null, 1, false);
				// Returns null when no listed upload matches exactly, without looking for a plain
				// object of that name.
				for(MultipartUpload upload : partial.getUploads())
					if(pPath.equals(upload.getObjectKey() + getSession().getPartialExt()))
						return new S3UploadObject(upload, getSession().getPartialExt());
				return null;
			} catch (Exception e) {
				handleException("fileExists", e);				
			}
		}

		return super.fileExists(pBucket, pPath, pMeta);
	}

	@Override
	protected StorageObject fileStat(StorageObject pFile) throws BrowseException {
		/*
		 * if file is a '.partial' upload, stat its multipart upload
		 */
		if(pFile instanceof S3UploadObject && ! isDirectory(pFile) && getSession().isPartialFileName(getKey(pFile))) {
			try {
				getSession().statMultipartUpload((S3UploadObject)pFile, true);
			}
			catch(Exception e) {
				BrowseException ex = toBrowseException("fileStat", e);
				// An upload that has vanished, or whose parent is missing, is not an error here:
				// the object is returned with the state it already had.
				if(ex.getBrowseErrCode() == BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY || ex.getBrowseErrCode() == BrowseErrCode.NO_PARENT_DIRECTORY)
					return pFile;
				throw ex;
			}

		}			
		return pFile;
	}
	
	@Override
	protected int getPermissions(BaseStorageItem pFile) {
		AccessControlList acl = null;
		boolean isDirectory = false;
		if(pFile instanceof StorageObject) {
			StorageObject sobj = (StorageObject)pFile;
			acl = sobj.getAcl();
			isDirectory = isDirectory((StorageObject)pFile);
			
			//glacier objects that are not restored
			if(GlacierUtils.hasGlacierStorageClass(sobj) && ! GlacierUtils.isRestored(sobj))
				return 1170;
		}
		else if(pFile instanceof StorageBucket) {
			acl = ((StorageBucket)pFile).getAcl();
			isDirectory = true;
		}
				
		//permissions are hard-coded; the ACL is not evaluated
		return isDirectory ? 438 : 438;
	}

	@Override
	protected S3Session getExecutingSession() throws IOException, ServiceException {
		return (S3Session)super.getExecutingSession();
	}

	@Override
	protected S3Session createExecutingSession() throws ServiceException {
		// The timeout is changed on the config returned by clone(), which is then passed, with
		// this browse session's S3Session, to the new session.
		S3ServiceConfig cfg = getSession().getServiceConfig().clone();
		//no socket timeout for the executing session
		cfg.getHttpConfig().setSocketTimeoutMs(0);
		return new S3Session(getSession(), cfg);
	}
	
}
