package solrafen.transfer.proxy.session;

import java.util.Properties;

/**
 * Settings of a proxy session, as the proxy was started with them.
 */
public class SessionConfig
{
    private final Properties mProperties;

    public SessionConfig(Properties pProperties)
    {
        mProperties = pProperties == null ? new Properties() : pProperties;
    }

    public Properties getProperties()
    {
        return mProperties;
    }

    @Override
    public String toString()
    {
        return mProperties.toString();
    }
}
