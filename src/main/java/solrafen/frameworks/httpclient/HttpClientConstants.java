/*
 * Property keys of the HTTP client settings, read and written by HttpClientConfig; the shared
 * "httpclient." prefix keeps them apart from other keys in one Properties set.
 */
package solrafen.frameworks.httpclient;

/** Property keys of {@link HttpClientConfig}; they are jets3t's names for the same settings. */
public interface HttpClientConstants {
    /**
     * Both timeout keys take milliseconds, as their names say.
     */
    String HTTPCLIENT_CONNECTION_TIMEOUT_PROP = "httpclient.connection-timeout-ms";
    String HTTPCLIENT_SOCKET_TIMEOUT_PROP = "httpclient.socket-timeout-ms";
    String HTTPCLIENT_RETRY_MAX_PROP = "httpclient.retry-max";
    String HTTPCLIENT_MAX_CONNECTIONS_PROP = "httpclient.max-connections";
    String HTTPCLIENT_USER_AGENT_PROP = "httpclient.useragent";
    String HTTPCLIENT_PROXY_HOST_PROP = "httpclient.proxy-host";
    String HTTPCLIENT_PROXY_PORT_PROP = "httpclient.proxy-port";
    String HTTPCLIENT_PROXY_USER_PROP = "httpclient.proxy-user";
    String HTTPCLIENT_PROXY_PASSWORD_PROP = "httpclient.proxy-password";
}
