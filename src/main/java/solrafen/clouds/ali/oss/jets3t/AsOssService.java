/*
 * Specializes the jets3t OSS client to run on an HTTP client built from the configuration, with
 * custom retry rules, logging and abort handling. The constructor stores the configuration, sets
 * the user agent and only then builds the client, since building it reads both the configuration
 * and the transaction listener. Requests go through the two-argument performRequest, which creates
 * a fresh context, logs the request and delegates to the three-argument version; that version
 * rejects aborted requests and fills missing response codes from context attributes. Signing
 * records the original URI and the effective endpoint in the same context, and state also flows
 * through the thread-local HttpLocalContext, which receives errors and transferred sizes.
 */
package solrafen.clouds.ali.oss.jets3t;

import solrafen.clouds.aws.s3.AsConstants;
import solrafen.clouds.aws.s3.S3ServiceConfig;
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.ServiceException;
import org.jets3t.service.impl.rest.httpclient.HasMd5Digest;
import org.jets3t.service.impl.rest.httpclient.OssService;
import org.jets3t.service.security.ProviderCredentials;
import org.jets3t.service.utils.RestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An Solrafen specialization of the OssService class.
 * WARNING: If client code is holding a reference to this object
 * but not using it, it should call shutdown in order to release
 * resources.
 */
