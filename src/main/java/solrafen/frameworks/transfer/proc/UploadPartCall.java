package solrafen.frameworks.transfer.proc;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.job.JobRetryHandler;
import solrafen.frameworks.transfer.UploadResume;

import java.io.InputStream;

/**
 * Base of the calls that write one part of a multipart upload.
 *
 * @param <O> the connector's object type
 * @param <E> the connector's service error type
 */
public abstract class UploadPartCall<O, E extends Exception>
{
    private final AbstractConnector<O, E> mConnector;
    private final ErrorTranslator mTranslator;
    private final UploadResume<?> mUpload;
    private final int mPartIndex;
    private final long mPartLength;
    private volatile InputStream mStream;

    /**
     * @param pPartIndex zero-based index of the part in the whole upload
     */
    public UploadPartCall(AbstractConnector<O, E> pConnector, ErrorTranslator pTranslator,
                          UploadResume<?> pUpload, int pPartIndex, long pPartLength)
    {
        mConnector = pConnector;
        mTranslator = pTranslator;
        mUpload = pUpload;
        mPartIndex = pPartIndex;
        mPartLength = pPartLength;
    }

    protected AbstractConnector<O, E> getConnector()
    {
        return mConnector;
    }

    protected UploadResume<?> getUpload()
    {
        return mUpload;
    }

    public int getPartIndex()
    {
        return mPartIndex;
    }

    protected long getSize()
    {
        return mPartLength;
    }

    protected InputStream getStream()
    {
        return mStream;
    }

    public void setStream(InputStream pStream)
    {
        mStream = pStream;
    }

    public ErrorTranslator getErrorTranslator()
    {
        return mTranslator;
    }

    public JobRetryHandler getRetryHandler()
    {
        return mConnector.getJobRetryHandler();
    }
}
