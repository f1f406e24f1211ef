/*
 * Classifies S3 failures for the retry and job layers. HTTP status codes are sorted into retriable
 * and backoff sets. Thrown errors are judged recoverable by unwrapping browse wrappers and reading
 * the service response code. Service exceptions are turned into trap exceptions through a
 * translator that jobs can plug in. isRecoverable relies on isRetriable and isError4ExpectedRegion
 * before handing off to the inherited cause check.
 */
package solrafen.clouds.aws.s3;

import solrafen.clouds.google.gs.jets3t.JsonApiDisabledException;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.httpclient.HttpErrors;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.transfer.job.BaseTransferJob;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;

import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;
import org.jets3t.service.ServiceException;
import org.jets3t.service.impl.rest.HttpException;

public class S3Errors extends HttpErrors
{
	/**
	 * 429 is kept here as a constant because HttpURLConnection has none for it.
	 */
	public static final int SC_TOO_MANY_REQUESTS = 429;

	/**
	 * The retriable codes are 408, 429, 500, 502, 503 and 504; any other code, including 0 or a
	 * negative value, gives false.
	 */
	public static boolean isRetriable(final int pHttpCode)
	{
		switch (pHttpCode) {
			case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
			case SC_TOO_MANY_REQUESTS:
			case HttpURLConnection.HTTP_INTERNAL_ERROR:
			case HttpURLConnection.HTTP_BAD_GATEWAY:
			case HttpURLConnection.HTTP_UNAVAILABLE:
			case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
				return true;
		}

		return false;
	}

	/**
	 * Accepts the same six codes as isRetriable, so a retriable code always asks for backoff as
	 * well.
	 */
	public static boolean needBackoff(final int pHttpCode)
	{
		switch (pHttpCode) {
			case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
			case SC_TOO_MANY_REQUESTS:
			case HttpURLConnection.HTTP_INTERNAL_ERROR:
			case HttpURLConnection.HTTP_BAD_GATEWAY:
			case HttpURLConnection.HTTP_UNAVAILABLE:
			case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
				return true;
		}

		return false;
	}


	public static boolean isRecoverable(final Throwable pThrowable)
	{
		// JSON API disabled errors count as recoverable before any type check.
		if (pThrowable instanceof JsonApiDisabledException) {
			return true;
		}

		// Anything that is not a service, browse or I/O error is never recoverable.
		if (!(pThrowable instanceof ServiceException
			  || pThrowable instanceof BrowseException
			  || pThrowable instanceof IOException)) {
			return false;
		}
		
		Throwable t = pThrowable;
		// A browse error is judged by its cause when it has one, so a wrapped service error still
		// reaches the checks below.
		if (pThrowable instanceof BrowseException && pThrowable.getCause() != null) {
			t = pThrowable.getCause();
		}
		
		if (t instanceof ServiceException) {
			final ServiceException se = (ServiceException) t;
			
			// The code from a nested HTTP exception takes precedence over the service exception's
			// own code; for example, a 403 service error caused by an HTTP 503 is retriable.
			int err = se.getResponseCode();
			if (se.getCause() instanceof HttpException) {
				err = ((HttpException) se.getCause()).getResponseCode();
			}

			if (isRetriable(err)) {
				return true;
			}
			// The moved-permanently test reads the outer response code, not err.
			if (se.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
				return true;
			}
			// A malformed-authorization reply that names a region is recoverable, since the caller
			// can retry against that region.
			if (S3Errors.isError4ExpectedRegion(se) != null) {
				return true;
			}
			if (se.getCause() instanceof UnknownHostException) {
				// Unknown host: pause briefly before reporting it as recoverable
				try {
					// An interrupted sleep is ignored and the result stays true.
					Thread.sleep(2500);
				}
				catch (Exception ex) {
					//nop
				}
				
				return true;
			}
		}
		
		// Errors not settled above fall back to the inherited cause check, which receives the
		// unwrapped throwable.
		return hasRecoverableCause(t);
	}
	
	public static boolean mustDiscardHost(final HttpContext pContext)
	{
		if (pContext == null) {
			return false;
		}
		
		// The status is read from this context attribute; a missing attribute or a non-301 status
		// keeps the host.
		final Integer httpStatus = (Integer) pContext.getAttribute("x-asp-http-status");

		if (httpStatus != null && httpStatus.intValue() == HttpStatus.SC_MOVED_PERMANENTLY) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the region named by S3 in a 400 AuthorizationHeaderMalformed reply, or null for any
	 * other error or when /Error/Region cannot be read from the XML.
	 */
	public static String isError4ExpectedRegion(final ServiceException pSex)
	{
		if (pSex.getResponseCode() == 400 && "AuthorizationHeaderMalformed".equals(pSex.getErrorCode())) {
			try {
				final String expected = pSex.getXmlMessageAsBuilder().xpathFind("/Error/Region").getElement().getTextContent();
				return expected;
			}
			catch (Exception ignored) {
			}
		}

		return null;
	}

	public static void setRetryHandlerTo(final StorageSession pSession, final BaseTransferJob pS3Job)
	{
		pS3Job.setRetryHandler(pSession.getJobRetryHandler());
	}
	
	/**
	 * A 403 becomes an invalid-login trap with a fixed message; every other code becomes a
	 * transfer error carrying the exception's text.
	 */
	public static TrapException translateToTrap(final ServiceException se)
	{
		if (se.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
			return new TrapException(TrapError.INVALID_LOGIN_PASSWORD, "Access Denied", se);
		}
		return new TrapException(TrapError.TRANSFER_ERROR, String.valueOf(se), se);
	}
	
	/**
	 * Lets jobs use translateToTrap through the ErrorTranslator interface.
	 */
	final public static ErrorTranslator TRANSLATOR = new ErrorTranslator() {
		public Throwable translate(final Throwable pT) {
			return S3Errors.translateToTrap(pT);
		}
	};

	/**
	 * Only service exceptions are converted; other throwables, including null, come back
	 * unchanged.
	 */
	public static Throwable translateToTrap(final Throwable t)
	{
		Throwable x = t;
		
		if (x instanceof ServiceException) {
			x = translateToTrap((ServiceException)x);
		}
		
		return x;
	}
}
