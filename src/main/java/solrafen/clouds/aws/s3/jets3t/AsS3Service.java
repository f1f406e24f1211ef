/*
 * Extends the JetS3t REST S3 service so that each request goes to the endpoint last learned for
 * its bucket, and logs and reports errors around every call. performRequest(meth, codes) builds a
 * fresh context, logs the request, and runs the three-argument performRequest, which rejects
 * aborted requests and may turn off ACL headers in the shared config. Before signing,
 * authorizeHttpRequest stores the bucket name and any known endpoint in the context. When a
 * failure carries an expected-region error, reportError maps that bucket to the region, so later
 * requests for it use the new endpoint. The bucket map is a concurrent map shared by all threads
 * using the service.
 */
package solrafen.clouds.aws.s3.jets3t;

import solrafen.clouds.aws.s3.AsConstants;
import solrafen.clouds.aws.s3.S3Errors;
import solrafen.clouds.aws.s3.S3Region;
import solrafen.clouds.aws.s3.S3ServiceConfig;
import solrafen.clouds.aws.s3.StorageRegion;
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
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.ServiceException;
import org.jets3t.service.impl.rest.httpclient.HasMd5Digest;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.security.ProviderCredentials;
import org.jets3t.service.utils.RestUtils;
import org.jets3t.service.utils.ServiceUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the S3 REST service, choosing the endpoint per bucket on the S3 rest request level.
 */
public class AsS3Service extends RestS3Service implements AsConstants, AsHttpCtxConstants {

  /**
   * Uses the configured HTTP user agent, trimmed, when the config has one; a null config, or one
   * without a user agent, falls back to the built-in default string.
   */
  private static String getUserAgent(final S3ServiceConfig pServiceConfig) {
    String result = SOLRAFEN_HTTP_USER_AGENT;
    if (pServiceConfig != null && pServiceConfig.getHttpConfig().hasUserAgent()) {
      result = pServiceConfig.getHttpConfig().getUserAgent().trim();
    }
    return result;
  }

  private static final Logger sLog = LoggerFactory.getLogger(AsS3Service.class);
  static final String ACCEPT = "Accept";
  static final String APPLICATION_XML = "application/xml";
  private static final String SOLRAFEN_HTTP_USER_AGENT = "Solrafen-S3Service-1.0";
  private static final String CLEVERSAFE_REQUEST_ID = "X-Clv-Request-Id";

  private final TxListener mTxRecorder;
  private final S3ServiceConfig mServiceConfig;

  /**
   * Maps a bucket name to the region learned from expected-region errors. Only reportError adds to
   * it; getEndpoint, getBucketName and authorizeHttpRequest read it. This class only adds entries,
   * so a bucket keeps its learned endpoint while the service lives.
   */
  private final Map<String, StorageRegion> mBucket2Endpoint;

  /**
   * Creates S3 service.
   */
  public AsS3Service(final ProviderCredentials pAwsCredentials,
          final CredentialsProvider pCredentialsProvider, final S3ServiceConfig pServiceConfig,
          final TxListener pTxRecorder) {
    super(pAwsCredentials, getUserAgent(pServiceConfig), pCredentialsProvider, pServiceConfig
            .getJets3tConfig().getJets3tProperties());
    mServiceConfig = pServiceConfig;
    mTxRecorder = pTxRecorder;
    mBucket2Endpoint = new ConcurrentHashMap<String, StorageRegion>();
    // Runs last because initHttpConnection reads mServiceConfig and mTxRecorder, which must
    // already be assigned.
    connect();
  }

  /**
   * Left empty so the superclass defaults are not set up here; the HTTP client is built by
   * connect() from the constructor instead.
   */
  protected void initializeDefaults() {
    // intentionally does not call super
  }

  protected void connect() {
    httpClient = initHttpConnection();
  }

  @Override
  protected void shutdownImpl() throws ServiceException {
    // The superclass shutdown runs first, then the transaction recorder, if any, is shut down too.
    super.shutdownImpl();
    if (mTxRecorder != null) {
      mTxRecorder.shutDown();
    }
  }

  private HttpClientConfig getHttpConfig() {
    return mServiceConfig.getHttpConfig();
  }

