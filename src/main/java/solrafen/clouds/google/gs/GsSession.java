/*
 * Adapts the shared storage session to Google Cloud Storage through the jets3t-based AsGSService,
 * which every network call goes through once the base class has created it. Credentials come from
 * whichever auth provider a constructor wraps, and createProviderCredentials turns it into jets3t
 * credentials in a fixed order of precedence. Uploads larger than the resumable threshold that
 * come from a PositionableInputStream are sent as resumable uploads, which resume from the
 * server-reported offset after a failure. Multipart support relies on uploaded segments that
 * compose later joins into one object. Bucket listing and creation go through a project-scoped
 * call whenever the config holds a project id.
 */
package solrafen.clouds.google.gs;

import solrafen.clouds.aws.s3.S3Errors;
import solrafen.clouds.aws.s3.StorageSession;
import solrafen.clouds.aws.s3.jets3t.ProgressMonitoredIS;
import solrafen.clouds.google.gs.jets3t.AsGSService;
import solrafen.clouds.google.gs.jets3t.GsServiceCredentials;
import solrafen.clouds.google.gs.jets3t.JsonApiDisabledException;
import solrafen.clouds.google.oauth2.GoogleOAuthScope;
import solrafen.clouds.google.oauth2.GsTransferOAuth2;
import solrafen.frameworks.acl.Acl;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.httpclient.entity.MimeTypes;
import solrafen.frameworks.io.PositionableInputStream;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.ThreadedJobExecutor;
import solrafen.frameworks.remote.IdAndKeyAuthProvider;
import solrafen.frameworks.transfer.StorageSpec;
import solrafen.frameworks.transfer.job.BaseTransferJob;
import solrafen.frameworks.util.clock.Chrono;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jets3t.service.ServiceException;
import org.jets3t.service.model.GSBucket;
import org.jets3t.service.model.GSObject;
import org.jets3t.service.model.MultipleDeleteResult;
import org.jets3t.service.model.StorageObject;
import org.jets3t.service.security.GSCredentials;
import org.jets3t.service.security.OAuth2Credentials;
import org.jets3t.service.security.ProviderCredentials;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GsSession extends StorageSession
{
	/**
	 * The threshold can be overridden through this JVM system property; it is read once, when the
	 * class is initialised.
	 */
	public final static String MIN_RESUMABLE_SIZE_PROP = "solrafen.gssession.min-resumable-size";
	public final static long MIN_RESUMABLE_SIZE_DEF = 32 * 1024 * 1024; // 32 MB
	/**
	 * Only sizes strictly above this value go resumable, so a stream of exactly 33554432 bytes
	 * with the default still takes the simple upload path.
	 */
	public final static long MIN_RESUMABLE_SIZE = ConfigProps.getLongProperty(System.getProperties(), MIN_RESUMABLE_SIZE_PROP, MIN_RESUMABLE_SIZE_DEF);

	/**
	 * The cast to long comes before the multiplications, so the product is computed in long
	 * arithmetic; in int arithmetic 5*1024*1024*1024 would overflow.
	 */
	public final static long MAXIMUM_PART_SIZE   = (long)5*1024*1024*1024;
	public final static long MAXIMUM_SIMPLE_FILE_SIZE = (long)5*1024*1024*1024*1024;
	public static final int MAX_COPY_PARALLEL = 15;
	static final int MAX_PARTS_PER_SINGLE_COMPOSE = 32 /* google's max per compose */;
	/**
	 * Width that generateBlockId left-pads numeric block ids to.
	 */
	public final static int GOOGLE_BLOCK_ID_LENGTH = 5;

	/**
	 * Fixed limits handed to the transfer framework: any part size from one byte upward is
	 * accepted, and parts may vary in size.
	 */
	private static class GsStorageSpec implements StorageSpec
	{
		private final GsServiceConfig mConfig;

		GsStorageSpec(GsServiceConfig pConfig)
		{
			mConfig = pConfig;
		}

		public boolean hasMultipartSupport()
		{
			return true;
		}

		public boolean isDynamicPartAllowed()
		{
			return true;
		}

		public long getMinimumPartSize()
		{
			return 1;
		}

		public long getMaximumPutSize()
		{
			return MAXIMUM_SIMPLE_FILE_SIZE;
		}

		public long getMaximumPartSize()
		{
			return MAXIMUM_PART_SIZE;
		}

		/**
		 * Reads the limit from the config on every call rather than keeping a copy, so a later
		 * setMaxSegmentsPerCompose on the same config object is seen here.
		 */
		public int getMaximumPartCount()
		{
			return mConfig.getMaxSegmentsPerCompose();
		}

		public long getMaximumFileSize()
		{
			return MAXIMUM_SIMPLE_FILE_SIZE;
		}
	}

	final static Logger sLog = LoggerFactory.getLogger(GsSession.class);
	private GsStorageSpec mGsStorageSpec;

	/**
	 * Uses the access id as the display name too.
	 */
	public GsSession(String pAccessId, String pSecretKey)
	{
		this(pAccessId, pSecretKey, pAccessId);
	}

	public GsSession(String pAccessId, String pSecretKey, String pDisplayName)
	{
		this(createAuthProvider(pAccessId, pSecretKey, pDisplayName));
	}

	public GsSession(OAuth2Credentials pCredentials)
	{
		this(createOAuth2Wrapper(pCredentials));
	}

	public GsSession(String pClientEmail, PrivateKey pPrivateKey)
	{
		this(createPrivateKeyWrapper(pClientEmail, pPrivateKey));
	}

	/**
	 * Every other public constructor funnels into this one, so the storage spec is always built
	 * from the config loaded by the base class.
	 */
	public GsSession(IdAndKeyAuthProvider pAuthProvider)
	{
		super(pAuthProvider);
		if(sLog.isTraceEnabled())
			sLog.trace("GsSession with auth provider [" +pAuthProvider  + "]");
		mGsStorageSpec = new GsStorageSpec(getServiceConfig());
	}

	/**
	 * Builds a second session with a different config. If the source session already has a
	 * service, its credentials are reused instead of being created again; a new AsGSService is
	 * built either way, with this session's config and the source session's transaction logger.
	 */
	public GsSession(GsSession pSession, GsServiceConfig pConfig)
	throws ServiceException
	{
		super(pSession, pConfig);
		ProviderCredentials creds = (pSession.mStorageService != null)
				?
		   pSession.mStorageService.getProviderCredentials() // reuse existing creds
				: // create new ones
		   createProviderCredentials(mAuthProvider);
		mGsStorageSpec = new GsStorageSpec(getServiceConfig());
		mStorageService = new AsGSService(creds, null, getServiceConfig(), pSession.mTxLogger);
	}

	protected static IdAndKeyAuthProvider createOAuth2Wrapper(OAuth2Credentials pOAuth)
	{
		return new OAuth2Wrapper(pOAuth);
	}

	protected static IdAndKeyAuthProvider createPrivateKeyWrapper(String pClientEmail, PrivateKey pKey)
	{
		return new PrivateKeyWrapper(pClientEmail, pKey);
	}

	public StorageSpec getStorageSpec()
	{
		return mGsStorageSpec;
	}

	@Override
	protected GsServiceConfig loadServiceConfig()
	{
		// Initialises the singleton GsService before reading its config, so the config returned is
		// the initialised one.
		GsService service = GsService.getService();
		service.initialize();
		GsServiceConfig result = service.getConfig();
		return result;
	}

	@Override
	public GsServiceConfig getServiceConfig()
	{
		return (GsServiceConfig)super.getServiceConfig();
	}

	@Override
	protected String getServiceEndPoint()
	{
		return getServiceConfig().getJets3tConfig().getGSEndPoint();
	}

	/**
	 * Applies a host only when it is non-null and either differs from the default GS hostname or
	 * the force-from-uri property is true. This keeps a configured endpoint from being overwritten
	 * by the default host taken from a URI.
	 */
	private void configureEndpoint(String pHost, Properties pProps)
	{
		if(pHost != null && (!StorageSession.GS_DEFAULT_HOSTNAME.equals(pHost)
			|| ConfigProps.getBoolProperty(pProps, "gsservice.gs-endpoint.force-from-uri", false)))
			getServiceConfig().getJets3tConfig().setGSEndPoint(pHost);
	}

	@Override
	protected void configureFrom(URI pURI, Properties pProps)
	{
		configureEndpoint(pURI.getHost(), pProps);
		addAllProperties(pProps);
	}

	/**
	 * Takes the endpoint and compose segment limit from the access object. The project id is
	 * copied only for service-account credentials that carry one, so other credential types leave
	 * any configured project id unchanged.
	 */
	protected void configureFromAccess(GsAccess pAccess)
	{
		if(pAccess == null)
			throw new IllegalArgumentException("Null storage access not allowed.");
		configureEndpoint(pAccess.getStorageEndpoint(), null);
		getServiceConfig().setMaxSegmentsPerCompose(pAccess.getMaxSegmentsPerCompose());
		if((pAccess.getCredentials() instanceof GsAccess.ServiceAccountCredentials)
		&& ((GsAccess.ServiceAccountCredentials)pAccess.getCredentials()).getProjectId() != null)
			getServiceConfig().setProjectId(((GsAccess.ServiceAccountCredentials)pAccess.getCredentials()).getProjectId());
	}

	/**
	 * True only when both the id and the key are null or empty; a provider with just one of them
	 * set does not count as empty.
	 */
	private static boolean emptyAuth(IdAndKeyAuthProvider pAuthProvider)
	{
		return   (pAuthProvider.getAccessId() == null || pAuthProvider.getAccessId().length() == 0)
		      && (pAuthProvider.getSecretKey() == null || pAuthProvider.getSecretKey().length() == 0);
	}

	/**
	 * Chooses credentials in this order: a PKCS12 key path with a service id, then instance
	 * metadata for empty auth, then wrapped OAuth2 credentials, then a wrapped private key, then a
	 * packed OAuth2 secret, and finally HMAC id and key. Since PrivateKeyWrapper always returns a
	 * null secret, one built with a null or empty email is treated as empty auth and gets
	 * metadata-server credentials.
	 */
	protected ProviderCredentials createProviderCredentials(IdAndKeyAuthProvider pAuthProvider)
	throws ServiceException
	{
		String pk12       = getServiceConfig().getPKCS12Path();
		String serviceId  = getServiceConfig().getServiceId();
		ProviderCredentials creds = null;
		if(sLog.isTraceEnabled())
		sLog.trace(new StringBuilder()
			.append("creating ProviderCredentials with provider [").append(pAuthProvider).append("]")
			.append(", k12 [").append(pk12).append("]")
			.append(", serviceId [").append(serviceId).append("]")
			.toString());
		// When a PKCS12 path is configured without a service id, the provider's access id serves
		// as the service account id.
		if(pk12  != null && serviceId  == null && pAuthProvider.getAccessId() != null)
			serviceId = pAuthProvider.getAccessId();
		if(pk12  != null && serviceId != null)
			creds =
			  GsServiceCredentials.withPrivateKey(serviceId,
				GoogleOAuthScope.parseProperty(getServiceConfig().getOAuth2Scopes()), pk12);
		else if(emptyAuth(pAuthProvider))
			creds = GsServiceCredentials.withInstanceMetadataServer();
		else if(pAuthProvider instanceof OAuth2Wrapper)
		{
			OAuth2Wrapper oauth = (OAuth2Wrapper)pAuthProvider;
			creds = oauth.getOAuth2Credentials();
		}
		else if(pAuthProvider instanceof PrivateKeyWrapper)
		{
			PrivateKeyWrapper pkw = (PrivateKeyWrapper)pAuthProvider;
			creds =
			  GsServiceCredentials.withPrivateKey(
				pkw.getClientEmail(),
				GoogleOAuthScope.parseProperty(getServiceConfig().getOAuth2Scopes()),
				pkw.getPrivateKey());
		}
		else if(getServiceConfig().isPackedOAuth2())
			creds = GsTransferOAuth2.asOAuth2Credentials(pAuthProvider.getSecretKey());
		else creds = new GSCredentials(pAuthProvider.getAccessId(), pAuthProvider.getSecretKey(),
						pAuthProvider.getAccessId());
		if(sLog.isDebugEnabled())
		sLog.debug("created ProviderCredentials [" + creds + "]");
		return creds;
	}

	/**
	 * Left empty so that no provider is rejected up front, because empty credentials are a valid
	 * case that createProviderCredentials maps to the metadata server.
	 */
	@Override
	protected void checkAuthProvider()
	{
		return;
	}

	IdAndKeyAuthProvider getAuthProvider()
	{
		return mAuthProvider;
	}

	@Override
	protected AsGSService createStorageService(IdAndKeyAuthProvider pAuthProv)
	throws ServiceException
	{
		return new AsGSService(createProviderCredentials(pAuthProv),
			null, getServiceConfig(), mTxLogger);
	}

	private AsGSService asGSService()
	{
		return (AsGSService)mStorageService;
	}

	protected JobExecutor createBrowseExecutor()
	{
        // A priority of -1 selects the executor's default; the thread count comes from the
        // config's browse limit.
        return new ThreadedJobExecutor(-1 /*pPriority - default*/, "gs-browse-exe", getServiceConfig().getBrowseMaxThreads());
	}

	/**
	 * Ensures the shared browse executor exists before the browse session that uses it is built;
	 * synchronized so concurrent callers do not race while creating it.
	 */
	@Override
	public synchronized GsBrowseSession createBrowseSession()
	{
		getOrCreateBrowseExecutor();
		return new GsBrowseSession(this);
	}

	@Override
	public boolean hasMultipartUploadSupport()
	{
		return getServiceConfig().hasMultipartSupport();
	}
	public String getSegmentsDirectory()
	{
		return getServiceConfig().getMultipartSegmentsDir();
	}

	public int getMaxSegmentsPerCompose()
	{
		return getServiceConfig().getMaxSegmentsPerCompose();
	}

	@Override
	protected void httpRequestFinished()
	{
		this.httpRequestFinished(null);
	}

	/**
	 * Does nothing when the service has not been created yet or has already shut down, so a late
	 * completion does not reach a closed service.
	 */
	@Override
	protected void httpRequestFinished(Long pSize)
	{
		if(mStorageService == null || mStorageService.isShutdown())
			return;
		asGSService().transferFinished(pSize);
	}

	String getProjectId()
	{
		return getServiceConfig().getProjectId();
	}

	/**
	 * With a project id, buckets are listed through the project-scoped call; otherwise the base
	 * class lists them.
	 */
	@Override
	public GSBucket[] listBuckets()
	throws IOException, ServiceException
	{
		String projectId= getProjectId();
		if(projectId != null)
			return asGSService().listAllBuckets(projectId);
		else
			return (GSBucket[])super.listBuckets();
	}

	@Override
	public GSBucket createBucket(String pBucketName, String pLocation)
	throws IOException, ServiceException
	{
		return this.createBucket(pBucketName, pLocation, /* default storage class */null);
	}

	/**
	 * A location equal to the US region id is sent as null, which requests the default location;
	 * for example, passing the US region id together with a project id creates the bucket with no
	 * explicit location.
	 */
	public GSBucket createBucket(String pBucketName, String pLocation, String pStorageClass)
	throws IOException, ServiceException
	{
		if(pLocation != null && pLocation.equals(GSRegion.US.getRegionId()))
			pLocation = null;
		  // default data center location
					 String projectId= getProjectId();
					 String storageClass = (pStorageClass == null) ? null : pStorageClass;
					 if(projectId != null)
						 return asGSService().createBucket(pBucketName, pLocation, /*pAccessControl*/null, projectId, storageClass);
					 else
						 return (GSBucket)super.createBucket(pBucketName, pLocation);
	}

	/**
	 * Metadata and ACL arguments are not forwarded; the project id alone decides which service
	 * overload is used.
	 */
	@Override
	public GSBucket createBucket(String pBucketName, String pLocation,
								 Map<String, Object> pMetaData, Acl pAcl)
	throws IOException, ServiceException {
		if ( sLog.isInfoEnabled() )
			sLog.info("Creating bucket: " + pBucketName + ", location: " + pLocation);
		checkConnected();
		String projectId= getProjectId();
		if(projectId != null)
			return asGSService().createBucket(pBucketName, pLocation, /*pAccessControl*/null, projectId, /* storageClass */null);
		else
			return asGSService().createBucket(pBucketName, pLocation, /*pAccessControl*/null);
	}

	@Override
	protected boolean isBucketAccessCheck(String pBucket)
	{
		return false;
	}

	@Override
	public boolean isBucketVersioningEnabled(String pBucket) {
		return false;
	}

	/**
	 * Converts the bucket's location constraint string into a GSRegion using
	 * fromLocationConstraint.
	 */
	@Override
	protected GSRegion getStorageRegion(String pBucket)
	throws IOException, ServiceException
	{
					String loc =  getBucketLocation(pBucket);
					GSRegion actual = GSRegion.fromLocationConstraint(loc);
					if(sLog.isTraceEnabled())
					sLog.trace("getStorageRegion, actual location: " + loc + ", actual region: " + actual);
					return actual;
	}

	@Override
	protected GSRegion getRegionForComputeLocation()
	{
		return null;
	}

	/**
	 * Wrapped in a callable so that executeWithRetry can run the lookup again after transient
	 * failures.
	 */
	@Override
	protected String getBucketLocation(final String pBucket)
	throws IOException, ServiceException
	{
		S3Callable<String> getLoc = new S3Callable<String>(){public String call() throws ServiceException
		{
			return asGSService().getBucketLocation(pBucket);
		}};
		return executeWithRetry(getLoc);
	}

	/**
	 * When aborting uploads for a key ending in the partial extension, the partial object's
	 * properties are read first. A missing partial object ends the call without any delete. After
	 * the base delete, the matching multipart upload is removed using the key with that extension
	 * stripped.
	 */
	@Override
	public void deleteObject(String pBucketName, String pKey, boolean pAbortUploads)
	throws IOException, ServiceException
	{
		GSObject partial = null;
		if(pAbortUploads && pKey.endsWith(getPartialExt()))
		{
			partial = (GSObject)getObjectProperties(pBucketName, pKey);
			if(sLog.isDebugEnabled())
			sLog.debug( "For delete, found partial file: " + partial);
			if(partial == null)
				return;
		}
		super.deleteObject(pBucketName, pKey, pAbortUploads);
		if(pAbortUploads && partial != null)
		{
					GsMultiparts mpSession = new GsMultiparts(this);
					// The base name is the key minus the partial extension's length, so for a key
					// "dir/file" followed by the extension this passes "dir/file".
					mpSession.deleteMultipartUpload(
										partial, pKey.substring(0, pKey.length()-getPartialExt().length()));
		}
	}

	/**
	 * One job per key. Each deletes its key with upload aborting enabled and always reports an
	 * empty result, so individual failures appear as job errors rather than in the result lists.
	 */
	@Override
	protected List<BaseTransferJob<MultipleDeleteResult>> createMultipartAbortJobs(
					final String pBucketName, List<String> pKeys)
	{
		List<BaseTransferJob<MultipleDeleteResult>> jobs = new ArrayList<BaseTransferJob<MultipleDeleteResult>>(pKeys.size());
		for(final String key : pKeys)
		{
			BaseTransferJob<MultipleDeleteResult> job = new BaseTransferJob<MultipleDeleteResult>(){
				@Override
				protected void initializeTransfer()
				throws Exception
				{
					// Registers this job with the session's retry handling before runImpl runs.
					S3Errors.setRetryHandlerTo(GsSession.this, this);
				}
				protected void runImpl()
				throws Throwable
				{
					GsSession.this.deleteObject(pBucketName, key, /*abort multiparts*/true);
				}
				@Override
				public MultipleDeleteResult getResult()
				{
					return new MultipleDeleteResult(new ArrayList<>(), new ArrayList<>());
				}
			};
			jobs.add(job);
		}
		return jobs;
	}

	/**
	 * One job per partition of keys, whose result is the delete result that runImpl stored.
	 */
	@Override
	protected List<BaseTransferJob<MultipleDeleteResult>> createBulkDeleteJobs(
										final String pBucketName, List<String[]> pPartitions)
	{
		List<BaseTransferJob<MultipleDeleteResult>> jobs = new ArrayList<BaseTransferJob<MultipleDeleteResult>>(pPartitions.size());
		for(final String[] partition : pPartitions)
		{
			BaseTransferJob<MultipleDeleteResult> job = new BaseTransferJob<MultipleDeleteResult>(){
				MultipleDeleteResult mResult;

				@Override
				protected void initializeTransfer()
				throws Exception
				{
					S3Errors.setRetryHandlerTo(GsSession.this, this);
				}
				protected void runImpl()
				throws Throwable
				{
					// The JSON batch takes a bearer token: HMAC credentials delete per key.
					if(!asGSService().isJsonApiAccessDisabled() || !(asGSService().getProviderCredentials() instanceof OAuth2Credentials))
						mResult = GsSession.this.deleteMultipleObjects(pBucketName, partition);
					else
						 try{
							 mResult =  asGSService().deleteMultipleObjects(pBucketName, partition);
						 } catch(JsonApiDisabledException exception)
						 {
							 // Records the JSON API failure on the shared service before
							 // rethrowing, so the failure reaches the job's retry handling.
							 asGSService().setJsonApiAccessFailed();
							 throw exception;
						 }
				}
				@Override
				public MultipleDeleteResult getResult()
				{
					return mResult;
				}
			};
			jobs.add(job);
		}
		return jobs;
	}

	/**
	 * Deletes keys one by one in array order without multipart checks; the first failure
	 * propagates and leaves the later keys untouched. On success the result has empty lists.
	 */
	private MultipleDeleteResult deleteMultipleObjects(String pBucket, String[] pKeys)
	throws IOException, ServiceException
	{
		for(String key : pKeys)
		    deleteObject(pBucket, key, /* do not check multiparts */false);
		return new MultipleDeleteResult(new ArrayList<>(), new ArrayList<>());
	}

	/**
	 * Gives new objects the resumable type so that they can carry the upload id that
	 * uploadResumable requires.
	 */
	@Override
	protected StorageObject createStorageObject(String pKey)
	{
		return new AsGSService.ResumableObject(pKey);
	}

	@Override
	public GSObject upload(InputStream pStream, URI pDestURI, long pSize,
						   Acl pAcl, Map<String, Object> pMetaData)
			throws IOException, ServiceException {
		// A resumable upload needs both a size above the threshold and a stream that can be
		// repositioned; any other case goes to the base upload.
		if ( isResumableUpload(pSize) && pStream instanceof PositionableInputStream ) {
			GSObject result = (GSObject) createUploadObject(pDestURI, pMetaData, pAcl);
			if(pSize >= 0)
				result.setContentLength(pSize);
			// The upload must be initiated here, before uploadResumable runs, because that method
			// rejects objects without an upload id.
			asGSService().initiateResumableUpload(result);
			return uploadResumable(result, pStream, pSize, pAcl, pMetaData);
		}else
			return (GSObject) super.upload(pStream, pDestURI, pSize, pAcl, pMetaData);
	}

	@Override
	public GSObject upload(String pBucketName, String pDestination,
						   InputStream pStream, long pSize,
						   Acl pAcl, Map<String, Object> pMetaData)
			throws IOException, ServiceException {
		return isResumableUpload(pSize) && pStream instanceof PositionableInputStream
				? uploadResumable(pBucketName, pDestination, pStream, pSize, pAcl, pMetaData)
					: (GSObject) super.upload(pBucketName, pDestination, pStream, pSize,
				pAcl, pMetaData);
	}

	private boolean isResumableUpload(long pSize)
	{
		return pSize > MIN_RESUMABLE_SIZE;
	}

	/**
	 * Creates the upload object, then asks the service to open a resumable upload for it; the
	 * returned object is what uploadResumable expects.
	 */
	private GSObject initiateResumableUpload(String pBucket, String pKey,
										Acl pAcl, Map<String, Object> pMetaData)
	throws ServiceException
	{
		GSObject result = (GSObject)createUploadObject(pBucket, pKey, pMetaData, pAcl);
		asGSService().initiateResumableUpload(result);
		return result;
	}

	GSObject uploadResumable(String pBucket, String pKey, InputStream pStream, long pSize,
							 Acl pAcl, Map<String, Object> pMetaData)
	throws IOException, ServiceException
	{
		GSObject result = initiateResumableUpload(pBucket, pKey, pAcl, pMetaData);
		if(pSize >= 0)
			result.setContentLength(pSize);
		return uploadResumable(result, pStream, pSize, pAcl, pMetaData);
	}


	/**
	 * Uploads a file to the storage system supporting resumable upload.
	 * <p>
	 * If the input stream does not support movement, an exception is thrown.
	 * <p>
	 * If the upload fails, if it is possible to recover the state of the stream (upload)
	 * by using getResumableUploadStatus, the operation will be reattempted.
	 * 
	 * @param pObject An object from initiateResumableUpload
	 * @param pStream
	 * @param pSize The size of the data in the input stream
	 * @param pAcl
	 * @param pMetaData headers for the object
	 * @throws IOException
	 * @throws ServiceException
	 */
	private GSObject uploadResumable(GSObject pObject, InputStream pStream, long pSize,
							 Acl pAcl, Map<String, Object> pMetaData)
	throws IOException, ServiceException
	{
		InputStream stream = pStream;
		// Precondition: pObject must be an AsGSService.ResumableObject, otherwise the cast throws
		// a ClassCastException before this check runs.
		if(((AsGSService.ResumableObject) pObject).getUploadId() == null)
			throw new IllegalArgumentException("Object is not resumable [" + pObject + "]");
		checkConnected();
		ensureBucket(pObject.getBucketName());
		if ( sLog.isInfoEnabled() )
					sLog.info( "Starting resumable upload with size [" + pSize + "], to ["
						+ format(pObject.getBucketName(), pObject.getKey())
						+ "], stream: " + stream);
		// A null stream becomes an empty positionable stream, which makes this an upload of zero
		// bytes.
		if(stream == null)
			stream = new PositionableInputStream.PositionableBAIStream(new byte[0]);
		if(!(stream instanceof PositionableInputStream))
			throw new IllegalArgumentException("A PositionableInputStream is expected, not " + stream);
		// Sizes above Integer.MAX_VALUE (2147483647) are rejected, so larger streams cannot use
		// this path.
		if (pSize > Integer.MAX_VALUE )
			throw new IllegalArgumentException("Size out of range ["+pSize+"]");
		GSObject result = pObject;
		ProgressMonitoredIS is = prepareDataInputStream(result, stream);
		Chrono chrono     = new Chrono();

		// Attempt counter passed to the retry handler; the first retry is asked with count 1.
		int count = 1;
		Exception err;
		try
		{
			try{
				asGSService().putResumableUpload(result);
			}
			catch(Exception ex)
			{
				if ( sLog.isDebugEnabled() )
					sLog.debug( "Resumable upload for [" + result + "] had error: " + ex);
				err = ex;
				// Each pass asks the retry handler first. If it refuses, the last error is
				// rethrown as its own type, or wrapped in an IOException when it is neither
				// IOException nor ServiceException.
				do{
					if ( !getJobRetryHandler().retryRequest(err, count) )
					{
						if ( err instanceof IOException )
							throw (IOException)err;
						else if ( err instanceof ServiceException )
							throw (ServiceException)err;
						else
							throw new IOException(err);
					}
					count++;
					long[] range = null;
					try{
						// A failure to read the status is only logged; the resulting null range
						// ends the retries below.
						range = asGSService().getResumableUploadStatus(result);
					}
					catch(Exception e)
					{
						sLog.warn("Could not get resumable upload status for ["
							+ result + "], error: " + e);
					}
					// Resuming only happens when a status came back with a first element of 0;
					// otherwise the last error is rethrown.
					if(range == null || range[0] != 0)
					{
						// put size unknown. No known status.
						if ( err instanceof IOException )
							throw (IOException)err;
						else if ( err instanceof ServiceException )
							throw (ServiceException)err;
						else
							throw new IOException(err);
					}
					try {
						// The second status element is used directly as the resume offset. With
						// pSize 100000000 and a status of {0, 40000000}, the stream is moved to
						// 40000000 and the remaining 60000000 bytes are sent.
						long position = range[1];
						if(sLog.isInfoEnabled())
									sLog.info("Resuming upload at [" + position + "] for ["
										+ result + "] after error: " + err);
						is = prepareDataInputStream(result, stream);
						((PositionableInputStream)stream).reposition(position);
						 // remote streams cannot say how long they are: try and see...
						asGSService().partialUpload(result, position, pSize-position);
						err = null;
					} catch (ServiceException e) {
						// Only a ServiceException loops for another retry; an IOException from
						// repositioning or the partial upload leaves the method at once.
						err = e;
					}
				}while(err != null);
			}
			long duration = chrono.elapsedMillis();
			// A negative length means the size was unknown, so the bytes actually sent by the last
			// wrapper are recorded instead.
			if(result.getContentLength() < 0)
				result.setContentLength(is.getBytesTransferred());
			if(sLog.isInfoEnabled())
				sLog.info( "Sent [" + result.getContentLength() + "] bytes to ["
					+ pObject.getKey() + "], in [" + duration 
					+ "] millis, etag [" + result.getETag() + "]" );
		}
		finally
		{
			// Cleanup runs on success and on failure alike; close errors are ignored so they
			// cannot hide the upload's own error, and the session is told the request finished
			// either way.
			try{ stream.close(); }catch(Exception e){}
			try{ result.getDataInputStream().close(); }catch(Exception e){}
			httpRequestFinished(result.getContentLength());
		}
		return result;
	}

	/**
	 * Left-pads with zeros to the fixed width, so 42 becomes "00042"; ids that already have five
	 * or more digits, such as 123456, are returned unchanged.
	 */
	public static String generateBlockId(long pBlockId)
	{
		StringBuilder result = new StringBuilder(String.valueOf(pBlockId));
		while(result.length() < GOOGLE_BLOCK_ID_LENGTH)
			result.insert(0, '0');
		return result.toString();
	}

	/**
	 * Joins existing component objects into pKey, with the content type guessed from the key name.
	 * A non-null metadata map passed in is modified in place when the transfer marker is
	 * configured. Components are deleted only after the compose call returns, so a failed compose
	 * leaves them in place.
	 */
	String compose(
		String pBucket, String pKey, String[] pComponents,
		Map<String, Object> pMetadata, boolean pDeleteAfter)
	throws IOException, ServiceException
	{
		checkConnected();
		if(pMetadata == null)
			pMetadata = new HashMap<String, Object>();
		if(getServiceConfig().isSolrafenTransferMetaPresent())
			pMetadata.put(getServiceConfig().getSolrafenTransferMetaKey(),
										 getServiceConfig().getSolrafenTransferMetaValue());
		String composeResult = asGSService().
			composeObjects(pBucket, pKey, pComponents, MimeTypes.getInstance().getMimetype(pKey), pMetadata);
		if(pDeleteAfter)
			deleteObjects(pBucket, Arrays.asList(pComponents));
		return composeResult;
	}

   /** Extract size information from the 'stored-content-length' metadata.
 	*/
	@Override
	protected long getSizeFromContentRange(StorageObject pObject)
	{
		Long r = null;
		// Returns -1 when there is no object or no stored-content-length entry; for example,
		// "1048576" yields 1048576.
		if(pObject == null || pObject.getMetadata("stored-content-length") == null)
			return -1;
		String range = (String)pObject.getMetadata("stored-content-length");
		if(range != null) try {r = Long.parseLong(range);}
		catch(Exception e)
		{
			sLog.warn("Received unparseable stored-content-length [" + range + "]");
		}
		return (r == null) ? -1 : r;
	}

	/**
	 * Same as the base download, with the result cast to GSObject.
	 */
	@Override
	public GSObject download(String pBucketName, String pSource,
							 Long pSrcOffset, Long pLength,
							 OutputStream pOutputStream)
	throws IOException, ServiceException
	{
				return (GSObject)super.download(pBucketName, pSource, pSrcOffset, pLength, pOutputStream);
	}

	/** These classes separate the creation of credentials from the AsGsService constructor.
	*/
	private static class PrivateKeyWrapper implements IdAndKeyAuthProvider
	{
						/**
						 * The email doubles as the access id; the secret key is always null, so
						 * createProviderCredentials tells this wrapper apart by its type, not by
						 * its values.
						 */
						private final String mClientEmail;
						private final PrivateKey mKey;
						PrivateKeyWrapper(String pClientEmail, PrivateKey pKey)
						{
											mClientEmail = pClientEmail;
											mKey = pKey;
						}
						String getClientEmail()
						{
											return mClientEmail;
						}
						PrivateKey getPrivateKey()
						{
											return mKey;
						}
						@Override
						public String getAccessId()
						{
											return mClientEmail;
						}
						@Override
						public String getSecretKey()
						{
											return null;
						}
	} // private static class PrivateKeyWrapper

	private static class OAuth2Wrapper implements IdAndKeyAuthProvider
	{
		private final OAuth2Credentials mCredentials;
		/**
		 * Rejects null at construction, so the getters below can use the credentials without a
		 * null check.
		 */
		OAuth2Wrapper(OAuth2Credentials pCredentials)
		{
			if(pCredentials == null)
				throw new IllegalArgumentException("Null OAuth2 credentials not allowed.");
			mCredentials = pCredentials;
		}
		@Override
		public String getAccessId()
		{
			return mCredentials.getClientId();
		}
		@Override
		public String getSecretKey()
		{
			return mCredentials.getSecretKey();
		}
		OAuth2Credentials getOAuth2Credentials()
		{
			return mCredentials;
		}
	} // private static class OAuth2Wrapper
}
