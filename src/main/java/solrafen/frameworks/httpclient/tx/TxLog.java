package solrafen.frameworks.httpclient.tx;

import solrafen.frameworks.httpclient.AsHttpCtxConstants;
import solrafen.frameworks.httpclient.HttpThreadLocal;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes one tab-separated line per request to the "solrafen.frameworks.httpclient.tx.TxLog"
 * logger, after the column headers of the subclass. A line is written once the request's
 * thread-local context is disposed, so it holds the size the caller set after the transfer.
 */
public abstract class TxLog implements TxListener {

    private static final Logger sLog = LoggerFactory.getLogger(TxLog.class);

    private long mCount;

    protected abstract String getColumnHeaders();

    protected abstract TxLogRecord buildTxLogRecord(HttpContext pContext, HttpUriRequest pMeth, HttpResponse pResponse);

    protected abstract TxLogRecord buildTxLogRecord(HttpContext pContext, HttpUriRequest pMeth, Exception pError);

    @Override
    public void requestCompleted(HttpContext pContext, HttpUriRequest pRequest, HttpResponse pResponse) {
        write(buildTxLogRecord(pContext, pRequest, pResponse));
    }

    @Override
    public void requestFailed(HttpContext pContext, HttpUriRequest pRequest, Exception pError) {
        write(buildTxLogRecord(pContext, pRequest, pError));
    }

    /** Writes the requests not reported yet; the log stays usable, as it may be shared. */
    @Override
    public void shutDown() {
        HttpThreadLocal.endAll(this);
    }

    private synchronized void write(TxLogRecord pRecord) {
        if (mCount++ == 0) {
            sLog.info(getColumnHeaders());
        }
        sLog.info(mCount + "\t" + pRecord);
    }

    /**
     * One request: method, http-code, host, path, query, two request ids, server date, ETag, ip,
     * size, t-millis and Mbps, then the error message of a failed request. Absent values are "-".
     */
    protected static class TxLogRecord implements AsHttpCtxConstants {

        private final HttpContext mContext;
        private final HttpUriRequest mMeth;
        private final HttpResponse mResponse;
        private final Exception mException;

        protected TxLogRecord(HttpContext pContext, HttpUriRequest pMeth, HttpResponse pResponse) {
            this(pContext, pMeth, pResponse, null);
        }

        protected TxLogRecord(HttpContext pContext, HttpUriRequest pMeth, Exception pException) {
            this(pContext, pMeth, null, pException);
        }

        private TxLogRecord(HttpContext pContext, HttpUriRequest pMeth, HttpResponse pResponse, Exception pException) {
            mContext = pContext;
            mMeth = pMeth;
            mResponse = pResponse;
            mException = pException;
        }

        /** Null for a record of a response. */
        protected Exception getException() {
            return mException;
        }

        /** Null for a record of an error. */
        protected HttpResponse getResponse() {
            return mResponse;
        }

        /** The status of a failed request: the last one received, or -1. */
        protected int getResponseErrorCode() {
            Integer status = (Integer) mContext.getAttribute(CTX_HTTP_STATUS);
            return status == null ? -1 : status;
        }

        protected String getRequestId() {
            return null;
        }

        protected String getRequestId2() {
            return null;
        }

        protected String getErrorServerDate() {
            return null;
        }

        protected String getErrorETag() {
            return null;
        }

        protected String getErrorMessage() {
            return String.valueOf(mException);
        }

        private String header(String pName) {
            Header h = mResponse.getFirstHeader(pName);
            return h == null ? null : h.getValue();
        }

        @Override
        public String toString() {
            URI uri = mMeth.getURI();
            Long size = (Long) mContext.getAttribute(CTX_SIZE);
            Long start = (Long) mContext.getAttribute(CTX_START_TIME);
            Long end = (Long) mContext.getAttribute(CTX_END_TIME);
            Long millis = start == null || end == null ? null : end - start;
            String mbps = size == null || millis == null || millis <= 0 ? null : String.format("%.3f", size * 8.0 / (millis * 1000.0));
            boolean ok = mResponse != null;
            List<Object> values = new ArrayList<Object>(Arrays.asList(mMeth.getMethod(),
                    ok ? mResponse.getStatusLine().getStatusCode() : getResponseErrorCode(), uri.getHost(), uri.getRawPath(),
                    uri.getRawQuery(), getRequestId(), getRequestId2(), ok ? header("Date") : getErrorServerDate(),
                    ok ? header("ETag") : getErrorETag(), mContext.getAttribute(CTX_REMOTE_ADDRESS), size, millis, mbps));
            if (!ok) {
                values.add(getErrorMessage());
            }
            return values.stream().map(v -> v == null ? "-" : v.toString()).collect(Collectors.joining("\t"));
        }
    }
}