  protected HttpClient initHttpConnection() {
    HttpClientFactory hcf = new HttpClientFactory(getHttpConfig()) {

      @Override
      protected HttpParams createDefaultHttpParams() {
        HttpParams result = super.createDefaultHttpParams();
        // Exposes the JetS3t properties to the created client under this parameter name.
        result.setParameter("org.jets3t.service.JetS3tProperties", getJetS3tProperties());
        return result;
      }
    };
    // Delegates to the JetS3t handler, capped at the configured retry maximum. It refuses first in
    // three cases: the service is shut down, the failure is a TruncatedPartException, or the
    // shared retry rules say the base request cannot be resent.
    RestUtils.JetS3tRetryHandler retry = new RestUtils.JetS3tRetryHandler(getHttpConfig().getRetryMax(), this) {

      @Override
      public boolean retryRequest(final IOException pException, final int pExecutionCount,
              final HttpContext pContext) {
        if (isShutdown()) {
          return false;
        }
        if ((Object) pException instanceof TruncatedPartException) {
          // do not retry on truncated data exceptions
          return false;
        }
        if (!HttpRetryHandler.canRetryBaseRequest(pContext)) {
          return false;
        }
        return super.retryRequest(pException, pExecutionCount, pContext);
      }
    };
    return hcf.createHttpClient(retry, credentialsProvider, mTxRecorder);
  }

  protected void reportRequest(final HttpContext pContext, final HttpUriRequest pMeth) {
    sLog.info("Request [" + pMeth.getRequestLine() + "] at [" + pContext.getAttribute("x-asp-start-time") + "]");
    if (sLog.isDebugEnabled()) {
      sLog.debug("All Request headers: " + Arrays.toString(pMeth.getAllHeaders()));
    }
  }

  protected void reportResponse(final HttpContext pContext, final HttpUriRequest pMeth,
          final HttpResponse pResponse) {
    if (sLog.isDebugEnabled()) {
      sLog.debug("Response [" + pResponse.getStatusLine() + "] at ["
              + pContext.getAttribute("x-asp-end-time") + "]");
      sLog.debug("All Request headers: " + Arrays.toString(pMeth.getAllHeaders()));
      sLog.debug("All Response headers: " + Arrays.toString(pResponse.getAllHeaders()));
    }
  }

