package solrafen.frameworks.transfer.proc;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.job.ErrorTranslator;

import java.net.URI;

/**
 * Base of the calls that write a whole object of a known size to a URI.
 *
 * @param <O> the connector's object type
 * @param <E> the connector's service error type
 */
public abstract class UploadFileCall<O, E extends Exception> extends ConnectorWriteCall<O, E>
{
    private final URI mUri;

    public UploadFileCall(AbstractConnector<O, E> pConnector, ErrorTranslator pTranslator, URI pDestUri, long pSize)
    {
        super(pConnector, pTranslator, pSize);
        mUri = pDestUri;
    }

    protected URI getUri()
    {
        return mUri;
    }
}
