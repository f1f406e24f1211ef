/*
 * Extends the S3 transaction logger for ICOS by supplying the X-Clv-Request-Id value as the second
 * request id of each log record. Both buildTxLogRecord overrides create an IcosTxLogRecord, one
 * from a response and one from an error, and getColumnHeaders returns the header line that names
 * this extra column.
 */
package solrafen.clouds.ibm.icos.tx;

import solrafen.clouds.aws.s3.tx.S3TxLogger;
import solrafen.frameworks.httpclient.tx.TxLog;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.jets3t.service.ServiceException;

/**
 * Subclass to S3TxLogger that supports the extra header logging needed for IBMs ICOS
 */
public class IcosTxLogger extends S3TxLogger {

    private static final String CLV_REQUEST_ID = "X-Clv-Request-Id";

    @Override
    protected String getColumnHeaders() {
        // The header line comes from the record class so the column list stays next to the code
        // that fills the values.
        return IcosTxLogRecord.getColumnHeaders();
    }

    @Override
    protected TxLog.TxLogRecord buildTxLogRecord(HttpContext pContext, HttpUriRequest pMeth, HttpResponse pResponse) {
        return new IcosTxLogRecord(pContext, pMeth, pResponse);
    }

    @Override
    protected TxLog.TxLogRecord buildTxLogRecord(HttpContext pContext, HttpUriRequest pMeth, Exception pError) {
        // Expects pError to be a jets3t ServiceException; any other exception type fails this cast
        // with ClassCastException.
        return new IcosTxLogRecord(pContext, pMeth, (ServiceException) pError);
    }

    /**
     * Tx Log Record for IBM ICOS.  Adds the IBM request id response header to the audit log.
     */
    protected static class IcosTxLogRecord extends S3TxLogRecord {
        IcosTxLogRecord(HttpContext pContext, HttpUriRequest pMeth, HttpResponse pResponse) {
            super(pContext, pMeth, pResponse);
        }

        IcosTxLogRecord(HttpContext pContext, HttpUriRequest pMeth, ServiceException pException) {
            super(pContext, pMeth, pException);
        }

        // @formatter:off
        public static String getColumnHeaders() {
            // Tab-separated; x-clv-request-id sits right after x-amz-request-id.
            return "#\t method\t http-code\t host\t path\t query\t x-amz-request-id\t x-clv-request-id" + "\t server-date\t ETag"
                    + "\t ip\t size(bytes)\t t-millis\t Mbps ";
        }

        // @formatter:on

        @Override
        protected String getRequestId2() {
            // With a response, uses the first X-Clv-Request-Id header, or null when it is absent;
            // without one, the record was built from an exception, so the ServiceException's error
            // host id is used instead.
            String result = null;
            if (getResponse() != null) {
                final Header h = getResponse().getFirstHeader(CLV_REQUEST_ID);
                if (h != null) {
                    result = h.getValue();
                }
            } else {
                result = getException().getErrorHostId();
            }

            return result;
        }
    }
}
