/*
 * Carries a TrapError code with a message and an optional cause; toString puts the code before the
 * message, while the proxy's main prints getError() and getMessage() itself.
 */
package solrafen.transfer.proxy;

/**
 * An error of the transfer proxy, with its code.
 */
public class TrapException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final TrapError mError;

    public TrapException(TrapError pError, String pMessage)
    {
        this(pError, pMessage, null);
    }

    public TrapException(TrapError pError, String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
        mError = pError;
    }

    public TrapError getError()
    {
        return mError;
    }

    @Override
    public String toString()
    {
        return mError + ": " + getMessage();
    }
}
