package solrafen.frameworks.transfer.proc;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.transfer.UploadResume;

/**
 * Base of the calls that write one part of a multipart upload.
 *
 * @param <O> the connector's object type
 * @param <E> the connector's service error type
 */
public abstract class UploadPartCall<O, E extends Exception> extends ConnectorWriteCall<O, E>
{
    private final UploadResume<?> mUpload;
    private final int mPartIndex;

    /**
     * @param pPartIndex zero-based index of the part in the whole upload
     */
    public UploadPartCall(AbstractConnector<O, E> pConnector, ErrorTranslator pTranslator,
                          UploadResume<?> pUpload, int pPartIndex, long pPartLength)
    {
        super(pConnector, pTranslator, pPartLength);
        mUpload = pUpload;
        mPartIndex = pPartIndex;
    }

    protected UploadResume<?> getUpload()
    {
        return mUpload;
    }

    public int getPartIndex()
    {
        return mPartIndex;
    }
}
