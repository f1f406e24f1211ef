package solrafen.transfer.proxy.tx;

import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;

/**
 * A request the proxy cannot carry out as asked: bad credentials, a session that can't be made, a
 * target that is in the way.
 */
public class InvalidRequestException extends TrapException
{
    private static final long serialVersionUID = 1L;

    public InvalidRequestException(TrapError pError, String pMessage)
    {
        super(pError, pMessage);
    }

    public InvalidRequestException(TrapError pError, String pMessage, Throwable pCause)
    {
        super(pError, pMessage, pCause);
    }
}
