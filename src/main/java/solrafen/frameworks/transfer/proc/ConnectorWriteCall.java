package solrafen.frameworks.transfer.proc;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.job.JobRetryHandler;

import java.io.InputStream;

/**
 * Base of the calls that write getSize() bytes of the stream of each attempt through a connector.
 *
 * @param <O> the connector's object type
 * @param <E> the connector's service error type
 */
public abstract class ConnectorWriteCall<O, E extends Exception>
{
    private final AbstractConnector<O, E> mConnector;
    private final ErrorTranslator mTranslator;
    private final long mSize;
    private volatile InputStream mStream;

    protected ConnectorWriteCall(AbstractConnector<O, E> pConnector, ErrorTranslator pTranslator, long pSize)
    {
        mConnector = pConnector;
        mTranslator = pTranslator;
        mSize = pSize;
    }

    protected AbstractConnector<O, E> getConnector()
    {
        return mConnector;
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
