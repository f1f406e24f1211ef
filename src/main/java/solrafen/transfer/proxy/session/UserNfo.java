package solrafen.transfer.proxy.session;

/**
 * Access id and secret from the user info (id:secret) of a session key's URI; "" when absent,
 * never null.
 */
public class UserNfo
{
    private final String mAccessId;
    private final String mSecretKey;

    /**
     * @param pDecode true to percent-decode the user info, false to take it as written
     */
    public UserNfo(SessionKey pKey, boolean pDecode)
    {
        String info = pDecode ? pKey.getURI().getUserInfo() : pKey.getURI().getRawUserInfo();
        int colon = info == null ? -1 : info.indexOf(':');
        mAccessId = info == null ? "" : colon < 0 ? info : info.substring(0, colon);
        mSecretKey = colon < 0 ? "" : info.substring(colon + 1);
    }

    public String getAccessId()
    {
        return mAccessId;
    }

    public String getSecretKey()
    {
        return mSecretKey;
    }
}
