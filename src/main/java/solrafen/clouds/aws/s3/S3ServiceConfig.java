/*
 * Extends the storage service config with S3 settings: EC2 location detection, hierarchical
 * directory emulation, x-amz-acl support and a cache-control map. Each setting is read from its
 * property at initialisation, refreshed on update and written back on export, through the base
 * class's three hooks.
 */
package solrafen.clouds.aws.s3;

import solrafen.frameworks.config.ConfigProps;

import java.util.Properties;

public class S3ServiceConfig extends StorageServiceConfig
{

	/**
	 * Specifies if bucket's directory emulation starts hierarchical mode or not.
	 */
	private boolean mHierarchicalMode;

	/**  
	 * Whether the x-amz-acl support is enabled.
	 */
	private volatile boolean mAwsAclEnabled;

	/**
	 * Map of Http Field Value pairs for add cache control metadata.
	 */
	private String mCacheControlMap;


	@Override
	protected void initFrom(ConfigProps pProps)
	{
		super.initFrom(pProps);

		// Detection, hierarchical mode and ACL support default to true; the cache-control map
		// defaults to null.
		mEc2LocationDetectionEnabled = pProps.getBoolProperty(EC2_DETECTION_PROP, true);
		mHierarchicalMode = pProps.getBoolProperty(HIERARCHICAL_PROP, true);
		mAwsAclEnabled	  = pProps.getBoolProperty(AWS_ACL_ENABLED_PROP, true);
		mCacheControlMap = pProps.getStringProperty(CACHE_CONTROL_MAP_PROP, null);
	}


	@Override
	protected void doUpdateFrom(final ConfigProps pProps)
	{
		super.doUpdateFrom(pProps);

		// A property absent from the update keeps the current value rather than falling back to
		// the default.
		mEc2LocationDetectionEnabled = pProps.getBoolProperty(EC2_DETECTION_PROP, isEc2LocationDetectionEnabled());
		mHierarchicalMode = pProps.getBoolProperty(HIERARCHICAL_PROP, isHierarchicalMode());
		mAwsAclEnabled	  = pProps.getBoolProperty(AWS_ACL_ENABLED_PROP, isAwsAclEnabled());
		mCacheControlMap = pProps.getStringProperty(CACHE_CONTROL_MAP_PROP, getCacheControlMap());
	}


	@Override
	protected void doToProperties(final Properties pProps)
	{
		super.doToProperties(pProps);

		pProps.setProperty(EC2_DETECTION_PROP, String.valueOf(isEc2LocationDetectionEnabled()));
		pProps.setProperty(HIERARCHICAL_PROP, String.valueOf(isHierarchicalMode()));
		pProps.setProperty(AWS_ACL_ENABLED_PROP, String.valueOf(isAwsAclEnabled()));

		// A null map is left out, so exporting and then re-reading yields null again.
		if( getCacheControlMap() != null ) {
			pProps.setProperty(CACHE_CONTROL_MAP_PROP, String.valueOf(getCacheControlMap()));
		}	
	}
	
	public S3ServiceConfig(final Properties pProps)
	{
		super(pProps);
	}

	 public boolean isEc2LocationDetectionEnabled()
	 {
	 	return mEc2LocationDetectionEnabled;
	 }

	public boolean isHierarchicalMode()
	{
		return mHierarchicalMode;
	}

	 public boolean isAwsAclEnabled()
	 {
		 return mAwsAclEnabled;
	 }

	 public String getCacheControlMap()
	 {
		 return mCacheControlMap;
	 }
	 
	@Override
	public S3ServiceConfig clone()
	{
		// Narrows the base class clone to this type.
		return (S3ServiceConfig)super.clone();
	}

	public void setEc2LocationDetectionEnabled(boolean pValue)
	{
		mEc2LocationDetectionEnabled = pValue;
	}

	public void setHierarchicalMode(boolean pHierarchicalMode)
	{
		mHierarchicalMode = pHierarchicalMode;
	}

	public void setAwsAclEnabled(boolean pAwsAclEnabled)
	{
		mAwsAclEnabled = pAwsAclEnabled;
	}


	/**
	 * Keys read and written by the three property hooks; detection uses the s3service prefix, the
	 * others the s3session prefix.
	 */
	private static final String EC2_DETECTION_PROP = "solrafen.s3service.ec2-location-detection.enabled";
	private static final String HIERARCHICAL_PROP = "solrafen.s3session.hierarchical-mode";
	private static final String AWS_ACL_ENABLED_PROP = "solrafen.s3session.x-amz-acl.enabled";
	private static final String CACHE_CONTROL_MAP_PROP = "solrafen.s3session.cache-control-map";

	/**
	 * Read by S3Service to switch EC2 detection on or off before it fetches the local instance.
	 */
	private boolean mEc2LocationDetectionEnabled;
}
