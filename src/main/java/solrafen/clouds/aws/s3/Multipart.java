/*
 * Static helpers over an S3Session for multipart uploads: finding the started uploads for one
 * exact object key, and completing an upload from its recorded parts.
 */
package solrafen.clouds.aws.s3;

import solrafen.clouds.aws.s3.model.S3UploadObject;

import java.io.IOException;
import java.util.Arrays;

import org.apache.http.HttpStatus;
import org.jets3t.service.ServiceException;
import org.jets3t.service.model.MultipartCompleted;
import org.jets3t.service.model.MultipartUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Multipart {
	private static final Logger sLog = LoggerFactory.getLogger(Multipart.class);
	
	public static S3UploadObject[] listStartedUploads(S3Session pSession, String pBucketName, String pPrefix, boolean pTruncateAtLCByte) throws IOException, ServiceException  {
		// pPrefix must be non-null, and only uploads whose key equals it exactly are kept. Each
		// kept upload is stat-ed; a 404 is logged and dropped, while other service errors
		// propagate. E.g. three listed uploads, one with another key and one gone, leave an array
		// of one.
		MultipartUpload[] uploads = pSession.multipartListUploads(pBucketName,  pPrefix, true);
		S3UploadObject[] result = new S3UploadObject[uploads.length]; 
		int count = 0;
		for(int i = 0; i < uploads.length; i++) {
			if(pPrefix.equals(uploads[i].getObjectKey())) {
				S3UploadObject up = new S3UploadObject(uploads[i], pSession.getPartialExt());
				try {
					pSession.statMultipartUpload(up, pTruncateAtLCByte);
					result[count++] = up;
				}
				catch(ServiceException e) {
					if(e.getResponseCode() != HttpStatus.SC_NOT_FOUND)
						throw e;
					
					sLog.warn("Error in statMultipartUpload for: " + up + ", error: " + e);
				}
			}
		}
		if(count < uploads.length) {
			S3UploadObject[] tmp = new S3UploadObject[count];
			System.arraycopy(result, 0, tmp, 0, count);
			result = tmp;
		}
		// Sorting comes after trimming, so no null slots reach the comparator.
		Arrays.sort(result, S3UploadObject.RECENT_FIRST);
		return result;
	}

	public static MultipartCompleted completeUpload(S3Session pSession, S3UploadObject pUpload) throws IOException, ServiceException  {
		return pSession.multipartCompleteUpload(pUpload.getUpload(), pUpload.getMultipartParts());
	}
}
