/*
 * Looks up multipart uploads already started on S3 for one bucket and key, and picks the one whose
 * upload id matches the id stored in a section file. Uploads that don't match can be aborted along
 * the way. The session comes from the base class and is narrowed to S3Session.
 */
package solrafen.clouds.aws.s3;

import solrafen.clouds.aws.s3.model.S3UploadObject;
import solrafen.clouds.aws.s3.model.SectionFile;

import java.io.IOException;

import org.jets3t.service.ServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * finds multipart uploads previously started on S3
 */
public class S3UploadSections extends UploadSections{
	
	private static final Logger sLog=LoggerFactory.getLogger(S3UploadSections.class);

	public S3UploadSections(S3Session pSession){
		super(pSession);
	}

	@Override
	protected S3Session getSession(){
		return (S3Session)super.getSession();
	}

	
	@Override
	protected S3UploadObject retrieveUpload(String pBucket,String pKey,SectionFile pFile,boolean pDeleteNotMatching)throws IOException,ServiceException{
		S3Session session=getSession();
		S3UploadObject[] allPartial=Multipart.listStartedUploads(session,pBucket,pKey,false);
		if(allPartial.length==0)return null;
		if(sLog.isInfoEnabled())sLog.info("Found "+allPartial.length+" previously started uploads for "+S3Session.format(pBucket, pKey));
		if(sLog.isDebugEnabled()){
			StringBuilder sb=new StringBuilder();
			for(S3UploadObject up:allPartial){
				sb.append("With upload-id: "+up.getUploadId()+", lowest-contiguous-byte: "+up.getContentLength()+", lowest-part-id: "+up.getLowestPartId()+", last mod: "+up.getLastModifiedDate());
			}
			sLog.debug(sb.toString());
		}
		// With no section file the id is null, so no upload matches; every listed upload is then
		// aborted when pDeleteNotMatching is set, and null is returned.
		String uploadId=pFile==null?null:pFile.getMultipartId();
		S3UploadObject result=null;
		for(S3UploadObject up:allPartial){
			// Only the first match is kept, and a later upload with the same id goes to the else
			// branch. Without deletion the loop returns at the first match.
			if(result==null && up.getUploadId().equals(uploadId)){
				result=up;
				if(!pDeleteNotMatching)return result;
			} else {
				if(pDeleteNotMatching)
					session.multipartAbortUpload(up.getUpload());
			}
		}
		return result;
	}
	
}
