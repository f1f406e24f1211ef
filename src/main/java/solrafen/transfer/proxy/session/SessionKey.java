package solrafen.transfer.proxy.session;

import java.net.URI;

/**
 * What a proxy session is opened for: the target URI, with the credentials as its user info
 * (id:secret), or a storage-access URI.
 */
public class SessionKey
{
    private final URI mURI;

    public SessionKey(URI pURI)
    {
        mURI = pURI;
    }

    public URI getURI()
    {
        return mURI;
    }

    @Override
    public boolean equals(Object pOther)
    {
        return pOther instanceof SessionKey && mURI.equals(((SessionKey) pOther).mURI);
    }

    @Override
    public int hashCode()
    {
        return mURI.hashCode();
    }
}
