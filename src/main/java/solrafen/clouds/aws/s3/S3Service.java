/*
 * Holds the single S3 storage service and prepares its configuration. createServiceConfig builds
 * the config and adds a tracking user agent when none is set. doInitializeService then detects
 * whether the process runs on EC2, takes the instance's region, and uses it to fill in a missing
 * endpoint, a missing signature version and the service region. getService creates the singleton
 * on demand and shutdown drops it, after which the next getService builds a fresh instance.
 */
package solrafen.clouds.aws.s3;

import solrafen.clouds.storage.StorageService;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.util.product.ProductInfo;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3Service extends StorageService implements AsConstants
{
	static final Logger sLog = LoggerFactory.getLogger(S3Service.class);

	/**
	 * Obtient l'unique instance de l'agent S3
	 * 
	 * @return l'unique instance de S3Service
	 */
	static synchronized S3Service getService()
	{
		if( sInstance == null ) {
			sInstance = new S3Service();
		}
		
		return sInstance;
	}


	/**
	 * Only a current instance is shut down; with none there is nothing to do.
	 */
	static synchronized void shutdownService()
	{
		if( sInstance != null ) {
			sInstance.shutdown();
		}
	}

	
	private static S3Service sInstance;
	
	/**
	 * Null when the property is set blank, which turns the tracking agent off.
	 */
	private static final String AWS_TRACKING_FORMAT; 
	
	private static final String AWS_TRACKING_FORMAT_PROP= "aws.user-agent.format";

	public static final String AWS_DEFAULT_TRACKING_FORMAT_PREFIX= "APN/1.0 Solrafen/1.0 EnterpriseServer/";
	
	
	static {
		// The format takes the product version through %s. With the default and no product name,
		// the agent is "APN/1.0 Solrafen/1.0 EnterpriseServer/x.x.x". A blank property disables this
		// user agent.
		String fmt = ConfigProps.getStringProperty(System.getProperties(), AWS_TRACKING_FORMAT_PROP, AWS_DEFAULT_TRACKING_FORMAT_PREFIX+"%s");
		
		if( fmt != null && fmt.trim().length() == 0 ) {
			fmt = null;
		}
		
		AWS_TRACKING_FORMAT = fmt;
	}
	
	
	/**
	 * Leaves an explicitly configured user agent untouched; the config passed in is also the one
	 * returned.
	 */
	static S3ServiceConfig setUserAgent(final S3ServiceConfig pConfig)
	{
		if( !pConfig.getHttpConfig().hasUserAgent() &&
				AWS_TRACKING_FORMAT != null ) {
	
			String version="x.x.x";
			final ProductInfo mf = ProductInfo.getProductInfo();
			
			// Without product info or a product name, the version stays "x.x.x".
			if( mf != null && mf.getName() != null && mf.getName().length() > 0 ) {
				version = mf.getShortVersion();
			}

			// The format's %s receives the version.
			final String agent = String.format(AWS_TRACKING_FORMAT, version);
			if( sLog.isInfoEnabled() ) {
				sLog.info("With user agent ["+agent+"]");
			}
			
			pConfig.getHttpConfig().setUserAgent(agent);
		}
		
		return pConfig;
	}

	
	public static S3ServiceConfig createServiceConfig(final Properties pProps)
	{
		final S3ServiceConfig result= new S3ServiceConfig(pProps);
		return setUserAgent(result);
	}
	
	
	private S3Service()
	{
	}


	protected String getPropertiesFileName()
	{
		return System.getProperty("s3.properties", "s3.properties");
	}


	@Override
	protected S3ServiceConfig createConfig(Properties pProps)
	{
		return createServiceConfig(pProps);
	}


	@Override
	public S3ServiceConfig getConfig()
	{
		return (S3ServiceConfig) super.getConfig();
	}


	protected void doInitializeService()
	{
		// Detection must be switched on or off before the local instance is fetched, so that the
		// fetch follows the configured setting.
		LocalInstance.setLocalInstanceEnabled( getConfig().isEc2LocationDetectionEnabled() );
		final LocalInstance loc = LocalInstance.getLocalInstance();

		String endpoint = getConfig().getJets3tConfig().getS3EndPoint();
		
		// Off EC2 the region keeps its previous value, null on first use, and the region-based
		// defaults below are skipped while it is null.
		if (loc.isEc2Instance()) {
			mStorageRegion = loc.getStorageRegion();
		}

		/* use the detected region's endpoint when none is configured */
		if (endpoint == null && mStorageRegion != null) {
			endpoint = mStorageRegion.getEndpoint();

			if (endpoint != null) {
				if (sLog.isInfoEnabled()) {
					sLog.info("Setting s3-endpoint to: " + endpoint);
				}

				getConfig().getJets3tConfig().setS3EndPoint(endpoint);
			}
		}

		/*
		 * Without a configured signature version, use V4 unless the region accepts V2
		 */
		if (mStorageRegion != null && getConfig().getJets3tConfig().getSignatureVersion() == null) {

			// Regions that are not S3Region constants, and S3 regions that refuse V2, get V4; an
			// S3 region accepting V2 leaves the version unset.
			boolean useV4 = true;

			if (mStorageRegion instanceof S3Region) {
				final S3Region s3Region = (S3Region)mStorageRegion;

				//If sig v2 is not explicitely refused, we keep it.
				if (s3Region.isSignatureV2Accepted()) {
					useV4 = false;
				}
			}

			if (useV4) {
				if (sLog.isInfoEnabled()) {
					sLog.info("Using signature [" + SignatureVersion.AWS4_HMAC_SHA256 + "] for region ["
							  + mStorageRegion + "]");
				}
				getConfig().getJets3tConfig().setSignatureVersion(SignatureVersion.AWS4_HMAC_SHA256);
			}

		}

		if (sLog.isInfoEnabled()) {
			sLog.info("s3 bucket location: " + (mStorageRegion == null ? "unknown" : mStorageRegion));
		}

		if( mStorageRegion != null ) {
			// Stores the region id, e.g. "us-east-1" for US_Standard.
			getConfig().setServiceRegion(mStorageRegion.getRegion());
		}
		
		// With automatic I/O monitoring enabled but off EC2, the expected rate is set to zero.
		final boolean auto = getConfig().isIoMonitoringAutoEnabled();
		if( auto && !loc.isEc2Instance() ) {
			getConfig().setIoMonitoringExpectedRateKbps(0);
		}		
	}


	public StorageRegion getStorageRegion()
	{
		return mStorageRegion;
	}


	/**
	 * Assigned only when running on EC2.
	 */
	private StorageRegion mStorageRegion;


	@Override
	public void shutdown()
	{
		// Clears the singleton reference; no other cleanup happens here.
		sInstance = null;
	}


}