  protected void reportError(final HttpContext pContext, final HttpUriRequest pMeth,
          final ServiceException pError) {
    // During shutdown nothing is logged and no region is learned, but the error is still stored in
    // the thread-local context below.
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

      // do not spam errors log with aborted events
      if (!pMeth.isAborted()) {
        sLog.error(msg);
      } else {
        sLog.info(msg);
      }

      if (sLog.isDebugEnabled() && !pMeth.isAborted()
              && !(pError.getCause() instanceof InterruptedIOException)) {
        sLog.debug(msg, pError);
      }

      // find if bucket endpoint is wrong
      String region = S3Errors.isError4ExpectedRegion(pError);
      // The bucket name comes from the context attribute set by authorizeHttpRequest. The region
      // is recorded only when it maps to a known S3Region, and a later error for the same bucket
      // replaces the earlier entry.
      if (region != null) {
        S3Region r = S3Region.fromAvailabilityZone(region);
        String bucket = (String) pContext.getAttribute("x-asp-bucket-name");
        if (r != null && bucket != null) {
          mBucket2Endpoint.put(bucket, r);
        }
      }
    }
    // Stores the error in the thread-local HTTP context, if one is bound to this thread, even
    // while shutting down.
    HttpLocalContext ctx = HttpThreadLocal.get();
    if (ctx != null) {
      ctx.setError(pError);
    }
  }

  /**
   * When the job's HTTP context is aborted, the error is replaced by a new ServiceException whose
   * IOException cause carries the original message; otherwise the original exception is returned
   * unchanged.
   */
  protected ServiceException handleError(final ServiceException pException) {
    HttpLocalContext ctx = HttpThreadLocal.get();
    if (ctx != null && ctx.getJobHttpContext() != null && ctx.getJobHttpContext().isAborted()) {
      // that is expected, nothing to report.
      return new ServiceException("Error caused by aborted context",
              new IOException("Job context has been aborted: " + pException));
    }
    return pException;
  }

  /**
   * Records the transferred size on the thread's current HTTP context as x-asp-size. This happens
   * only when a context is bound, the service is not shutting down, the request was not aborted
   * without an error, and the size is above zero; a null or 0 size leaves the attribute untouched.
   */
  public void transferFinished(final Long pSize) {
    HttpLocalContext ctx = HttpThreadLocal.get();
    if (ctx != null && ctx.getHttpContext() != null) {
      // do not add size if context has been disposed already
      if (shuttingDown) {
        if (sLog.isDebugEnabled()) {
          sLog.debug("Transfer finished called while shutting down, returning.");
        }
        return;
      }
      // An aborted request that has a recorded exception still gets its size set; only an abort
      // with no exception is skipped.
      if (ctx.getHttpUriRequest() != null && ctx.getHttpUriRequest().isAborted()
              && ctx.getException() == null) {
        // do not finish transfer while it has been aborted
        return;
      }
      HttpContext httpCtx = (HttpContext) ctx.getHttpContext();
      if (pSize != null && pSize > 0) {
        httpCtx.setAttribute("x-asp-size", pSize);
      }
    }
  }

  /**
   * Each call gives a new empty context, so attributes set for one top-level request are not seen
   * by another.
   */
  protected HttpContext createContext(HttpUriRequest pMeth) {
    return new BasicHttpContext();
  }

  private HttpRoute createHttpRoute(final String pHostAddress, final HttpUriRequest pRequest,
          final HttpContext pContext) {
    // Scheme, port and secure flag all follow isHttpsOnly: either https with the configured HTTPS
    // port, or http with the HTTP port.
    String scheme = isHttpsOnly() ? "https" : "http";
    int port = isHttpsOnly() ? mServiceConfig.getJets3tConfig().getS3EndPointHttpsPort()
            : mServiceConfig.getJets3tConfig().getS3EndPointHttpPort();
    return new HttpRoute(new HttpHost(pHostAddress, port, scheme), null, isHttpsOnly());
  }

  /**
   * Returns the endpoint recorded for this bucket name, or the default endpoint if none is known.
   */
  public String getEndpoint(String pBucketName) {
    StorageRegion result = mBucket2Endpoint.get(pBucketName);
    // An entry whose region has no endpoint is treated like no entry.
    if (result != null && result.getEndpoint() != null) {
      return result.getEndpoint();
    }
    return super.getEndpoint();
  }

  protected String getBucketName(URI pURI) {
    // first try to apply to special case when we have non-default endpoint for this bucket
    Iterator<StorageRegion> it = mBucket2Endpoint.values().iterator();
    while (it.hasNext()) {
      StorageRegion r = it.next();
      // Matches by host suffix. For host mybucket.s3-eu.example.com and endpoint
      // s3-eu.example.com, the cut removes the endpoint length plus one for the dot, giving
      // mybucket. The first matching region in map iteration order wins.
      if (r.getEndpoint() != null && pURI.getHost().endsWith(r.getEndpoint())) {
        return pURI.getHost().substring(0,
                pURI.getHost().length() - (r.getEndpoint().length() + 1));
      }
    }
    // With no learned endpoint matching the host, the bucket is found from the host or path
    // against the default endpoint.
    return ServiceUtils.findBucketNameInHostOrPath(pURI, getEndpoint());
  }

  /**
   * Returns the endpoint that authorizeHttpRequest stored in the context. With a null context or
   * URI, or no stored value, it returns the default endpoint.
   */
  protected String getEndPoint(HttpContext pContext, URI pURI) {
    if (pURI != null && pContext != null) {
      String result = (String) pContext.getAttribute("x-asp-storage-end-point");
      if (result != null) {
        return result;
      }
    } else {
      return super.getEndpoint();
    }
    return getEndpoint();
  }

  @Override
  public ProviderCredentials getProviderCredentials() {
    ProviderCredentials result = super.getProviderCredentials();
    // The conversion runs on every call, so a role-based provider is asked for its current IAM
    // credentials each time.
    if (result instanceof AwsCredentials) {
      return ((AwsCredentials) result).asProviderCredentials();
    }
    return result;
  }

  @Override
  public void authorizeHttpRequest(final HttpUriRequest pHttpMethod, final HttpContext pContext,
          final String pSignatureVersion) throws ServiceException {
    if (sLog.isTraceEnabled()) {
      sLog.trace("Entering authorizeHttpRequest with URI: " + pHttpMethod.getURI().toString()
              + ", and host: " + pHttpMethod.getFirstHeader("Host"));
    }

    // honor aborted state
    if (pHttpMethod.isAborted()) {
      if (sLog.isDebugEnabled()) {
        sLog.debug("Request was aborted. Throwing ServiceException from authorizeHttpRequest for: "
                + pHttpMethod.getRequestLine());
      }
      throw new ServiceException("Request has been aborted: " + pHttpMethod.getRequestLine());
    }

    // The attributes set here are how reportError learns the bucket and how getEndPoint learns the
    // stored endpoint.
    if (pContext != null) {
      // fix bucket name endpoint choice
      if (pContext.getAttribute("x-asp-original-uri") == null) {
        pContext.setAttribute("x-asp-original-uri", pHttpMethod.getURI());
        String bucketName = getBucketName(pHttpMethod.getURI());
        if (sLog.isTraceEnabled()) {
          sLog.trace("Found bucket name: " + bucketName);
        }
        if (bucketName != null) {
          pContext.setAttribute("x-asp-bucket-name", bucketName);
          StorageRegion r = mBucket2Endpoint.get(bucketName);
          if (r != null && r.getEndpoint() != null) {
            pContext.setAttribute("x-asp-storage-end-point", r.getEndpoint());
          }
        }
      } else {
        ((HttpRequestBase) pHttpMethod)
                .setURI((URI) pContext.getAttribute("x-asp-original-uri"));
      }
    }

    // Every signed request asks for an XML response.
    pHttpMethod.setHeader(new BasicHeader(ACCEPT, APPLICATION_XML));
    try {
      // it may throw IllegalStateException wrapping the original cause
      super.authorizeHttpRequest(pHttpMethod, pContext, pSignatureVersion);
    } catch (Throwable e) {
      // ServiceExceptions pass through as they are; anything else becomes a ServiceException with
      // status 403 and an XML-style message, using the cause of an IllegalStateException when
      // there is one. Example: an IllegalStateException wrapping an error with message bad key
      // gives Failed to authorize request: bad key.
      if (e instanceof ServiceException) {
        throw (ServiceException) e;
      }
      // if it is IllegalStateException, extract original exception,
      if (e instanceof IllegalStateException && e.getCause() != null) {
        e = e.getCause();
      }
      String err = "Failed to authorize request";
      if (e.getMessage() != null && e.getMessage().length() > 0) {
        err += ": " + e.getMessage();
      }
      ServiceException se =
              new ServiceException(err, "<Message>" + err + "</Message>", e);
      se.setResponseCode(403);
      throw se;
    }
    if (sLog.isDebugEnabled()) {
      sLog.debug("AuthorizeHttpRequest with URI [" + pHttpMethod.getURI().toString()
              + "] and host [" + pHttpMethod.getFirstHeader("Host") + "]");
    }
    // The endpoint rewrite below is skipped for HTTPS-only services and when a proxy is
    // configured, leaving x-asp-end-point unset.
    if (isHttpsOnly() || mServiceConfig.getHttpConfig().hasProxySettings()) {
      // nothing to do
      return;
    }
    String target = pHttpMethod.getURI().toString();
    String endPoint = this.getEndPoint(pContext, pHttpMethod.getURI());
    int pos = target.indexOf(endPoint);
    if (sLog.isTraceEnabled()) {
      sLog.trace("authorizeHttpRequest - endpoint: " + endPoint);
    }
    // If the endpoint does not occur in the URI text, the method ends without setting
    // x-asp-end-point.
    if (pos < 0) {
      return;
    }
    boolean dnsBucketsDisabled = mServiceConfig.getJets3tConfig().isDnsBucketDisabled();
    if (!dnsBucketsDisabled) {
      // PATH to DNS, switch endpoint to [bucketname.endpoint]
      endPoint = target.substring(target.indexOf("://") + "://".length(), pos + endPoint.length());
      pos = target.indexOf(endPoint);
    }
    if (pContext != null) {
      pContext.setAttribute("x-asp-end-point", endPoint);
    }
    if (sLog.isDebugEnabled()) {
      sLog.debug("Using actual URI: " + pHttpMethod.getURI().toString());
    }
  }

  protected HttpResponse performRequest(final HttpUriRequest pMeth, final int[] pExpCodes)
          throws ServiceException {
    // One context per call ties together the request, response and error reports, and carries the
    // attributes set during authorization.
    HttpContext ctx = createContext(pMeth);
    reportRequest(ctx, pMeth);
    HttpResponse result = null;
    try {
      result = performRequest(pMeth, pExpCodes, ctx);
      reportResponse(ctx, pMeth, result);
      return result;
    } catch (ServiceException e) {
      reportError(ctx, pMeth, e);
      // The error is reported before handleError may swap it, so the log and the region map see
      // the original exception.
      throw handleError(e);
    }
  }

  @Override
  protected HttpResponse performRequest(final HttpUriRequest pHttpMethod,
          final int[] pExpectedResponseCodes, final HttpContext pContext) throws ServiceException {
    // honor aborted state
    if (pHttpMethod.isAborted()) {
      throw new ServiceException("Request has been aborted: " + pHttpMethod.getRequestLine());
    }
    try {
      HttpResponse response =
              super.performRequest(pHttpMethod, pExpectedResponseCodes, pContext);
      // While ACL is enabled, a response carrying the header named by CLEVERSAFE_REQUEST_ID turns
      // ACL headers off in the shared service config. That change affects every later request
      // using this config.
      if (mServiceConfig.isAwsAclEnabled()
              && response.getFirstHeader(CLEVERSAFE_REQUEST_ID) != null) {
        sLog.warn(new StringBuilder()
                .append("Received Cleversafe header [")
                .append(response.getFirstHeader(CLEVERSAFE_REQUEST_ID))
                .append("]")
                .append(": disabling amz-acl.").toString());
        mServiceConfig.setAwsAclEnabled(false);
      }
      return response;
    } catch (ServiceException e) {
      // The same header on an error response turns ACL off too. The 400-to-502 rewrite sits only
      // inside this branch, so it happens only while ACL was still enabled.
      if (mServiceConfig.isAwsAclEnabled() && e.getResponseHeaders() != null
              && e.getResponseHeaders().get(CLEVERSAFE_REQUEST_ID) != null) {
        sLog.warn(new StringBuilder()
                .append("Cleversafe header detected [ ")
                .append(CLEVERSAFE_REQUEST_ID)
                .append(":")
                .append(e.getResponseHeaders().get(CLEVERSAFE_REQUEST_ID))
                .append("]")
                .append(": disabling amz-acl.").toString());
        mServiceConfig.setAwsAclEnabled(false);
        if (e.getResponseCode() == 400
                && "InvalidGrant".equals(e.getErrorCode())) {
          // force 502 error so that the request is retried
          sLog.warn("'HTTP-400/Bad Request' with InvalidGrant (cleversafe) forcing http error code to 502 - retriable");
          e.setResponseCode(502);
        }
      }
      // A negative response code means none was set on the exception; it is then filled from the
      // status and status line stored in the context, when present.
      if (e.getResponseCode() < 0 && pContext != null
              && pContext.getAttribute("x-asp-http-status") != null) {
        e.setResponseCode((Integer) pContext.getAttribute("x-asp-http-status"));
        StatusLine stLine = (StatusLine) pContext.getAttribute("x-asp-http-status-line");
        if (stLine != null) {
          e.setResponseStatus(stLine.toString());
        }
      }
      throw e;
    }
  }

  protected HttpEntity createPutRequestEntity(final String name, final InputStream is,
          final String contentType, final long contentLength,
          final Jets3tProperties jets3tProperties, final boolean enableLiveMD5Hashing) {
    // Every PUT body is wrapped in a PutRequestEntity built from the service's HTTP config,
    // keeping the caller's live MD5 flag.
    return new PutRequestEntity(name, is, contentType, contentLength, getHttpConfig(),
            enableLiveMD5Hashing);
  }

  /**
   * Repeatable PUT request entity.
   */
  static class PutRequestEntity extends RepeatableRequestEntity implements HasMd5Digest {

    /**
     * Adds no behaviour of its own; it combines RepeatableRequestEntity with the HasMd5Digest
     * interface.
     */
    PutRequestEntity(final String pName, final InputStream pIs, final String pContentType,
            final long pContentLength, final HttpClientConfig pCfg,
            final boolean pEnableLiveMD5Hashing) {
      super(pName, pIs, pContentType, pContentLength, pCfg, pEnableLiveMD5Hashing);
    }

  }
}
