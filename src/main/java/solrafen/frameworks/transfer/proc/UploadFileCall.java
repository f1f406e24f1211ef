package solrafen.frameworks.transfer.proc;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.job.JobRetryHandler;

import java.io.InputStream;
import java.net.URI;

/**
 * Base of the calls that write a whole object of a known size to a URI.
 *
 * @param <O> the connector's object type
 * @param <E> the connector's service error type
 */
public abstract class UploadFileCall<O, E extends Exception>
{
    private final AbstractConnector<O, E> mConnector;
    private final ErrorTranslator mTranslator;
    private final URI mUri;
    private final long mSize;
    private volatile InputStream mStream;

    public UploadFileCall(AbstractConnector<O, E> pConnector, ErrorTranslator pTranslator, URI pDestUri, long pSize)
    {
        mConnector = pConnector;
        mTranslator = pTranslator;
        mUri = pDestUri;
        mSize = pSize;
    }

    protected AbstractConnector<O, E> getConnector()
    {
        return mConnector;
    }

    protected URI getUri()
    {
        return mUri;
    }

    protected long getSize()
    {
        return mSize;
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
