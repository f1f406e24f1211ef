package solrafen.clouds.google.gs.proc;

import solrafen.clouds.google.gs.GsSession;
import solrafen.clouds.google.gs.model.GsTransferPart;
import solrafen.clouds.google.gs.model.GsUploadTransfer;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.transfer.TransferPart;
import solrafen.frameworks.transfer.proc.UploadPartCall;
import solrafen.frameworks.transfer.proc.WriteCall;

import java.io.IOException;

import org.jets3t.service.ServiceException;
import org.jets3t.service.model.GSObject;
import org.jets3t.service.model.StorageObject;

/**
 * Uploads one part of a Google Storage multipart upload, as a segment object named by the
 * upload's segments prefix and the zero-padded part index, and records it in the upload.
 */
public class UploadMultipartPart extends UploadPartCall<StorageObject, ServiceException> implements WriteCall<TransferPart> {

	/**
	 * @param pPartIndex The part index (zero based), also the segment's id.
	 */
	public UploadMultipartPart(GsSession pSession, ErrorTranslator pTranslator, GsUploadTransfer pUpload, int pPartIndex, long pPartLength) {
		super(pSession, pTranslator, pUpload, pPartIndex, pPartLength);
	}

	@Override
	protected GsSession getConnector() {
		return (GsSession) super.getConnector();
	}

	@Override
	protected GsUploadTransfer getUpload() {
		return (GsUploadTransfer) super.getUpload();
	}

	@Override
	public GsTransferPart call() throws ServiceException, IOException {
		GsUploadTransfer upload = getUpload();
		// The zero-padded id keeps the segments in part order for compose.
		String key = upload.getSegmentsPrefix() + GsSession.generateBlockId(getPartIndex());
		GSObject segment = getConnector().upload(upload.getBucket(), key, getStream(), getSize(), null, null);
		GsTransferPart result = new GsTransferPart(getPartIndex(), getSize(), key, segment);
		upload.addPart(result);
		return result;
	}
}
