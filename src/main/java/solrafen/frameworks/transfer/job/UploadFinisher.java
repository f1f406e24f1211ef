package solrafen.frameworks.transfer.job;

import solrafen.clouds.storage.Connector;
import solrafen.frameworks.job.WaitForAll;
import solrafen.frameworks.transfer.PartialFile;
import solrafen.frameworks.transfer.TransferPart;
import solrafen.frameworks.transfer.UploadTransfer;

import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Completes an upload kept as a partial file once its part jobs are done: when the parts cover
 * the whole file from byte 0, the subclass consolidates them into the target. A section lists the
 * stored parts of all sections, and leaves the completion to a later one while some are missing
 * (result null). The result is the completed transfer.
 */
public abstract class UploadFinisher extends BaseTransferJob<UploadTransfer>
{
    private static final Logger sLog = LoggerFactory.getLogger(UploadFinisher.class);

    private final Connector mConnector;
    private final UploadTransfer mUpload;
    private final BaseWriteJob<TransferPart>[] mParts;
    private volatile UploadTransfer mResult;

    public UploadFinisher(Connector pConnector, UploadTransfer pUpload, BaseWriteJob<TransferPart>[] pParts)
    {
        super(-2L);
        mConnector = pConnector;
        mUpload = pUpload;
        mParts = pParts;
    }

    /** @return the parts stored for the partial */
    protected abstract TransferPart[] listTransferParts(PartialFile pPartial) throws Exception;

    protected abstract boolean fileExists(URI pPath) throws Exception;

    /** Makes the target from the upload's final parts. */
    protected abstract void consolidateParts() throws Exception;

    @Override
    protected void runImpl() throws Throwable
    {
        WaitForAll waitForParts = new WaitForAll(mParts, true);
        waitForParts.run();
        if (!waitForParts.hasCompleted()) {
            throw waitForParts.getError() != null ? waitForParts.getError()
                : new IOException("Parts of the upload to [" + getTarget() + "] were cancelled.");
        }
        for (BaseWriteJob<TransferPart> part : mParts) {
            mUpload.addPart(part.getResult());
        }
        PartialFile partial = mUpload.getPartialFile();
        boolean section = mUpload.getTransferSection() != null;
        // the parts contiguous from byte 0; a section sees those of all sections
        UploadTransfer whole = new UploadTransfer(partial, null, null, null,
            section ? listTransferParts(partial) : mUpload.getParts(), true);
        long size = partial.getFinalSize();
        if (size >= 0 && whole.getLowestContiguousByte() != size) {
            String msg = "Upload to [" + getTarget() + "] has [" + whole.getLowestContiguousByte()
                         + "] of [" + size + "] bytes";
            if (!section) {
                throw new IOException(msg);
            }
            sLog.info("{}: left to complete to another section.", msg);
            return;
        }
        mUpload.setFinalMultipartParts(whole.getParts());
        try {
            consolidateParts();
        } catch (Exception e) {
            // done anyway if the target exists and the partial is gone (e.g. another section did it)
            if (!fileExists(getTarget()) || fileExists(partial.getPartialPath())) {
                throw e;
            }
        }
        mResult = mUpload;
    }

    private URI getTarget()
    {
        return mUpload.getPartialFile().getTargetPath();
    }

    @Override
    public UploadTransfer getResult()
    {
        return mResult;
    }

    protected Connector getConnector()
    {
        return mConnector;
    }

    public UploadTransfer getUploadTransfer()
    {
        return mUpload;
    }
}
