package solrafen.clouds.ibm.icos.oauth;

/**
 * Checked exception for IBM OAuth errors.
 */
public class IbmOAuthException
        extends Exception
{
    /**
     * The cause is null when the failure is an IAM error reply rather than a thrown exception.
     */
    public IbmOAuthException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }
}
