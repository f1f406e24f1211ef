/*
 * Finishes a Google Storage upload: the base UploadFinisher drives the steps, and these overrides
 * carry out existence checks, deletion, part listing and consolidation through a single
 * GsMultiparts helper. The helper is created on first use from the session and the executor given
 * at construction. consolidateParts records the transfer's current parts as its final multipart
 * parts and then asks the helper to finalize the upload, so the part set held at that moment is
 * the one finalized.
 */
package solrafen.clouds.google.gs.job;

import solrafen.clouds.google.gs.GsMultiparts;
import solrafen.clouds.google.gs.GsSession;
import solrafen.clouds.google.gs.model.GsPartialFile;
import solrafen.clouds.google.gs.model.GsTransferPart;
import solrafen.clouds.google.gs.model.GsUploadTransfer;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.transfer.PartialFile;
import solrafen.frameworks.transfer.TransferPart;
import solrafen.frameworks.transfer.job.BaseWriteJob;
import solrafen.frameworks.transfer.job.UploadFinisher;

import java.io.IOException;
import java.net.URI;

import org.jets3t.service.ServiceException;

//-----------------------------------------------------------------------------
/**
 * Cleans up the end of an 'upload', and completes (or aborts) it.
 */
public class GsUploadFinisher extends UploadFinisher
{
    //-------------------------------------------------------------------------
    
    private final JobExecutor mExecutor;
    /**
     * Stays null until the first getMultiparts call; every helper-backed method goes through that
     * getter, so reading this field directly could see null.
     */
    private GsMultiparts mMultiparts;
        
    //-------------------------------------------------------------------------

    public GsUploadFinisher(GsSession pConnector,
                            JobExecutor pExecutor,
                            GsUploadTransfer pUpload,
                            BaseWriteJob<TransferPart>[] pParts)
    {
        super(pConnector, pUpload, pParts);
        // In this class the executor is used only to build the GsMultiparts helper in
        // getMultiparts.
        mExecutor = pExecutor;
    }

    //-------------------------------------------------------------------------

    @Override
    protected GsSession getConnector()
    {
        // The constructor only accepts a GsSession, so this downcast holds as long as the base
        // class returns the connector it was given.
        return (GsSession)super.getConnector();
    }
    
    //------------------------------------------------------------------------
    
    @Override
    public GsUploadTransfer getUploadTransfer()
    {
        return (GsUploadTransfer)super.getUploadTransfer();
    }
    
    //------------------------------------------------------------------------
    
    GsMultiparts getMultiparts()
    {
        if (mMultiparts == null)
        {
            // Unlike the upload starter, which uses the single-argument constructor, the finisher
            // hands its executor to the helper.
            mMultiparts = new GsMultiparts(getConnector(), mExecutor);
        }
        return mMultiparts;
    }
    
    //------------------------------------------------------------------------

    protected void deleteFile(URI pUri) throws IOException, ServiceException
    {
        getMultiparts().deleteFile(pUri);
    }
    
    //------------------------------------------------------------------------

    protected boolean fileExists(URI pFinalPath) throws IOException, ServiceException
    {
        return getMultiparts().fileExists(pFinalPath);
    }
    
    //------------------------------------------------------------------------

    @Override
    protected GsTransferPart[] listTransferParts(PartialFile pPartial)
                                                    throws IOException, ServiceException
    {
        // The partial must be a GsPartialFile; any other PartialFile makes this cast throw
        // ClassCastException.
        return getMultiparts().listParts((GsPartialFile)pPartial);
    }

    //------------------------------------------------------------------------

    protected void consolidateParts() throws IOException, ServiceException
    {
        GsUploadTransfer upload = getUploadTransfer();
        // The parts held right now become the final multipart list, so the helper finalizes
        // exactly this set.
        upload.setFinalMultipartParts(upload.getParts());
        getMultiparts().finalizeMultipartUpload(upload);
    }
}
//-----------------------------------------------------------------------------
