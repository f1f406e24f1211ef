package solrafen.clouds.google.gs.jets3t;

import solrafen.clouds.aws.s3.AsConstants;
import solrafen.clouds.google.gs.GsServiceConfig;
import solrafen.frameworks.httpclient.AsHttpCtxConstants;
import solrafen.frameworks.httpclient.HttpClientConfig;
import solrafen.frameworks.httpclient.HttpClientFactory;
import solrafen.frameworks.httpclient.HttpLocalContext;
import solrafen.frameworks.httpclient.HttpRetryHandler;
import solrafen.frameworks.httpclient.HttpThreadLocal;
import solrafen.frameworks.httpclient.entity.RepeatableRequestEntity;
import solrafen.frameworks.httpclient.tx.TxListener;
import solrafen.frameworks.io.gathering.TruncatedPartException;

import com.jamesmurty.utils.XMLBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.ServiceException;
import org.jets3t.service.acl.AccessControlList;
import org.jets3t.service.impl.rest.httpclient.GoogleStorageService;
import org.jets3t.service.impl.rest.httpclient.HasMd5Digest;
import org.jets3t.service.impl.rest.httpclient.HttpResponseAndByteCount;
import org.jets3t.service.model.GSBucket;
import org.jets3t.service.model.GSObject;
import org.jets3t.service.model.MultipleDeleteResult;
import org.jets3t.service.model.StorageObject;
import org.jets3t.service.security.OAuth2Credentials;
import org.jets3t.service.security.ProviderCredentials;
import org.jets3t.service.utils.RestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Google Storage service that builds its own HTTP client from the Solrafen HTTP config, logs every
 * request, response and error, and adds compose and batch delete operations.
 */
