package solrafen.clouds.ibm.icos.jets3t;

import solrafen.clouds.aws.s3.AsConstants;
import solrafen.clouds.ibm.icos.IcosServiceConfig;
import solrafen.clouds.ibm.icos.oauth.TokenProvider;
import solrafen.frameworks.httpclient.AsHttpCtxConstants;
import solrafen.frameworks.httpclient.HttpClientConfig;
import solrafen.frameworks.httpclient.HttpClientFactory;
import solrafen.frameworks.httpclient.HttpLocalContext;
import solrafen.frameworks.httpclient.HttpRetryHandler;
import solrafen.frameworks.httpclient.HttpThreadLocal;
import solrafen.frameworks.httpclient.entity.RepeatableRequestEntity;
import solrafen.frameworks.httpclient.tx.TxListener;
import solrafen.frameworks.io.gathering.TruncatedPartException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.ServiceException;
import org.jets3t.service.acl.AccessControlList;
import org.jets3t.service.impl.rest.httpclient.HasMd5Digest;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.StorageBucket;
import org.jets3t.service.security.AWSCredentials;
import org.jets3t.service.security.ProviderCredentials;
import org.jets3t.service.utils.RestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A subclass of the jets3t RestS3Service that adds:
 * <ul>
 * <li>OAUTH2 bearer token authorization through a {@link TokenProvider}</li>
 * <li>The IBM service instance id header on bucket listing and creation</li>
 * <li>Support for a storage endpoint taken from the HTTP context, see
 * {@link #getEndPoint(HttpContext, URI)}.</li>
 * </ul>
 */
public class AsIcosService extends RestS3Service implements AsConstants, AsHttpCtxConstants {

	private static final Logger sLog = LoggerFactory.getLogger(AsIcosService.class);
	
	public static final String AUTHORIZATION = "Authorization"; 

	private static final String SOLRAFEN_HTTP_USER_AGENT = "Solrafen-S3Service-1.0";
	/**
	 * Placeholder credentials so the base class can be built in token mode; while mTokenProvider
	 * is set, authorizeHttpRequest adds a bearer header and never calls the base signing.
	 */
	private static final AWSCredentials DUMMY_CREDS = new AWSCredentials("", "");

	private final TokenProvider mTokenProvider;
	private final TxListener mTxRecorder;
	private final IcosServiceConfig mServiceConfig;

	/**
	 * @param pCfg
	 * @return the effective user agent to use
	 */
	private static String getUserAgent(IcosServiceConfig pCfg) {
		
		String result = SOLRAFEN_HTTP_USER_AGENT;
		
		// A configured user agent is trimmed; otherwise the Solrafen default is used.
		if (pCfg != null && pCfg.getHttpConfig().hasUserAgent()) {
			result = pCfg.getHttpConfig().getUserAgent().trim();
		}
		
		return result;
	}

	
	/**
	 * Constructor with credentials provider, sets up an authorized client
	 * 
	 * @param pAwsCredentials
	 *            the credentials to use
	 * @param pCredentialsProvider
	 *            provider of creds/auth info for the service
	 * @param pServiceConfig
	 *            the config to use
	 * @param pTxRecorder
	 *            the transfer listener for the http client
	 */
	public AsIcosService(final ProviderCredentials pAwsCredentials, final CredentialsProvider pCredentialsProvider,
			final IcosServiceConfig pServiceConfig, final TxListener pTxRecorder) 
	{
		super(pAwsCredentials, getUserAgent(pServiceConfig), pCredentialsProvider,
				pServiceConfig.getJets3tConfig().getJets3tProperties()
		);

		if (sLog.isDebugEnabled()) {
			sLog.debug("Constructing icos service with acces id [" + pAwsCredentials.getAccessKey() + "]");
		}

		mTokenProvider = null;
		mServiceConfig = pServiceConfig;
		mTxRecorder = pTxRecorder;
		
		// Must stay the last step, because initHttpConnection() reads mServiceConfig and
		// mTxRecorder, which are assigned only just above.
		this.connect();
	}

	/**
	 * Constructor with token provider. Suitable for OAUTH2 token based
	 * authentication.
	 * 
	 * @param pTokenProvider
	 *            provider of the bearer access tokens
	 * @param pCredentialsProvider
	 *            provider of creds/auth info for the service
	 * @param pServiceConfig
	 *            the config to use
	 * @param pTxRecorder
	 *            the transfer listener for the http client
	 */
	public AsIcosService(final TokenProvider pTokenProvider, final CredentialsProvider pCredentialsProvider,
			final IcosServiceConfig pServiceConfig, final TxListener pTxRecorder) {

		super(DUMMY_CREDS, getUserAgent(pServiceConfig), pCredentialsProvider,
				pServiceConfig.getJets3tConfig().getJets3tProperties()
		);

		if (sLog.isDebugEnabled()) {
			sLog.debug("Constructing icos service to endpoint [" + pServiceConfig.getJets3tConfig().getS3EndPoint()
					+ "] with token provider [" + pTokenProvider + "]");
		}

		mTokenProvider = pTokenProvider;
		mServiceConfig = pServiceConfig;
		mTxRecorder = pTxRecorder;
		
		// Must stay the last step, because initHttpConnection() reads mServiceConfig and
		// mTxRecorder, which are assigned only just above.
		this.connect();
	}

	/**
	 * While super(...) runs, the final fields of this class are still null, so nothing that needs
	 * getHttpConfig() or the transfer listener may run here.
	 */
	protected void initializeDefaults() {
		/*
		 * Prevent action right now; NOT yet possible at this point of time; wait
		 * until connect().
		 */
	}

	protected void connect() {
		/*
		 * Work to be done AFTER any subclass's construction goes here.
		 */
		this.httpClient = initHttpConnection();
	}

	@Override
	protected void shutdownImpl() throws ServiceException {
		super.shutdownImpl();

		// The listener is shut down only after the base shutdown has finished.
		if (mTxRecorder != null) {
			mTxRecorder.shutDown();
		}
	}

	/**
	 * @return the httpConfig
	 */
	private HttpClientConfig getHttpConfig() {
		return mServiceConfig.getHttpConfig();
	}

	protected HttpClient initHttpConnection() {

		final HttpClientFactory hcf = new HttpClientFactory(getHttpConfig());

		final RestUtils.JetS3tRetryHandler retry = new RestUtils.JetS3tRetryHandler(getHttpConfig().getRetryMax(), this) {
			@Override
			public boolean retryRequest(IOException pException, int pExecutionCount, HttpContext pContext) {
				// No retries once the service is shut down.
				if (AsIcosService.this.isShutdown())
					return false;

				// A truncated part is never retried.
				if ((Object) pException instanceof TruncatedPartException) {
					return false;
				}

				/*
				 * Don't retry when the base request can't be retried
				 */
				if (!HttpRetryHandler.canRetryBaseRequest(pContext)) {
					return false;
				}

				return super.retryRequest(pException, pExecutionCount, pContext);
			}
		};

		return hcf.createHttpClient(retry, credentialsProvider, mTxRecorder);
	}

	protected void reportRequest(HttpContext pContext, HttpUriRequest pMeth) {
		sLog.info("Request: " + pMeth.getRequestLine() + " at: " + pContext.getAttribute("x-asp-start-time"));
		if (sLog.isDebugEnabled()) {
			sLog.debug("All Request headers: " + Arrays.toString(pMeth.getAllHeaders()));
		}
	}

	protected void reportResponse(HttpContext pContext, HttpUriRequest pMeth, HttpResponse pResponse) {
		if (sLog.isDebugEnabled()) {
			sLog.debug("Response: " + pResponse.getStatusLine() + " at: " + pContext.getAttribute("x-asp-end-time"));
			sLog.debug("All Request headers: " + Arrays.toString(pMeth.getAllHeaders()));
			sLog.debug("All Response headers: " + Arrays.toString(pResponse.getAllHeaders()));
		}
	}

	protected void reportError(HttpContext pContext, HttpUriRequest pMeth, ServiceException pError) {

		// While shutting down nothing is logged, but the error is still stored on the thread's
		// context below.
		if (!shuttingDown) {

			String msg = (pMeth.isAborted() ? "Aborted: " : "Received: ") + pError;

			if (pError.isParsedFromXmlMessage()) {
				msg += ", xml error: " + pError.getXmlMessage();
			}

			msg += ", for <" + pMeth.getRequestLine() + ">  (uri: " + pMeth.getURI() + ").";

			if (pContext.getAttribute("x-asp-http-status") != null) {
				msg += ", http-status: " + pContext.getAttribute("x-asp-http-status");
			}
			if (pContext.getAttribute("x-asp-http-status-line") != null) {
				msg += ", http-status-line: " + pContext.getAttribute("x-asp-http-status-line");
			}

			/*
			 * Don't log aborted-by-user errors as if they'd be real errors...
			 */
			if (!pMeth.isAborted()) {
				sLog.error(msg);
			} else {
				sLog.info(msg);
			}

			// The stack trace is logged only at debug, and never for aborted requests or
			// interrupted I/O.
			if (sLog.isDebugEnabled() && !pMeth.isAborted() && !(pError.getCause() instanceof InterruptedIOException)) {
				sLog.debug(msg, pError);
			}
		}

		final HttpLocalContext ctx = HttpThreadLocal.get();
		if (ctx != null) {
			ctx.setError(pError);
		}

	}

	/**
	 * Check for an aborted job context to avoid passing a generic error back
	 * to the client.
	 * 
	 * @param pException
	 * @return this exception, or a different one.
	 */
	protected ServiceException handleError(final ServiceException pException) {

		final HttpLocalContext ctx = HttpThreadLocal.get();
		// Only when the job context on this thread is aborted is the error replaced; otherwise the
		// same exception is returned.
		if (ctx != null && ctx.getJobHttpContext() != null && ctx.getJobHttpContext().isAborted()) {
			/*
			 * Wrap the cause in an IOException when the job context has been
			 * aborted.
			 */
			return new ServiceException("Error caused by aborted context", new IOException(
					"Job context has been aborted: " + pException));
		}

		return pException;
	}

	public void transferFinished(final Long pSize) {
		/*
		 * Attach the transferred byte count to the current http context.
		 */
		final HttpLocalContext ctx = HttpThreadLocal.get();
		if (ctx == null || ctx.getHttpContext() == null) {
			/*
			 * Don't report
			 */
			return;
		}

		if (shuttingDown) {
			if (sLog.isDebugEnabled()) {
				sLog.debug("Transfer finished called while shutting down, returning.");
			}
			return;
		}

		// An aborted request with no recorded exception leaves the context untouched.
		if (ctx.getHttpUriRequest() != null && ctx.getHttpUriRequest().isAborted() && ctx.getException() == null) {
			/*
			 * The request was aborted without an error; don't change the
			 * state of the job.
			 */
			return;
		}

		final HttpContext httpCtx = (HttpContext) ctx.getHttpContext();

		// A null or zero size leaves x-asp-size unset.
		if (pSize != null && pSize > 0L) {
			httpCtx.setAttribute("x-asp-size", pSize);
		}

	}

	/**
	 * Creates a new, empty http context for the given request.
	 * 
	 * @param pMeth
	 * @return a new context
	 */
	protected HttpContext createContext(final HttpUriRequest pMeth) {

		return new BasicHttpContext();
	}

	/**
	 * Returns null when s3service.s3-endpoint is not set.
	 */
	@Override
	public String getEndpoint() {
		/*
		 * WARNING: If you change the following default null for real, check
		 * S3Object-provider code using it!!
		 */
		return getJetS3tProperties().getStringProperty("s3service.s3-endpoint", null);
	}

	/**
	 * The bucket name is ignored, and this calls the base getEndpoint(), not the override above,
	 * so it does not return the null default.
	 */
	public String getEndpoint(String pBucketName /* NOT IN USE */) {
		/*
		 * Delegate; the bucket name is ignored.
		 */
		return super.getEndpoint();
	}

	/**
	 * Finds whether a special endpoint was specified in the context. In this
	 * case, use this.
	 */
	protected String getEndPoint(final HttpContext pContext, final URI pURI) {
		// With no URI or context this falls back to the base endpoint. Otherwise a context
		// endpoint wins, and then the property, which may be null.
		if (pURI == null || pContext == null) {
			return super.getEndpoint();
		}
		String result = (String) pContext.getAttribute("x-asp-storage-end-point");

		if (result != null) {
			return result;
		}

		/*
		 * Fall back to this.
		 */

		return getEndpoint();
	}

	@Override
	public void authorizeHttpRequest(final HttpUriRequest pHttpMethod, final HttpContext pContext, final String pSignatureVersion)
			throws ServiceException {

		if (sLog.isTraceEnabled()) {
			sLog.trace("Entering authorizeHttpRequest with URI: " + pHttpMethod.getURI().toString() + ", and host: "
					+ pHttpMethod.getFirstHeader("Host"));
		}

		if (pHttpMethod.isAborted()) {
			if (sLog.isDebugEnabled()) {
				sLog.debug("Request was aborted. Throwing ServiceException from authorizeHttpRequest for: "
						+ pHttpMethod.getRequestLine());
			}
			throw new ServiceException("Request has been aborted: " + pHttpMethod.getRequestLine());
		}

		if (pContext != null) {
		
			// The first authorization on a context saves the request URI; every later one on the
			// same context resets the request to it, so each signing starts from the same URI. The
			// reset casts to HttpRequestBase, so other request types fail here.
			if (pContext.getAttribute("x-asp-original-uri") == null) {
				/*
				 * Save the URI used for the starting request anyway, for latter
				 * use.
				 */
				pContext.setAttribute("x-asp-original-uri", pHttpMethod.getURI());
			} else {
				/*
				 * The starting request's URI has been saved; restore it.
				 */
				((HttpRequestBase) pHttpMethod).setURI((URI) pContext.getAttribute("x-asp-original-uri"));
			}
		}

		try {
			if (mTokenProvider != null) {
				pHttpMethod.setHeader("Authorization", "Bearer " + this.mTokenProvider.getAccessToken());				
			}
			else {
				super.authorizeHttpRequest(pHttpMethod, pContext, pSignatureVersion);
			}
		} catch (Throwable e) {

			// A ServiceException passes through unchanged. An IllegalStateException with a cause
			// is unwrapped once. Anything else becomes a 403, e.g. a RuntimeException("expired")
			// gives "Failed to authorize request: expired".
			if (e instanceof ServiceException) {
				throw (ServiceException) e;
			}

			if (e instanceof IllegalStateException && e.getCause() != null) {
				e = e.getCause();
			}

			String err = "Failed to authorize request";
			if (e.getMessage() != null && e.getMessage().length() > 0) {
				err += ": " + e.getMessage();
			}

			final ServiceException se = new ServiceException(err, 
					"<Message>" + err + "</Message>",
					e);
			se.setResponseCode(403);
			throw se;
		}

	}

	protected HttpResponse performRequest(HttpUriRequest pMeth, int[] pExpCodes) throws ServiceException {

		final HttpContext ctx = this.createContext(pMeth);

		this.reportRequest(ctx, pMeth);

		HttpResponse result = null;
		try {
			result = performRequest(pMeth, pExpCodes, ctx);
			this.reportResponse(ctx, pMeth, result);
			return result;
		} catch (ServiceException e) {
			this.reportError(ctx, pMeth, e);
			// handleError may return a different exception than the one caught.
			throw this.handleError(e);
		}
	}

	@Override
	protected HttpResponse performRequest(final HttpUriRequest pHttpMethod, final int[] pExpectedResponseCodes,
			final HttpContext pContext) throws ServiceException {
		if (pHttpMethod.isAborted()) {
			/*
			 * Don't send an aborted request
			 */
			throw new ServiceException("Request has been aborted: " + pHttpMethod.getRequestLine());
		}

		/*
		 * see if error info was set, and set er code if needed
		 */
		try {
			return super.performRequest(pHttpMethod, pExpectedResponseCodes, pContext);
		} catch (ServiceException e) {
			// Fills in the code only when the base left it negative and the context holds an
			// Integer status; the status line is copied as text when present.
			if (e.getResponseCode() < 0 && pContext != null && pContext.getAttribute("x-asp-http-status") != null) {
				e.setResponseCode((Integer) pContext.getAttribute("x-asp-http-status"));

				final StatusLine stLine = (StatusLine) pContext.getAttribute("x-asp-http-status-line");
				if (stLine != null) {
					e.setResponseStatus(stLine.toString());
				}
			}
			throw e;
		}
	}
	
	private Map<String, Object> initHeaders(Map<String, Object> pHeaders) {
		Map<String, Object> ret;
		// Copies the caller's map so the added header does not change it; null or empty input
		// gives a new empty map.
		if (pHeaders != null && pHeaders.size() > 0) {
			ret = new HashMap<>(pHeaders);
		} else {
			ret = new HashMap<>();
		}
		return ret;
	}
	
	@Override
	protected StorageBucket[] listAllBucketsImpl(
			Map<String, Object> pHeaders) throws ServiceException {
		String svcInstanceId = mServiceConfig.getIbmServiceInstanceId();
		// Without an instance id, the headers pass through as given, including null.
		if (svcInstanceId != null) {
			pHeaders = initHeaders(pHeaders);
			pHeaders.put("ibm-service-instance-id", svcInstanceId);
		}
		
		return super.listAllBucketsImpl(pHeaders);
	}
	
	@Override
	protected StorageBucket createBucketImpl(String pBucketName,
			String pLocation, AccessControlList pAcl,
			Map<String, Object> pHeaders) throws ServiceException {
		String svcInstanceId = mServiceConfig.getIbmServiceInstanceId();
		if (svcInstanceId != null) {
			pHeaders = initHeaders(pHeaders);
			pHeaders.put("ibm-service-instance-id", svcInstanceId);
		}
		
		return super.createBucketImpl(pBucketName, pLocation, pAcl, pHeaders);
	}

	@Override
	protected void addMetadataToHeaders(HttpUriRequest pRequest, Map<String, Object> pMetadata)
			throws ServiceException {
		// jets3t sends the headers of createBucketImpl as metadata: the instance id goes as a header.
		Object svcInstanceId = pMetadata.remove(getRestMetadataPrefix() + "ibm-service-instance-id");
		if (svcInstanceId != null) {
			pRequest.setHeader("ibm-service-instance-id", svcInstanceId.toString());
		}
		super.addMetadataToHeaders(pRequest, pMetadata);
	}

	protected HttpEntity createPutRequestEntity(final String name, final InputStream is, final String contentType,
			final long contentLength, final Jets3tProperties jets3tProperties, final boolean enableLiveMD5Hashing) {

		// The jets3t properties are ignored; the entity is built from the HTTP client config.
		return new PutRequestEntity(name, is, contentType, contentLength, this.getHttpConfig(), enableLiveMD5Hashing);
	}

	/**
	 * Repeatable put request entity that is marked as carrying an md5 digest.
	 * <p>
	 * Note; keep the inner class to restrict access!!
	 */
	static class PutRequestEntity extends RepeatableRequestEntity implements HasMd5Digest {

		PutRequestEntity(final String pName, final InputStream pIs, final String pContentType,
				final long pContentLength, final HttpClientConfig pCfg, final boolean pEnableLiveMD5Hashing) {

			super(pName, pIs, pContentType, pContentLength, pCfg, pEnableLiveMD5Hashing);
		}
	}

}