public class AsOssService extends OssService implements AsConstants,
      AsHttpCtxConstants {
   /**
    * Passed to the super constructor as the user agent and also appended to the HTTP
    * configuration's user agent.
    */
   private static final String SOLRAFEN_HTTP_USER_AGENT = "Solrafen-S3Service-1.0";

   private static final Logger sLog = LoggerFactory.getLogger(AsOssService.class);

   /**
    * Handed to the HTTP client factory and shut down together with this service; may be null.
    */
   private final TxListener mTxRecorder;

   private final S3ServiceConfig mServiceConfig;

   /**
    * Construct the oss service and listener.
    * 
    * @param pAwsCredentials AwsCredentials
    * @param pCredentialsProvider CredentialsProvider
    * @param pServiceConfig Service configuration
    * @param pTxRecorder TxListener
    */
   public AsOssService(final ProviderCredentials pAwsCredentials,
         final CredentialsProvider pCredentialsProvider,
         final S3ServiceConfig pServiceConfig,
         final TxListener pTxRecorder) {
      super(pAwsCredentials, SOLRAFEN_HTTP_USER_AGENT, pCredentialsProvider,
            pServiceConfig.getJets3tConfig().getJets3tProperties());
      mServiceConfig = pServiceConfig;
      // Set before connect(), which builds the client from this same HTTP configuration.
      mServiceConfig.getHttpConfig().setUserAgent(
            "JetS3t/0.9.4" + ", " + SOLRAFEN_HTTP_USER_AGENT);
      mTxRecorder = pTxRecorder;

      // Must stay last: initHttpConnection reads mServiceConfig and mTxRecorder, which are
      // assigned above.
      connect();
   }

   /**
    * override default by doing nothing.
    */
   protected void initializeDefaults() {
   }

   /**
    * Initialize a new HTTP client.
    */
   protected void connect() {
      // Replaces the httpClient field inherited from jets3t with the one built by the factory.
      httpClient = initHttpConnection();
   }

   @Override
   protected void shutdownImpl() throws ServiceException {
      // Jets3t resources are released first, then the transaction listener.
      super.shutdownImpl();
      if (mTxRecorder != null) {
         mTxRecorder.shutDown();
      }
   }

   private HttpClientConfig getHttpConfig() {
      return mServiceConfig.getHttpConfig();
   }

   /**
    * Create the Http client.
    *
    * @return Client.
    */
   protected HttpClient initHttpConnection() {
      // The anonymous factory puts this service's jets3t properties into the default HTTP params
      // under the jets3t key, so jets3t code reading the params finds them.
      final HttpClientFactory hcf = new HttpClientFactory(getHttpConfig()) {

         @Override
         protected HttpParams createDefaultHttpParams() {
            final HttpParams result = super.createDefaultHttpParams();
            result.setParameter("org.jets3t.service.JetS3tProperties",
                  AsOssService.this.getJetS3tProperties());
            return result;
         }
      };

      // create jets3t specific retry
      final RestUtils.JetS3tRetryHandler retry = new RestUtils.JetS3tRetryHandler(getHttpConfig()
            .getRetryMax(), this) {
         @Override
         public boolean retryRequest(final IOException pException,
               final int pExecutionCount,
               final HttpContext pContext) {

            // Checked in order: no retry after shutdown, none for a truncated part, none when the
            // base request cannot be repeated; otherwise jets3t decides, up to the configured
            // retry maximum.
            if (AsOssService.this.isShutdown()) {
               return false;
            }
            if ((Object) pException instanceof TruncatedPartException) {
               return false;
            }
            if (!HttpRetryHandler.canRetryBaseRequest(pContext)) {
               return false;
            }
            return super.retryRequest(pException, pExecutionCount,
                  pContext);
         }
      };

      // credentialsProvider is the one given to the constructor, which OssConnector passes as
      // null.
      return hcf.createHttpClient(retry, credentialsProvider, mTxRecorder);
   }

   protected void reportRequest(final HttpContext pContext,
         final HttpUriRequest pMeth) {
      // Each request is logged at info with its start-time attribute; the full header dump is only
      // written at debug.
      sLog.info("Request: " + pMeth.getRequestLine() + " at: "
            + pContext.getAttribute("x-asp-start-time"));
      if (sLog.isDebugEnabled()) {
         sLog.debug("All Request headers: "
               + Arrays.toString(pMeth.getAllHeaders()));
      }
   }

   protected void reportResponse(final HttpContext pContext,
         final HttpUriRequest pMeth,
         final HttpResponse pResponse) {
      if (sLog.isDebugEnabled()) {
         sLog.debug("Response: " + pResponse.getStatusLine() + " at: "
               + pContext.getAttribute("x-asp-end-time"));
         sLog.debug("All Request headers: "
               + Arrays.toString(pMeth.getAllHeaders()));
         sLog.debug("All Response headers: "
               + Arrays.toString(pResponse.getAllHeaders()));
      }
   }

   protected void reportError(final HttpContext pContext,
         final HttpUriRequest pMeth,
         final ServiceException pError) {

      // While shutting down nothing is logged, but the error is still stored in the thread-local
      // context below.
      if (!shuttingDown) {
         // Aborted requests are logged at info and all others at error; the message gathers the
         // XML error, request line, URI and any recorded HTTP status.
         String msg = pMeth.isAborted() ? "Aborted: " : "Received: ";
         msg += pError;

         if (pError.isParsedFromXmlMessage()) {
            msg += ", xml error: " + pError.getXmlMessage();
         }

         msg += ", for <" + pMeth.getRequestLine() + ">  (uri: "
               + pMeth.getURI() + ").";
         if (pContext.getAttribute("x-asp-http-status") != null) {
            msg += ", http-status: " + pContext.getAttribute(
                  "x-asp-http-status");
         }
         if (pContext.getAttribute("x-asp-http-status-line") != null) {
            msg += ", http-status-line: " + pContext.getAttribute(
                  "x-asp-http-status-line");
         }
         if (!pMeth.isAborted()) {
            sLog.error(msg);
         } else {
            sLog.info(msg);
         }

         // The stack trace is added only at debug, and never for aborts or interrupted I/O.
         if (sLog.isDebugEnabled()
               && !pMeth.isAborted()
               && !(pError.getCause() instanceof InterruptedIOException)) {
            sLog.debug(msg, pError);
         }
      }

      final HttpLocalContext ctx = HttpThreadLocal.get();
      if (ctx != null) {
         ctx.setError(pError);
      }
   }

   protected ServiceException handleError(final ServiceException pException) {
      // If the job's HTTP context was aborted, the error is replaced by a new ServiceException
      // whose IOException cause carries the original text; otherwise the error passes through
      // unchanged.
      final HttpLocalContext ctx = HttpThreadLocal.get();
      if ((ctx != null)
            && (ctx.getJobHttpContext() != null)
            && ctx.getJobHttpContext().isAborted()) {
         return new ServiceException("Error caused by aborted context",
               new IOException("Job context has been aborted: " + pException));
      }
      return pException;
   }

   /**
    * Saves the transferred size in the current HTTP context.
    * 
    * @param pSize
    *            transfered size.
    */
   public void transferFinished(final Long pSize) {
      // Called through OssConnector.httpRequestFinished; without a thread-local context holding an
      // HTTP context there is nowhere to record the size.
      final HttpLocalContext ctx = HttpThreadLocal.get();
      if (ctx == null || ctx.getHttpContext() == null) {
         return;
      }

      if (shuttingDown) {
         if (sLog.isDebugEnabled()) {
            sLog
                  .debug("Transfer finished called while shutting down, returning.");
         }
         return;
      }

      // An abort with no recorded exception means a partial transfer, so its size is not stored.
      if (ctx.getHttpUriRequest() != null
            && ctx.getHttpUriRequest().isAborted()
            && ctx.getException() == null) {
         // this was an async abort, thus the size can not be trusted (is not complete)
         return;
      }

      final HttpContext httpCtx = (HttpContext) ctx.getHttpContext();
      // A null or non-positive size leaves any earlier x-asp-size value in place; for example,
      // pSize 0 sets nothing.
      if (pSize != null && pSize > 0) {
         httpCtx.setAttribute("x-asp-size", pSize);
      }
   }

   /**
    * Each request gets its own empty context, so attributes never carry over between calls to the
    * two-argument performRequest.
    */
   protected HttpContext createContext(
         @SuppressWarnings("unused") final HttpUriRequest pMeth) {
      return new BasicHttpContext();
   }

   public String getEndpoint(
         @SuppressWarnings("unused") final String pBucketName) {
      return super.getEndpoint();
   }

   /**
    * Precedence: the default endpoint when either argument is null, then the
    * x-asp-storage-end-point context attribute, then getEndpoint().
    */
   protected String getEndPoint(final HttpContext pContext, final URI pURI) {
      if (pURI == null || pContext == null) {
         return super.getEndpoint();
      }
      final String result = (String) pContext.getAttribute(
            "x-asp-storage-end-point");
      if (result != null) {
         return result;
      }
      return getEndpoint();
   }

   @Override
   public void authorizeHttpRequest(final HttpUriRequest pHttpMethod,
         final HttpContext pContext, final String pSignatureVersion)
         throws ServiceException {
      if (sLog.isTraceEnabled()) {
         sLog.trace("Entering authorizeHttpRequest with URI: "
               + pHttpMethod.getURI().toString() + ", and host: "
               + pHttpMethod.getFirstHeader("Host"));
      }
      // Aborted requests are refused before any signing work is done.
      if (pHttpMethod.isAborted()) {
         if (sLog.isDebugEnabled()) {
            sLog
                  .debug("Request was aborted. Throwing ServiceException from authorizeHttpRequest for: "
                        + pHttpMethod.getRequestLine());
         }
         throw new ServiceException("Request has been aborted: "
               + pHttpMethod.getRequestLine());
      }

      if (pContext != null) {
         // The first call records the URI; later calls with the same context, such as retries,
         // restore that URI so signing always starts from the original.
         if (pContext.getAttribute("x-asp-original-uri") == null) {
            pContext.setAttribute("x-asp-original-uri", pHttpMethod.getURI());
         } else {
            ((HttpRequestBase) pHttpMethod).setURI((URI) pContext
                  .getAttribute("x-asp-original-uri"));
         }
      }

      // A ServiceException is rethrown unchanged; any other failure becomes a ServiceException
      // with code 403 and an XML Message body, and an IllegalStateException is replaced by its
      // cause when it has one.
      try {
         super.authorizeHttpRequest(pHttpMethod, pContext, pSignatureVersion);
      } catch (final Throwable t) {
         Throwable t1 = t;
         if (t1 instanceof ServiceException) {
            throw (ServiceException) t1;
         }
         if (t1 instanceof IllegalStateException) {
            if (t1.getCause() != null) {
               t1 = t1.getCause();
            }
         }

         String err = "Failed to authorize request";
         // For example, a cause message "bad key" gives "Failed to authorize request: bad key"; an
         // empty or null message leaves the prefix alone.
         if ((t1.getMessage() != null) && (t1.getMessage().length() > 0)) {
            err += ": " + t1.getMessage();
         }

         final ServiceException se = new ServiceException(err, "<Message>" + err
               + "</Message>", t1);
         se.setResponseCode(403);
         throw se;
      }

      if (sLog.isDebugEnabled()) {
         sLog.debug("Entering authorizeHttpRequest with URI ["
               + pHttpMethod.getURI().toString() + "] and host ["
               + pHttpMethod.getFirstHeader("Host") + "]");
      }

      // No endpoint is recorded for HTTPS-only services or when a proxy is configured.
      if (isHttpsOnly() || mServiceConfig.getHttpConfig().hasProxySettings()) {
         return;
      }

      // add endpoint to context.
      final String target = pHttpMethod.getURI().toString();
      String endPoint = getEndPoint(pContext, pHttpMethod.getURI());
      int pos = target.indexOf(endPoint);

      if (sLog.isTraceEnabled()) {
         sLog.trace("authorizeHttpRequest - endpoint: " + endPoint);
      }

      // If the endpoint does not occur in the URI text, nothing is recorded.
      if (pos < 0) {
         return;
      }

      final boolean dnsBucketsDisabled = mServiceConfig.getJets3tConfig()
            .isDnsBucketDisabled();

      if (!dnsBucketsDisabled) {
         endPoint = target.substring(target.indexOf("://") + 3, pos
               + endPoint.length());
         pos = target.indexOf(endPoint);
      }

      if (pContext != null) {
         // Written under x-asp-end-point, a different key from the x-asp-storage-end-point
         // attribute read by getEndPoint.
         pContext.setAttribute("x-asp-end-point", endPoint);
      }
      if (sLog.isDebugEnabled()) {
         sLog.debug("Using actual URI: " + pHttpMethod.getURI().toString()
               + ", endpoint: " + endPoint + ", dnsBucketsDisabled: "
               + dnsBucketsDisabled);
      }
   }

   protected HttpResponse performRequest(final HttpUriRequest pMeth,
         final int[] pExpCodes) throws ServiceException {

      // The request, response or error are all reported against this same new context; on failure
      // the exception thrown is whatever handleError returns.
      final HttpContext ctx = createContext(pMeth);

      reportRequest(ctx, pMeth);
      HttpResponse result = null;
      try {
         result = performRequest(pMeth, pExpCodes, ctx);
         reportResponse(ctx, pMeth, result);
      } catch (final ServiceException e) {
         reportError(ctx, pMeth, e);
         throw handleError(e);
      }

      return result;
   }

   @Override
   protected HttpResponse performRequest(final HttpUriRequest pHttpMethod,
         final int[] pExpectedResponseCodes, final HttpContext pContext)
         throws ServiceException {
      // Aborted requests fail at once, without going to the HTTP client.
      if (pHttpMethod.isAborted()) {
         throw new ServiceException("Request has been aborted: "
               + pHttpMethod.getRequestLine());

      }
      try {
         return super.performRequest(pHttpMethod, pExpectedResponseCodes,
               pContext);
      } catch (final ServiceException e) {
         // A negative code means jets3t saw no status, so the status and status line recorded in
         // the context are copied onto the exception.
         if (e.getResponseCode() < 0 && pContext != null) {
            if (pContext.getAttribute("x-asp-http-status") != null) {
               e.setResponseCode((Integer) pContext
                     .getAttribute("x-asp-http-status"));
               final StatusLine stLine = (StatusLine) pContext
                     .getAttribute("x-asp-http-status-line");
               if (stLine != null) {
                  e.setResponseStatus(stLine.toString());
               }
            }
         }
         throw e;
      }
   }

   protected HttpEntity createPutRequestEntity(final String name,
         final InputStream is,
         final String contentType,
         final long contentLength,
         final Jets3tProperties jets3tProperties,
         final boolean enableLiveMD5Hashing) {

      // Request bodies are built as repeatable entities configured from this service's HTTP
      // settings, with live MD5 hashing when requested.
      return new PutRequestEntity(name, is, contentType, contentLength,
            getHttpConfig(), enableLiveMD5Hashing);
   }

   /**
    * Adds the jets3t HasMd5Digest marker to the repeatable entity; everything else is left to the
    * superclass.
    */
   static class PutRequestEntity extends RepeatableRequestEntity implements
         HasMd5Digest {
      PutRequestEntity(final String pName, final InputStream pIs,
            final String pContentType,
            final long pContentLength,
            final HttpClientConfig pCfg, final boolean pEnableLiveMD5Hashing) {

         super(pName, pIs, pContentType, pContentLength, pCfg,
               pEnableLiveMD5Hashing);
      }

   }
}