public class AsGSService extends GoogleStorageService 
                             implements AsConstants, AsHttpCtxConstants
{
    // Default Solrafen's user agent, not used if the HTTP config provides one
    private static final String SOLRAFEN_HTTP_USER_AGENT = "Solrafen-GSService-1.0";
    
    private static final Logger
    sLog = LoggerFactory.getLogger(AsGSService.class);

    private final TxListener mTxRecorder;

    private final GsServiceConfig mServiceConfig;

    private JsonApiAccess mJsonApiAccess = new JsonApiAccess();

    private BatchResponseParser mBatchResponseParser = new BatchResponseParser();

    private MultipleDeleteResultBuilder mMultipeDeleteResultBuilder = new MultipleDeleteResultBuilder();

    private BatchDeleteRequestBuilder mBatchDeleteRequestBuilder = new BatchDeleteRequestBuilder();

    /**
     * composeObjects accepts from 1 to this many components in a single call.
     */
    public static final int MAX_COMPONENTS_PER_SINGLE_COMPOSE = 32;
    
    /**
     * @param pServiceConfig
     * @return the configured user agent, or the default one
     */
    private static String getUserAgent(final GsServiceConfig pServiceConfig)
    {
        // Used when there is no config, or when its HTTP config declares no user agent.
        String result = SOLRAFEN_HTTP_USER_AGENT;
        if (pServiceConfig != null && pServiceConfig.getHttpConfig().hasUserAgent())
        {
            // Surrounding whitespace is dropped, so "  agent/2 " is sent as "agent/2".
            result = pServiceConfig.getHttpConfig().getUserAgent().trim();
        }
        return result;
    }
    
    /**
     * Creates a new AsGSService with provided configs
     * 
     * @param pAwsCredentials
     * @param pCredentialsProvider
     * @param pServiceConfig
     * @param pTxRecorder a listener to which upload size will be reported, can be null if nothing to report 
     */
    public AsGSService(final ProviderCredentials pAwsCredentials, 
                       final CredentialsProvider pCredentialsProvider,
                       final GsServiceConfig pServiceConfig,
                       final TxListener pTxRecorder)
        throws ServiceException
    {
        // pServiceConfig must not be null here, even though getUserAgent accepts null, because its
        // Jets3t config is read in this call.
        super(pAwsCredentials, getUserAgent(pServiceConfig), pCredentialsProvider, pServiceConfig.getJets3tConfig().getJets3tProperties());
        mServiceConfig = pServiceConfig;
        mTxRecorder = pTxRecorder;
        // Runs only after both fields are set, because initHttpConnection reads the HTTP config
        // and the listener, and both are still null while the super constructor runs.
        connect();
    }
    
    /**
     * Kept empty so that no client is built during the super constructor, before mServiceConfig is
     * assigned.
     */
    protected void initializeDefaults() 
    {
        //Intentionally empty: the HTTP client is created by connect()
    }
     
    protected void connect()
    {
        httpClient = initHttpConnection();
    }
    
    @Override
    protected void shutdownImpl() throws ServiceException 
    {
        // The listener is shut down only after the parent has finished its own shutdown.
        super.shutdownImpl();
        
        // cleanly shutdown TxListener
        if (mTxRecorder != null)
        {
            mTxRecorder.shutDown();
        }
    }
    
    /**
     * Convenience method
     * @return
     */
    private HttpClientConfig getHttpConfig()
    {
        return mServiceConfig.getHttpConfig();
    }
    
    /**
     * Creates the {@link HttpClient} according to the HTTP config
     * 
     * @return
     */
    protected HttpClient initHttpConnection() 
    {
        HttpClientFactory hcf = new HttpClientFactory(getHttpConfig()){
            /**
             * Overrides the default params to plug-in "org.jets3t.service.JetS3tProperties",
             * needed to make JetS3tProperties available within HttpClient.
             * 
             * @return
             */
            protected HttpParams createDefaultHttpParams()
            {
                final HttpParams result = super.createDefaultHttpParams();
                // Without this key, Jets3t code running inside HttpClient has no way to reach the
                // service's properties.
                result.setParameter("org.jets3t.service.JetS3tProperties", AsGSService.this.getJetS3tProperties());
                return result;
            }
        };
        
        // The checks below run in order, and only a request that passes all three reaches the
        // Jets3t handler, where the retry maximum from the HTTP config applies.
        RestUtils.JetS3tRetryHandler retry = new RestUtils.JetS3tRetryHandler(getHttpConfig().getRetryMax(), this)
        {
            public boolean retryRequest(IOException pException, int pExecutionCount, HttpContext pContext)
            {
                //We should not retry if shuttingdown
                if (AsGSService.this.isShutdown() == true)
                {
                    return false;
                }

                // We should not retry in case of truncated part
                if ((Object) pException instanceof TruncatedPartException) 
                {
                    return false;
                }

                // Should not repeat a base request that cannot be retried
                if (HttpRetryHandler.canRetryBaseRequest(pContext) == false)
                {
                    return false;
                }

                return super.retryRequest(pException, pExecutionCount, pContext);
            }
        };
        
        return hcf.createHttpClient(retry, credentialsProvider, mTxRecorder);
    }

    /**
     * Renders headers for logging, hiding the credentials of the Authorization header
     */
    private static String describeHeaders(final Header[] pHeaders)
    {
        // A null array prints as "null", and so does a null entry. The header name is matched
        // regardless of case.
        if (pHeaders == null)
        {
            return "null";
        }
        final StringBuilder result = new StringBuilder("[");
        for (int i = 0; i < pHeaders.length; i++)
        {
            if (i > 0)
            {
                result.append(", ");
            }
            if (pHeaders[i] != null && "Authorization".equalsIgnoreCase(pHeaders[i].getName()))
            {
                // The name is kept and the value hidden, e.g. "Authorization: ***", so a token
                // never reaches the debug log.
                result.append(pHeaders[i].getName()).append(": ***");
            }
            else
            {
                result.append(pHeaders[i]);
            }
        }
        return result.append("]").toString();
    }

    /**
     * @param pContext
     * @param pMeth
     */
    protected void reportRequest(final HttpContext pContext, final HttpUriRequest pMeth)
    {
        // log the details of the starting request
        sLog.info("Request: " + pMeth.getRequestLine() + " at: " + pContext.getAttribute(
            "x-asp-start-time"));
        
        if (sLog.isDebugEnabled() == true)
        {
            sLog.debug("All Request headers: " + describeHeaders(pMeth.getAllHeaders()));
        }
    }
    
    /**
     * Logs details about response
     * 
     * @param pContext
     * @param pMeth
     * @param pResponse
     */
    protected void reportResponse(final HttpContext pContext, 
                                  final HttpUriRequest pMeth,
                                  final HttpResponse pResponse)
    {
        if (sLog.isDebugEnabled() == true)
        {
            sLog.debug("Response: " + pResponse.getStatusLine() + " at: " + pContext.getAttribute(
                "x-asp-end-time"));
            sLog.debug("All Request headers: " + describeHeaders(pMeth.getAllHeaders()));
            // Response headers are printed as they are, without masking.
            sLog.debug("All Response headers: " + Arrays.toString(pResponse.getAllHeaders()));
        }
    }
    
    /**
     * Logs details of exception and calls {@link HttpLocalContext#setError}
     * if necessary
     * 
     * @param pContext the current {@link HttpContext}, never <code>null</code>
     * @param pMeth the current {@link HttpUriRequest}, never <code>null</code>
     * @param pError the {@link ServiceException} to be logged, never <code>null</code>
     */
    protected void reportError(final HttpContext pContext, 
                               final HttpUriRequest pMeth,
                               final ServiceException pError)
    {
        // While shutting down nothing is logged, but the error is still recorded in the
        // thread-local context below.
        if (shuttingDown == false)
        {
            String msg = (pMeth.isAborted() == true? "Aborted: ":"Received: ") + pError;
            if (pError.isParsedFromXmlMessage() == true)
            {
                msg += ", xml error: " + pError.getXmlMessage();
            }
            msg += ", for <" + pMeth.getRequestLine() + ">  (uri: " + pMeth.getURI() + ").";

            if (pContext.getAttribute("x-asp-http-status") != null)
            {
                msg += ", http-status: " + pContext.getAttribute("x-asp-http-status");
            }
            if (pContext.getAttribute("x-asp-http-status-line") != null)
            {
                msg += ", http-status-line: " + pContext.getAttribute("x-asp-http-status-line");
            }
            
            // Aborted requests are logged at info level and all others at error level.
            if (pMeth.isAborted() == false)
            {
                sLog.error(msg);
            }
            else
            {
                sLog.info(msg);
            }
            // The stack trace is added only at debug level, and never for aborted requests or
            // interrupted I/O.
            if (sLog.isDebugEnabled() == true && pMeth.isAborted() == false &&
                (pError.getCause() instanceof InterruptedIOException) == false)
            {
                sLog.debug(msg, pError);
            }
        }
        // With no thread-local context the error is only logged, not recorded.
        final HttpLocalContext ctx = HttpThreadLocal.get();
        if (ctx != null)
        {
            ctx.setError(pError);
        }
    }
    
    protected ServiceException handleError(final ServiceException pException)
    {
        final HttpLocalContext ctx = HttpThreadLocal.get();
        // Once the job context is aborted, every failure is reported as that abort. The original
        // exception survives only as text in the IOException message, not as a cause.
        if (ctx != null && ctx.getJobHttpContext() != null && ctx.getJobHttpContext().isAborted() == true)
        {
            return new ServiceException("Error caused by aborted context", 
                                        new IOException("Job context has been aborted: " + pException));
        }
        return pException;
    }
    
    /**
     * Notifies that transfer has finished
     * 
     * @param pSize the total number of bytes uploaded, can be <code>null</code>
     */
    public void transferFinished(final Long pSize)
    {
        final HttpLocalContext ctx = HttpThreadLocal.get();
        // Without a thread-local HTTP context, the size is dropped.
        if (ctx != null && ctx.getHttpContext() != null)
        {
            if (shuttingDown == true)
            {
                if (sLog.isDebugEnabled() == true)
                {
                    sLog.debug("Transfer finished called while shutting down, returning.");
                }
                return;
            }
            // An abort with no recorded exception does not count as a finished transfer, so no
            // size is stored.
            if (ctx.getHttpUriRequest() != null && 
                ctx.getHttpUriRequest().isAborted() == true &&
                ctx.getException() == null)
            {
                return;
            }
            final HttpContext httpCtx = (HttpContext) ctx.getHttpContext();
            // A null or zero size leaves "x-asp-size" unset, so only positive byte counts reach
            // the context.
            if (pSize != null && pSize > 0)
            {
                httpCtx.setAttribute("x-asp-size", pSize);
            }
        }
    }
    
    /**
     * Creates the context used for a request
     * 
     * @param pMeth
     * @return a new {@link BasicHttpContext}
     */
    protected HttpContext createContext(final HttpUriRequest pMeth)
    {
        // Every request gets a fresh context, so no attributes carry over between calls.
        return new BasicHttpContext();
    }
     
     /**
      * Gets the Google Storage endpoint configured for this service,
      * whatever the given bucket.
      */
    protected String getS3EndPoint(String bucketName) 
    {
        // The bucket name never changes the result.
        return mServiceConfig.getJets3tConfig().getGSEndPoint();
    }
    
   /**
    * Gets the Google Storage endpoint configured for this service,
    * whatever the given URI.
    */
   protected String getS3EndPoint(URI pURI) 
   {
       if (pURI == null)
       {
           return getS3EndPoint((String) null);
       }
       return getS3EndPoint((String) null);
   }
     
     @Override
    public void authorizeHttpRequest(final HttpUriRequest pHttpMethod, final HttpContext pContext, 
        final String pSignatureVersion) 
        throws ServiceException 
    {
        // An aborted request fails here before signing, so no signature is computed for it.
        if (pHttpMethod.isAborted() == true)
        {
            if (sLog.isDebugEnabled() == true)
            {
                sLog.debug("Request was aborted. Throwing ServiceException from authorizeHttpRequest for: " + 
                    pHttpMethod.getRequestLine());
            }
            throw new ServiceException("Request has been aborted: " + pHttpMethod.getRequestLine());
        }
         if (pContext != null)
        {
            // The first attempt on a context stores the URI, and any later attempt on the same
            // context restores it before signing. On a repeat, pHttpMethod must be an
            // HttpRequestBase, or the cast fails.
            if (pContext.getAttribute("x-asp-original-uri") == null)
            {
                //Store the original uri so that it can be restored when the request is repeated
                 pContext.setAttribute("x-asp-original-uri", pHttpMethod.getURI());
            }
            else
            {
                //We are repeating the request... reset URI so that we can resign correctly
                //the auth header
                 ((HttpRequestBase)pHttpMethod).setURI((URI)pContext.getAttribute("x-asp-original-uri"));
            }
        }
         //Pass the request to retrieve the signed request, correct date header, etc..
         super.authorizeHttpRequest(pHttpMethod, pContext, pSignatureVersion);
        if (sLog.isDebugEnabled() == true)
        {
            sLog.debug("Entering authorizeHttpRequest with URI: " + pHttpMethod.getURI().toString());
        }
        // When the service is HTTPS only, "x-asp-end-point" is never set in the context.
        if (isHttpsOnly() == true)
        {
            return;
        }
        String target = pHttpMethod.getURI().toString();
        String endPoint = getS3EndPoint(pHttpMethod.getURI());
        // A URI that does not contain the configured endpoint leaves "x-asp-end-point" unset.
        int pos = target.indexOf(endPoint);
        if (pos < 0)
        {
            return;
        }
        boolean dnsBucketsDisabled = mServiceConfig.getJets3tConfig().isDnsBucketDisabled();
         //With DNS buckets, the actual endpoint includes the bucket's host prefix
         if (!dnsBucketsDisabled)
        {
            //uri is sthg like: https://bucketname.endPoint.com(:port)/object
            endPoint = target.substring(target.indexOf("://")+3, pos + endPoint.length());
            pos = target.indexOf(endPoint);
        }
         if (pContext != null)
        {
             pContext.setAttribute("x-asp-end-point", endPoint);
        }
         if (sLog.isDebugEnabled() == true)
        {
             sLog.debug("Using actual URI: " + pHttpMethod.getURI().toString() + 
                        ", endpoint: " + endPoint + ", dnsBucketsDisabled: " + dnsBucketsDisabled);
        }        
     }

    /**
     * Performs the request in a new context, logging the request, its response
     * and any error.
     *
     * @param pMeth a GET/PUT/HEAD/DELETE method to perform.
     * @param pExpCodes list of HTTP response codes that indicate the
     * request was successful.
     *
     * @return the response
     */
    protected HttpResponse performRequest(final HttpUriRequest pMeth, 
                                          final int[] pExpCodes)
        throws ServiceException
    {
        // One context serves execution, response logging and error reporting, so status attributes
        // set during execution are visible to reportError.
        final HttpContext ctx = createContext(pMeth);
        reportRequest(ctx, pMeth);
        HttpResponse result = null;
        try
        {
            result = performRequest(pMeth, pExpCodes, ctx);
            reportResponse(ctx, pMeth, result);
            return result;
        }
        catch (final ServiceException e)
        {
            //Log error
            reportError(ctx, pMeth, e);
            //Report an aborted job context rather than the error itself
            throw handleError(e);
        }
    }

    /**
     * Fills in the response code and status of a failure from the context
     * when the exception carries none.
     */
    @Override
    protected HttpResponse performRequest(final HttpUriRequest pHttpMethod, 
                                          final int[] pExpectedResponseCodes,
                                          final HttpContext pContext) throws ServiceException
    {
        if (pHttpMethod.isAborted() == true)
        {
            throw new ServiceException("Request has been aborted: " + pHttpMethod.getRequestLine());
        }
        try
        {
            return super.performRequest(pHttpMethod, pExpectedResponseCodes, pContext);
        }
        catch (final ServiceException e)
        {
            // A negative code means the exception carries none, so the status captured in the
            // context is used instead. That attribute must hold an Integer.
            if (e.getResponseCode() < 0 && pContext != null && 
                pContext.getAttribute("x-asp-http-status") != null)
            {
                e.setResponseCode((Integer)pContext.getAttribute("x-asp-http-status"));
                final StatusLine stLine = (StatusLine)pContext.getAttribute("x-asp-http-status-line");
                if (stLine != null) e.setResponseStatus(stLine.toString());
            }
            throw e;
        }
    }

    /**
     * Concatenate components into an object.
     * 
     * @param pBucket
     * @param pComposite
     * @param pComponents
     * @param pContentType
     * @param pMetadata
     * @return the value of the x-goog-hash header, or "n/a"
     * @throws ServiceException
     */
    public String composeObjects(final String pBucket, final String pComposite, final String[] pComponents, String pContentType, Map<String, Object> pMetadata)
            throws ServiceException {
        // Only the first failing check is reported, and the debug line is written only when all
        // checks pass.
        if (pBucket == null) {
            throw new IllegalArgumentException("Null bucket not allowed.");
        } else if (pComposite == null) {
            throw new IllegalArgumentException("Null object key not allowed.");
        } else if (pComponents == null || pComponents.length == 0) {
            throw new IllegalArgumentException("No component provided.");
        } else if (pComponents.length > MAX_COMPONENTS_PER_SINGLE_COMPOSE) {
            throw new IllegalArgumentException("Too many components provided: " + pComponents.length + " (max: "+MAX_COMPONENTS_PER_SINGLE_COMPOSE+").");
        } else if (sLog.isDebugEnabled()) {
            sLog.debug("ComposeObjects - bucket: "+pBucket+
                               ", key: "+pComposite+
                               ", components-count: "+pComponents.length+
                               ", content-type: "+pContentType);
        }
        XMLBuilder builder = null;
        try {
            // Build input XML document:
            builder = XMLBuilder.create("ComposeRequest")
                                    .a("xmlns", "http://s3.amazonaws.com/doc/2006-03-01/");
            // Adds one Component element per name, in the given array order.
            for (final String comp : pComponents) {
                builder.e("Component").e("Name").t(comp);
            }
        } catch (final ParserConfigurationException e) {
            throw new S3ServiceException("Failed to build XML document for request", e);
        }
        // Set request params:
        Map<String, String> requestParams = new HashMap<String, String>();
        // Sent as a bare parameter with a null value.
        requestParams.put("compose", null);
        // Set metadata
        if (pMetadata == null) {
            // A map passed in by the caller is modified, and any Content-Type entry it holds is
            // overwritten.
            pMetadata = new HashMap<String, Object>();
        }
        if (pContentType == null) {
            pContentType = "application/octet-stream";
        }
        pMetadata.put("Content-Type", pContentType);
        // Put the object
        HttpResponseAndByteCount resp = performRestPutWithXmlBuilder(pBucket, pComposite, pMetadata, requestParams, builder);

        String result = null;

        Header header = resp.getHttpResponse().getLastHeader("x-goog-hash");
        if (header != null) {
            result = header.getValue();
        } else {
            // A missing hash header is not an error: the caller gets "n/a" and a warning is
            // logged.
            result = "n/a";            
            sLog.warn("No 'x-goog-hash' header found is response with Etag: " + resp.getHttpResponse().getLastHeader("ETag"));
        }

        return result;
    }

    protected HttpEntity createPutRequestEntity(final String pName, final InputStream pIs, 
            final String pContentType, final long pContentLength, 
            final Jets3tProperties jets3tProperties, 
            final boolean enableLiveMD5Hashing)
    {
        // The given Jets3t properties are not used; the entity is built from the HTTP config
        // instead.
        return new PutRequestEntity(pName, pIs, pContentType, pContentLength, 
            getHttpConfig(), enableLiveMD5Hashing);
    }

    /**
     * Creates a bucket in the project. Without a storage class this is the jets3t creation;
     * with one, the CreateBucketConfiguration carries it after the location.
     */
    public GSBucket createBucket(final String pBucketName, final String pLocation,
                                 final AccessControlList pAcl, final String pProjectId,
                                 final String pStorageClass)
        throws ServiceException
    {
        if (pStorageClass == null)
        {
            return createBucket(pBucketName, pLocation, pAcl, pProjectId);
        }
        final Map<String, Object> metadata = new HashMap<String, Object>();
        if (pProjectId != null)
        {
            metadata.put("x-goog-project-id", pProjectId);
        }
        prepareRESTHeaderAcl(metadata, pAcl);
        try
        {
            final XMLBuilder config = XMLBuilder.create("CreateBucketConfiguration");
            if (pLocation != null)
            {
                config.e("LocationConstraint").t(pLocation);
            }
            config.e("StorageClass").t(pStorageClass);
            performRestPutWithXmlBuilder(pBucketName, null, metadata, null, config);
        }
        catch (final ParserConfigurationException e)
        {
            throw new ServiceException("Failed to build XML document for request", e);
        }
        return new GSBucket(pBucketName, pLocation);
    }

    /**
     * Starts the resumable upload of the object, a {@link ResumableObject}: a POST with
     * "x-goog-resumable: start" and the object's content type, metadata and canned ACL, which the
     * store gives the uploaded object. The upload id of the session URI it answers is kept on the
     * object.
     */
    public void initiateResumableUpload(final GSObject pObject) throws ServiceException
    {
        final Map<String, Object> metadata = new HashMap<String, Object>(pObject.getMetadataMap());
        // The POST has no body: the data length is not its own.
        metadata.remove(StorageObject.METADATA_HEADER_CONTENT_LENGTH);
        metadata.put("x-goog-resumable", "start");
        prepareRESTHeaderAcl(metadata, pObject.getAcl());
        final HttpUriRequest post = setupConnection(HTTP_METHOD.POST, pObject.getBucketName(), pObject.getKey(), null);
        addMetadataToHeaders(post, renameMetadataKeys(metadata));
        final HttpResponse response = performRequest(post, new int[] {200, 201});
        EntityUtils.consumeQuietly(response.getEntity());
        final Header location = response.getFirstHeader("Location");
        if (location != null)
        {
            for (final NameValuePair param : URLEncodedUtils.parse(URI.create(location.getValue()), StandardCharsets.UTF_8))
            {
                if ("upload_id".equals(param.getName()))
                {
                    ((ResumableObject) pObject).setUploadId(param.getValue());
                    return;
                }
            }
        }
        throw new ServiceException("No upload id in the resumable upload start answer, location: " + location);
    }

    /**
     * Sends all the data of the object (its data input stream, its content length) to its
     * resumable upload.
     */
    public void putResumableUpload(final GSObject pObject) throws ServiceException
    {
        putToUploadSession(pObject, null, pObject.getContentLength(), new int[] {200, 201});
    }

    /**
     * Asks the store how much of the object's resumable upload it holds.
     *
     * @return {0, the next byte to send}; {0, the content length} once the upload is complete
     */
    public long[] getResumableUploadStatus(final GSObject pObject) throws ServiceException
    {
        final HttpResponse response = putToUploadSession(pObject, "bytes */" + pObject.getContentLength(), 0,
            new int[] {200, 201, 308});
        if (response.getStatusLine().getStatusCode() != 308)
        {
            return new long[] {0, pObject.getContentLength()};
        }
        // "bytes=0-<last byte held>", absent while nothing is held
        final Header range = response.getFirstHeader("Range");
        if (range == null)
        {
            return new long[] {0, 0};
        }
        final String[] bounds = range.getValue().substring(range.getValue().indexOf('=') + 1).split("-");
        return new long[] {Long.parseLong(bounds[0].trim()), Long.parseLong(bounds[1].trim()) + 1};
    }

    /**
     * Sends the next pLength bytes of the object's data input stream as the bytes from pPosition
     * on, the rest of its resumable upload.
     */
    public void partialUpload(final GSObject pObject, final long pPosition, final long pLength)
        throws ServiceException
    {
        final long total = pObject.getContentLength();
        putToUploadSession(pObject, pLength > 0 ? "bytes " + pPosition + "-" + (pPosition + pLength - 1) + "/" + total
            : "bytes */" + total, pLength, new int[] {200, 201});
    }

    /**
     * PUTs to the session URI of the object's resumable upload pLength bytes of its data input
     * stream, with the given Content-Range; an answer completing the upload leaves its ETag on
     * the object.
     */
    private HttpResponse putToUploadSession(final GSObject pObject, final String pContentRange,
                                            final long pLength, final int[] pExpectedCodes)
        throws ServiceException
    {
        final HttpPut put = (HttpPut) setupConnection(HTTP_METHOD.PUT, pObject.getBucketName(), pObject.getKey(),
            Collections.singletonMap("upload_id", ((ResumableObject) pObject).getUploadId()));
        if (pContentRange != null)
        {
            put.setHeader("Content-Range", pContentRange);
        }
        if (pLength > 0)
        {
            put.setEntity(createPutRequestEntity(pObject.getKey(), pObject.getDataInputStream(),
                pObject.getContentType(), pLength, getJetS3tProperties(), false));
            if (pObject.getContentType() != null)
            {
                // Set before signing: the client would send it anyway, from the entity.
                put.setHeader("Content-Type", pObject.getContentType());
            }
        }
        final HttpResponse response = performRequest(put, pExpectedCodes);
        EntityUtils.consumeQuietly(response.getEntity());
        if (response.getStatusLine().getStatusCode() != 308 && response.getFirstHeader("ETag") != null)
        {
            pObject.setETag(response.getFirstHeader("ETag").getValue());
        }
        return response;
    }

    public MultipleDeleteResult deleteMultipleObjects(String pBucketName, String[] pObjectKeys) throws ServiceException, JsonApiDisabledException {
        if (pObjectKeys == null || pObjectKeys.length == 0) {
            // With no keys, no request is sent at all.
            return new MultipleDeleteResult(new ArrayList<>(), new ArrayList<>());
        }

        // The provider credentials must be OAuth2Credentials, because the batch request carries a
        // bearer token.
        final String accessToken = getOAuth2AccessToken();

        final HttpPost batchDeleteRequest = mBatchDeleteRequestBuilder.build(pBucketName, pObjectKeys, accessToken);
        // gsservice.json-batch-url points the batch at another server (default Google's batch endpoint).
        batchDeleteRequest.setURI(URI.create(getJetS3tProperties().getStringProperty("gsservice.json-batch-url",
                BatchDeleteRequestBuilder.GOOGLE_BATCH_API_URI)));

        if (sLog.isDebugEnabled()) {
            sLog.debug("Batch deleting [" + pObjectKeys.length + "] objects in [" + pBucketName + "]");
        }

        // This request goes straight through httpClient rather than performRequest, so no
        // expected-code check or abort translation applies. The status is checked below.
        HttpResponse response = executeBatchDeleteRequest(batchDeleteRequest);

        List<HttpResponse> responses = parseBatchDeleteResponse(response);

        // Only the overall batch status is checked here. Failures of single deletes are carried in
        // the returned result instead.
        if (response.getStatusLine().getStatusCode() != 200) {
            ServiceException serviceExcetpion = new ServiceException("Got error response for batch delete request");
            serviceExcetpion.setResponseStatus(response.getStatusLine().getReasonPhrase());
            serviceExcetpion.setResponseCode(response.getStatusLine().getStatusCode());

            throw serviceExcetpion;
        }

        MultipleDeleteResult result = buildMultipleDeleteResult(pObjectKeys, responses);

        if (sLog.isDebugEnabled() && result.hasErrors()) {
            sLog.debug("deleteMultipleObjects returned with [" + result.getErrorResults().size()+ "] errors ");
        }


        return result;
    }

    private MultipleDeleteResult buildMultipleDeleteResult(String[] pObjectKeys, List<HttpResponse> pResponses) throws ServiceException, JsonApiDisabledException {
        try {
            return mMultipeDeleteResultBuilder.build(pObjectKeys, pResponses);
        } catch (ParseException exception) {
            throw new ServiceException("Failed to build a multiple delete result, a ParseException occured", exception);
        } catch (IOException exception) {
            throw new ServiceException("Failed to build a multiple delete result, an IOException occured", exception);
        }
    }

    private List<HttpResponse> parseBatchDeleteResponse(HttpResponse pResponse) throws ServiceException {
        try {
            return mBatchResponseParser.extractResponses(pResponse.getEntity());
        } catch (Exception exception) {
            throw new ServiceException("Failed to parse batch delete response " + exception, exception);
        }
    }


    private HttpResponse executeBatchDeleteRequest(HttpUriRequest pBatchDeleteRequest) throws ServiceException {
        final HttpContext ctx = createContext(pBatchDeleteRequest);
        reportRequest(ctx, pBatchDeleteRequest);
        HttpResponse result = null;
        try
        {
            result = httpClient.execute(pBatchDeleteRequest, ctx);
            reportResponse(ctx, pBatchDeleteRequest, result);
            return result;
        }
        catch (final Exception exception)
        {
            // Any exception, including runtime ones, is wrapped, so callers only ever see a
            // ServiceException.
            final ServiceException serviceException = new ServiceException(exception);
            //Log error
            reportError(ctx, pBatchDeleteRequest, serviceException);
            throw serviceException;
        }
    }

    private String getOAuth2AccessToken() throws ServiceException {
        try {
            // Throws ClassCastException unless the provider credentials are OAuth2Credentials.
            return ((OAuth2Credentials)getProviderCredentials()).getOAuth2Tokens().getAccessToken();
        } catch (IOException exception) {
            throw new ServiceException("Failed to get authorization token with provided credentials", exception);
        }
    }

    public boolean isJsonApiAccessDisabled() {
        return mJsonApiAccess.isDisabled();
    }

    public void setJsonApiAccessFailed() {
        mJsonApiAccess.setFailed();
    }

    /**
     * A storage object that can carry the id of its resumable upload.
     */
    public static class ResumableObject extends GSObject
    {
        private volatile String mUploadId;

        public ResumableObject(final String pKey)
        {
            super(pKey);
        }

        public String getUploadId()
        {
            return mUploadId;
        }

        public void setUploadId(final String pUploadId)
        {
            mUploadId = pUploadId;
        }
    }

    /**
     * Repeatable put request entity exposing its MD5 digest to Jets3t.
     */
    static class PutRequestEntity extends RepeatableRequestEntity implements HasMd5Digest 
    {
        PutRequestEntity(final String pName, final InputStream pIs, 
                         final String pContentType, final long pContentLength, 
                         final HttpClientConfig pCfg,
                         final boolean pEnableLiveMD5Hashing)
        {
            super(pName, pIs, pContentType, pContentLength, pCfg, pEnableLiveMD5Hashing);
        }
    }
}
