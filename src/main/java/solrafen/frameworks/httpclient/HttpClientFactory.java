/*
 * Builds pooled HttpClient 4 clients, reading the pool size, timeouts, user agent and proxy from
 * the config once per client. Every execute goes through HttpThreadLocal.begin and stamps the
 * start time. It then delegates to DefaultHttpClient, records the status and the response or error
 * on both the context and the thread-local record, and stamps the end time. An interceptor adds
 * the server address, and proxy credentials go into the caller's provider or the client's own.
 */
package solrafen.frameworks.httpclient;

import solrafen.frameworks.httpclient.tx.TxListener;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpInetConnection;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.params.SyncBasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Makes pooled HttpClient 4 clients from an {@link HttpClientConfig}. Each execution registers the
 * request in {@link HttpThreadLocal} and records the {@link AsHttpCtxConstants} attributes on its
 * context; the tx listener hears of the request once its thread-local context is disposed.
 */
@SuppressWarnings("deprecation")
public class HttpClientFactory implements AsHttpCtxConstants {

    private final HttpClientConfig mConfig;

    public HttpClientFactory(HttpClientConfig pConfig) {
        mConfig = pConfig;
    }

    /** Timeouts, user agent and proxy of the config. Only these params reach the client. */
    protected HttpParams createDefaultHttpParams() {
        HttpParams result = new SyncBasicHttpParams();
        HttpProtocolParams.setVersion(result, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setConnectionTimeout(result, mConfig.mConnectionTimeoutMs);
        HttpConnectionParams.setSoTimeout(result, mConfig.mSocketTimeoutMs);
        // Disables Nagle's algorithm, so small request writes are sent at once instead of being
        // held back.
        HttpConnectionParams.setTcpNoDelay(result, true);
        if (mConfig.hasUserAgent()) {
            // Trimmed here as well, because a value set through setUserAgent is not trimmed on the
            // way in.
            HttpProtocolParams.setUserAgent(result, mConfig.getUserAgent().trim());
        }
        if (mConfig.hasProxySettings()) {
            result.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(mConfig.mProxyHost, mConfig.mProxyPort));
        }
        return result;
    }

    public HttpClient createHttpClient(HttpRequestRetryHandler pRetryHandler, CredentialsProvider pCredentials) {
        return createHttpClient(pRetryHandler, pCredentials, null);
    }

    /**
     * @param pRetryHandler null keeps HttpClient's default handler
     * @param pCredentials null keeps the client's own provider
     * @param pTxListener hears of every request; may be null
     */
    public HttpClient createHttpClient(HttpRequestRetryHandler pRetryHandler, CredentialsProvider pCredentials,
            final TxListener pTxListener) {
        // Total and per-route limits are equal, so one host may take the whole pool: 20
        // connections by default.
        PoolingClientConnectionManager cm = new PoolingClientConnectionManager();
        cm.setMaxTotal(mConfig.mMaxConnections);
        cm.setDefaultMaxPerRoute(mConfig.mMaxConnections);
        DefaultHttpClient result = new DefaultHttpClient(cm, createDefaultHttpParams()) {

            @Override
            public CloseableHttpResponse execute(HttpUriRequest pRequest, HttpContext pContext) throws IOException {
                // A call without a context gets a fresh one, so the attributes below always have a
                // place to go.
                HttpContext ctx = pContext == null ? new BasicHttpContext() : pContext;
                HttpLocalContext local = HttpThreadLocal.begin(pRequest, ctx, pTxListener);
                // Only the first execution with a given context sets the start time, so a retry
                // that reuses the context spans all attempts. For example, starting at 1000,
                // failing at 1500, then retrying and ending at 2300 gives a start of 1000 and an
                // end of 2300.
                if (ctx.getAttribute(CTX_START_TIME) == null) {
                    ctx.setAttribute(CTX_START_TIME, System.currentTimeMillis());
                }
                try {
                    CloseableHttpResponse response = super.execute(pRequest, ctx);
                    // Each execution overwrites these, so the status and status line describe the
                    // last response.
                    ctx.setAttribute(CTX_HTTP_STATUS, response.getStatusLine().getStatusCode());
                    ctx.setAttribute(CTX_HTTP_STATUS_LINE, response.getStatusLine());
                    local.setResponse(response);
                    return response;
                } catch (IOException | RuntimeException e) {
                    local.setError(e);
                    throw e;
                } finally {
                    // This runs on success and on failure alike, so every execution leaves an end
                    // time.
                    ctx.setAttribute(CTX_END_TIME, System.currentTimeMillis());
                }
            }
        };
        // the connection is open once the request interceptors run
        result.addRequestInterceptor(new HttpRequestInterceptor() {

            @Override
            public void process(HttpRequest pRequest, HttpContext pContext) {
                // Set on each request that reaches an inet connection with a known remote address;
                // otherwise the attribute keeps any earlier value in the same context.
                Object conn = pContext.getAttribute(ExecutionContext.HTTP_CONNECTION);
                if (conn instanceof HttpInetConnection && ((HttpInetConnection) conn).getRemoteAddress() != null) {
                    pContext.setAttribute(CTX_REMOTE_ADDRESS, ((HttpInetConnection) conn).getRemoteAddress().getHostAddress());
                }
            }
        });
        if (pRetryHandler != null) {
            result.setHttpRequestRetryHandler(pRetryHandler);
        }
        // When the caller supplies a provider, the proxy credentials are written into that object,
        // so the caller's provider is changed.
        CredentialsProvider credentials = pCredentials == null ? result.getCredentialsProvider() : pCredentials;
        if (mConfig.hasProxySettings() && mConfig.mProxyUser != null) {
            // Scoped to the proxy host and port, so these credentials are offered only to the
            // proxy; with port -1, AuthScope matches any port.
            credentials.setCredentials(new AuthScope(mConfig.mProxyHost, mConfig.mProxyPort),
                    new UsernamePasswordCredentials(mConfig.mProxyUser, mConfig.mProxyPassword));
        }
        result.setCredentialsProvider(credentials);
        return result;
    }
}
