package solrafen.clouds.aws.s3.proc;

import solrafen.clouds.aws.s3.S3Acl;
import solrafen.clouds.aws.s3.StorageSession;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.transfer.proc.UploadFileCall;
import solrafen.frameworks.transfer.proc.WriteCall;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.jets3t.service.ServiceException;
import org.jets3t.service.model.StorageObject;

/**
 * Upload a file. 
 * 
 */
public class UploadFile extends UploadFileCall<StorageObject, ServiceException> implements WriteCall<StorageObject> {

	/** The ACL for the new file. */
	private final S3Acl mS3Acl;

	/** The meta data for the new file. */
	private final Map<String, Object> mMetaData;

	/**
	 * 
	 * @param pSession
	 *            The AWS Session.
	 * @param pTranslator
	 *            An error code translator.
	 * @param pDestURI
	 *            The uri of the new file.
	 * @param pSize
	 *            The size of the file to upload.
	 * @param pS3Acl
	 *            The ACL for the new file.
	 * @param pMetaData
	 *            The meta data for the new file.
	 */
	public UploadFile(StorageSession pSession, ErrorTranslator pTranslator, URI pDestURI, long pSize, S3Acl pS3Acl, Map<String, Object> pMetaData) {
		// Stores the ACL and metadata exactly as given. They are only read when call() runs, not
		// when the job is built.
		super(pSession, pTranslator, pDestURI, pSize);
		mS3Acl = pS3Acl;
		mMetaData = pMetaData;
	}

	/** {@inheritDoc} */
	@Override
	protected StorageSession getConnector() {
		// The cast holds because the constructor only accepts a StorageSession and hands it to
		// super as the connector.
		return (StorageSession) super.getConnector();
	}

	/** {@inheritDoc} */
	@Override
	public StorageObject call() throws ServiceException, IOException {
		// Streams getSize() bytes from the superclass stream to getUri() in a single request,
		// applying the stored ACL and metadata.
		return getConnector().upload(getStream(), getUri(), getSize(), mS3Acl, mMetaData);
	}
}
