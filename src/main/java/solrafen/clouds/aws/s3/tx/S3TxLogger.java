package solrafen.clouds.aws.s3.tx;

import solrafen.frameworks.httpclient.tx.TxLog;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.jets3t.service.ServiceException;

/** Logger to create tab separated logs of invocations. */
public class S3TxLogger extends TxLog {

	/** {@inheritDoc} */
	protected String getColumnHeaders() {
		return S3TxLogRecord.getColumnHeaders();
	}

	/** {@inheritDoc} */
	protected TxLogRecord buildTxLogRecord(HttpContext pContext, HttpUriRequest pMeth, HttpResponse pResponse) {
		return new S3TxLogRecord(pContext, pMeth, pResponse);
	}

	/** {@inheritDoc} */
	protected TxLogRecord buildTxLogRecord(HttpContext pContext, HttpUriRequest pMeth, Exception pError) {
		return new S3TxLogRecord(pContext, pMeth, pError);
	}

	/** Log S3 Transaction details as tab separated records. */
	protected static class S3TxLogRecord extends TxLogRecord {

		/**
		 * Create a log entry from a successful invocation.
		 * @param pContext The HTTP request context.
		 * @param pMeth The Service call parameters.
		 * @param pResponse The response from the server.
		 */
		protected S3TxLogRecord(HttpContext pContext, HttpUriRequest pMeth, HttpResponse pResponse) {
			super(pContext, pMeth, pResponse);
		}

		/**
		 * Create a log entry from a failed invocation.
		 * @param pContext The HTTP request context.
		 * @param pMeth The Service call parameters.
		 * @param pException The reason for the failure.
		 */
		protected S3TxLogRecord(HttpContext pContext, HttpUriRequest pMeth, Exception pException) {
			// Any other exception is wrapped in a ServiceException. This lets getException() cast
			// without failing, and lets the error accessors below read S3 fields from it.
			super(pContext, pMeth, (pException instanceof ServiceException ? pException : new ServiceException(pException)));
		}

		/**
		 * @return The headers for the log records.
		 */
		public static String getColumnHeaders() {
			// There are fourteen tab-separated columns. Each record must emit its values in this
			// same order, or the log rows will not line up with these headers.
			return "#\t method\t http-code\t host\t path\t query\t x-amz-request-id\t x-amz-id-2\t server-date\t ETag\t ip\t size(bytes)\t t-millis\t Mbps ";
		}

		/** {@inheritDoc} */
		@Override
		protected ServiceException getException() {
			return (ServiceException) super.getException();
		}

		/** {@inheritDoc} */
		protected int getResponseErrorCode() {
			return getException().getResponseCode();
		}

		/** {@inheritDoc} */
		protected String getRequestId() {
			// Prefers the header of a received response. The exception's request id is only used
			// when there is no response.
			String result = null;
			if (getResponse() != null) {
				Header h = getResponse().getFirstHeader("x-amz-request-id");
				result = h == null ? null : h.getValue();
			} else {
				// Reached only when there is no response, so this relies on the record having been
				// built from an exception.
				result = getException().getErrorRequestId();
			}
			return result;
		}

		/** {@inheritDoc} */
		protected String getRequestId2() {
			String result = null;
			if (getResponse() != null) {
				Header h = getResponse().getFirstHeader("x-amz-id-2");
				if (h != null)
					result = h.getValue();
			} else {
				// The S3 error host id fills the same x-amz-id-2 column as the response header.
				result = getException().getErrorHostId();
			}
			return result;
		}

		/** Optional. The service's date in case of an error. */
		protected String getErrorServerDate() {
			return getException().getResponseDate();
		}

		/** A response may have a error object. */
		protected String getErrorETag() {
			// The response headers on the exception may be absent. In that case no ETag is logged.
			if (getException().getResponseHeaders() != null) {
				return (String) getException().getResponseHeaders().get("ETag");
			}
			return null;
		}

		/** A response may have a error object. */
		protected String getErrorMessage() {
			return getException().getErrorMessage();
		}

	}
}
