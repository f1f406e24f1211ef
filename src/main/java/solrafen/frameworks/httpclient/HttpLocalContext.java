package solrafen.frameworks.httpclient;

import solrafen.frameworks.httpclient.tx.TxListener;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The last request a client of {@link HttpClientFactory} executed on a thread, with its context and
 * outcome. It stays open, so that the caller can add the transferred size or its own error, until
 * the thread executes a request with another context or the tx listener shuts down; it is then
 * disposed and reported to the listener.
 */
public class HttpLocalContext {

    private static final Logger sLog = LoggerFactory.getLogger(HttpLocalContext.class);

    final TxListener mListener;
    private volatile HttpUriRequest mRequest;
    private volatile HttpContext mContext;
    private volatile HttpResponse mResponse;
    private volatile Exception mError;
    private volatile boolean mAborted;

    HttpLocalContext(HttpUriRequest pRequest, HttpContext pContext, TxListener pListener) {
        mRequest = pRequest;
        mContext = pContext;
        mListener = pListener;
    }

    /** A new execution within the same context: its outcome replaces the former one. */
    void restart(HttpUriRequest pRequest) {
        mRequest = pRequest;
        mResponse = null;
        mError = null;
    }

    void setResponse(HttpResponse pResponse) {
        mResponse = pResponse;
    }

    /** The context of the request; null once disposed. */
    public HttpContext getHttpContext() {
        return mContext;
    }

    public HttpUriRequest getHttpUriRequest() {
        return mRequest;
    }

    /** The error of the request: the client's, or the one a caller set. */
    public Exception getException() {
        return mError;
    }

    public void setError(Exception pError) {
        mError = pError;
    }

    /** The context that tells whether the work this thread does over HTTP was aborted: this one. */
    public HttpLocalContext getJobHttpContext() {
        return this;
    }

    /** Whether the work was aborted through {@link #abort()}; a failed request is not an aborted one. */
    public boolean isAborted() {
        return mAborted;
    }

    /** Aborts the running request, for work that is cancelled. */
    public void abort() {
        mAborted = true;
        mRequest.abort();
    }

    /**
     * Reports the request to the listener, as failed if an error is set, and clears the context.
     * A request still running (neither response nor error) is not reported.
     */
    synchronized void dispose() {
        HttpContext ctx = mContext;
        mContext = null;
        if (ctx == null || mListener == null || (mResponse == null && mError == null)) {
            return;
        }
        try {
            if (mError != null) {
                mListener.requestFailed(ctx, mRequest, mError);
            } else {
                mListener.requestCompleted(ctx, mRequest, mResponse);
            }
        } catch (RuntimeException e) {
            // it runs in the path of the thread's next request, which must not fail for it
            sLog.warn("Tx listener failed for " + mRequest.getRequestLine() + ": " + e, e);
        }
    }
}
