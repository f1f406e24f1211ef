package solrafen.frameworks.browse;

/**
 * A failed browse command, with the code that says why.
 */
public class BrowseException extends Exception {
    private final BrowseErrCode mCode;

    public BrowseException(BrowseErrCode pCode, String pMsg) {
        this(pCode, pMsg, null);
    }

    public BrowseException(BrowseErrCode pCode, String pMsg, Throwable pCause) {
        super(pMsg, pCause);
        mCode = pCode;
    }

    public BrowseErrCode getBrowseErrCode() {
        return mCode;
    }
}
