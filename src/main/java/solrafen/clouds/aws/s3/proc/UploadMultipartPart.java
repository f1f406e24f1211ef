package solrafen.clouds.aws.s3.proc;

import solrafen.clouds.aws.s3.S3Session;
import solrafen.clouds.aws.s3.model.S3UploadObject;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.transfer.proc.UploadPartCall;
import solrafen.frameworks.transfer.proc.WriteCall;

import java.io.IOException;

import org.jets3t.service.ServiceException;
import org.jets3t.service.model.MultipartPart;
import org.jets3t.service.model.MultipartUpload;
import org.jets3t.service.model.StorageObject;

/**
 * Upload a multi part chunk to cloud storage. 
 *
 */
public class UploadMultipartPart extends UploadPartCall<StorageObject, ServiceException> implements WriteCall<MultipartPart> {

	/**
	 * 
	 * @param pSession
	 *            The AWS Session.
	 * @param pTranslator
	 *            An error code translator.
	 * @param pUpload
	 *            The multipart upload.
	 * @param pPartIndex
	 *            The part number (zero based).
	 * @param pPartLength
	 *            The size of the part.
	 */
	public UploadMultipartPart(S3Session pSession, ErrorTranslator pTranslator, S3UploadObject pUpload, int pPartIndex, long pPartLength) {
		// pPartIndex is zero based here. The conversion to a storage part number happens in
		// call(), not at construction.
		super(pSession, pTranslator, pUpload, pPartIndex, pPartLength);
	}

	/** {@inheritDoc} */
	@Override
	protected S3Session getConnector() {
		return (S3Session) super.getConnector();
	}

	/** {@inheritDoc} */
	@Override
	protected S3UploadObject getUpload() {
		// The cast holds because the constructor only accepts an S3UploadObject for pUpload.
		return (S3UploadObject) super.getUpload();
	}

	/** {@inheritDoc} */
	@Override
	public MultipartPart call() throws ServiceException, IOException {
		// S3 part numbers start at 1, so the zero-based index is shifted by one. For example,
		// index 0 uploads as part 1 and index 4 uploads as part 5.
		// jets3t appends the part to the upload's plain list: it is given a copy, and parallel parts
		// append to the real list one at a time (MultipartUploadFinish completes from it).
		MultipartUpload upload = getUpload().getUpload();
		MultipartPart part = getConnector().multipartUploadPart(new MultipartUpload(upload.getUploadId(), upload.getBucketName(), upload.getObjectKey()), getPartIndex() + 1, getStream(), getSize());
		synchronized (upload) { upload.addMultipartPartToUploadedList(part); }
		return part;
	}

}
