/*
 * Adapts the shared storage browse session to GS. It narrows both the session and the executing
 * session to GsSession, and turns a bucket access error string into a BrowseException. When a stat
 * hits a partial upload object, it reports how many bytes have been uploaded so far instead of the
 * object's own size. Executing sessions are built from a clone of the session's service config
 * with the socket timeout set to 0.
 */
package solrafen.clouds.google.gs;

import solrafen.clouds.aws.s3.StorageBrowseSession;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;

import java.io.IOException;

import org.jets3t.service.ServiceException;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.model.StorageObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GS browse session.
 * 
 */
public class GsBrowseSession extends StorageBrowseSession {
	private static final Logger sLog = LoggerFactory.getLogger(GsBrowseSession.class);

	GsBrowseSession(GsSession pS3Session) {
		this(pS3Session, false);
	}

	GsBrowseSession(GsSession pS3Session, boolean pUseSharedExe) {
		super(pS3Session, pUseSharedExe);
		if (sLog.isDebugEnabled()) {
			sLog.debug("Constructed GsBrowseSession " + this);
		}
	}
	@Override
	protected GsSession getSession() {
		return (GsSession)super.getSession();
	}

	/**
	 * A non-null error string from the session means the bucket cannot be used. I/O and service
	 * failures go through handleException.
	 */
	protected void checkBucketAccess(String pBucket) throws BrowseException {
		try {
			String err = getSession().getBucketAccessError(pBucket);
			if (err != null) {
				throw new BrowseException(BrowseErrCode.INVALID_OR_INACCESSIBLE_BUCKET, err);
			}
		} catch (IOException io) {
			handleException("checkBucketAccess", io);
		} catch (ServiceException se) {
			handleException("checkBucketAccess", se);
		}
	}

	
	@Override
	protected StorageObject fileStat(StorageObject pFile) throws BrowseException {
		if (pFile != null) {
			if (!isDirectory(pFile)) {
				// For a partial key such as "data.bin.part" with partial extension ".part", the
				// substring below drops 5 characters to get the target key "data.bin". The length
				// is then the lowest contiguous byte of the uploaded segments.
				if (getSession().isPartialFileName(getKey(pFile))) {
					try {
						GsMultiparts mp = new GsMultiparts(getSession());
						String keyPartial = getKey(pFile);
						String key = keyPartial.substring(0, keyPartial.length() - getSession().getPartialExt().length());
						pFile.setContentLength(mp.getMultipartUploadLength(pFile, key));
					} catch (Exception e) {
						BrowseException ex = toBrowseException("fileStat", e);
						// A missing file or missing parent means the partial object vanished
						// mid-stat, so it is reported as absent (null) rather than as an error.
						if (ex.getBrowseErrCode() == BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY
							|| ex.getBrowseErrCode() == BrowseErrCode.NO_PARENT_DIRECTORY) {
							return null;
						}
						throw ex;
					}
				}
			}
		}
		return pFile;
	}

	@Override
	protected S3Object newDirectory(String pBucket, String pKey) {
		S3Object dest = new S3Object(new S3Bucket(pBucket),pKey);
		ensureDirectory(dest);
		return dest;
	}

	@Override
	protected S3Object newObject(String pKey) {
		return new S3Object(pKey);
	}    	
	
    @Override
    protected GsSession getExecutingSession() throws IOException, ServiceException  {
        return (GsSession)super.getExecutingSession();
    }    
	@Override
	protected GsSession createExecutingSession() throws ServiceException 
	{
        // The setting is changed on a clone, so the browse session's own config is left as it was.
        GsServiceConfig cfg = getSession().getServiceConfig().clone();
        cfg.getHttpConfig().setSocketTimeoutMs(0);
        return new GsSession(getSession(), cfg);
    }	
}
