/*
 * Holds the settings of the clients HttpClientFactory builds, mostly in package-private fields
 * that the factory reads directly. The BaseConfig constructor calls initFrom, which sets the
 * defaults and then applies the keys present through read. updateFrom reaches read again, so
 * absent keys keep their current values. No field may have an initializer: it would run after the
 * super constructor and reset what initFrom read.
 */
package solrafen.frameworks.httpclient;

import solrafen.frameworks.config.BaseConfig;
import solrafen.frameworks.config.ConfigProps;

import java.util.Properties;

/** Settings of the HTTP clients made by {@link HttpClientFactory}. */
public class HttpClientConfig extends BaseConfig implements HttpClientConstants {

    int mConnectionTimeoutMs;
    int mSocketTimeoutMs;
    private int mRetryMax;
    int mMaxConnections;
    private String mUserAgent;
    String mProxyHost;
    int mProxyPort;
    String mProxyUser;
    String mProxyPassword;

    public HttpClientConfig(Properties pProps) {
        super(pProps);
    }

    @Override
    protected void initFrom(ConfigProps pProps) {
        super.initFrom(pProps);
        // Defaults are 60 s for connecting and for socket reads, 5 retries and 20 pooled
        // connections; the string settings stay null.
        mConnectionTimeoutMs = 60000;
        mSocketTimeoutMs = 60000;
        mRetryMax = 5;
        mMaxConnections = 20;
        // -1 leaves the proxy port unset, and HttpClient then takes the scheme's default port.
        mProxyPort = -1;
        read(pProps);
    }

    @Override
    protected void doUpdateFrom(ConfigProps pProps) {
        super.doUpdateFrom(pProps);
        read(pProps);
    }

    /** Absent keys keep the current values. */
    private void read(ConfigProps pProps) {
        // Ints are parsed as longs and then cast, so an out-of-range value wraps: "4294967296"
        // reads as 0. A value that is not a number logs a warning and keeps the current one.
        mConnectionTimeoutMs = pProps.getIntProperty(HTTPCLIENT_CONNECTION_TIMEOUT_PROP, mConnectionTimeoutMs);
        mSocketTimeoutMs = pProps.getIntProperty(HTTPCLIENT_SOCKET_TIMEOUT_PROP, mSocketTimeoutMs);
        mRetryMax = pProps.getIntProperty(HTTPCLIENT_RETRY_MAX_PROP, mRetryMax);
        mMaxConnections = pProps.getIntProperty(HTTPCLIENT_MAX_CONNECTIONS_PROP, mMaxConnections);
        // Strings are trimmed, and a present but blank value becomes "" rather than keeping the
        // current value.
        mUserAgent = pProps.getStringProperty(HTTPCLIENT_USER_AGENT_PROP, mUserAgent);
        mProxyHost = pProps.getStringProperty(HTTPCLIENT_PROXY_HOST_PROP, mProxyHost);
        mProxyPort = pProps.getIntProperty(HTTPCLIENT_PROXY_PORT_PROP, mProxyPort);
        mProxyUser = pProps.getStringProperty(HTTPCLIENT_PROXY_USER_PROP, mProxyUser);
        mProxyPassword = pProps.getStringProperty(HTTPCLIENT_PROXY_PASSWORD_PROP, mProxyPassword);
    }

    @Override
    protected void doToProperties(Properties pProps) {
        super.doToProperties(pProps);
        pProps.setProperty(HTTPCLIENT_CONNECTION_TIMEOUT_PROP, String.valueOf(mConnectionTimeoutMs));
        pProps.setProperty(HTTPCLIENT_SOCKET_TIMEOUT_PROP, String.valueOf(mSocketTimeoutMs));
        pProps.setProperty(HTTPCLIENT_RETRY_MAX_PROP, String.valueOf(mRetryMax));
        pProps.setProperty(HTTPCLIENT_MAX_CONNECTIONS_PROP, String.valueOf(mMaxConnections));
        pProps.setProperty(HTTPCLIENT_PROXY_PORT_PROP, String.valueOf(mProxyPort));
        // Numbers are always written, but each of these key/value pairs only when its value is
        // non-null, since Properties refuses null values.
        String[][] strings = { { HTTPCLIENT_USER_AGENT_PROP, mUserAgent }, { HTTPCLIENT_PROXY_HOST_PROP, mProxyHost },
                { HTTPCLIENT_PROXY_USER_PROP, mProxyUser }, { HTTPCLIENT_PROXY_PASSWORD_PROP, mProxyPassword } };
        for (String[] s : strings) {
            if (s[1] != null) {
                pProps.setProperty(s[0], s[1]);
            }
        }
    }

    @Override
    public HttpClientConfig clone() {
        // The shallow copy is enough because every field is a primitive or an immutable String.
        return (HttpClientConfig) super.clone();
    }

    public boolean hasUserAgent() {
        return mUserAgent != null && mUserAgent.trim().length() > 0;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public void setUserAgent(String pUserAgent) {
        mUserAgent = pUserAgent;
    }

    /** How often the client retries a request that failed with an I/O error. */
    public int getRetryMax() {
        return mRetryMax;
    }

    /** 0 waits forever. */
    public void setSocketTimeoutMs(int pSocketTimeoutMs) {
        // The factory reads this only when it builds a client, so clients made earlier keep their
        // timeout.
        mSocketTimeoutMs = pSocketTimeoutMs;
    }

    public boolean hasProxySettings() {
        return mProxyHost != null && mProxyHost.length() > 0;
    }
}
