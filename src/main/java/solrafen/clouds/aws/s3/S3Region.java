/*
 * Lists the S3 regions and resolves each one's display name, endpoint and availability-zone prefix
 * from a properties resource loaded once on first use. Every constant keys into that resource by
 * its region id, with US_Standard using "us-east-1" in place of its null id. The static lookups
 * map a stored value, a bucket location constraint or an EC2 availability zone back to a constant.
 * They scan the constants in declaration order and return the first match. Each constant also
 * records whether signature V2 requests are allowed in its region.
 */
package solrafen.clouds.aws.s3;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Constantes représentant les régions S3.
 */
public enum S3Region implements StorageRegion
{
	/**
	 * The null id makes this the region for buckets with no location constraint; constants given
	 * one argument accept signature V2, and those given false do not.
	 */
	US_Standard(null, true, ""),
	US_East_2("us-east-2", false),
	US_West("us-west-1"),
	US_West_2("us-west-2"),
	US_GovCloud("s3-us-gov-west-1"),
	/**
	 * "EU" is an additional location constraint matched to this region.
	 */
	EU_Ireland("eu-west-1", true, "EU"),
	EU_London("eu-west-2", false),
	EU_Frankfurt("eu-central-1", false),
	AP_Singapore("ap-southeast-1"),
	AP_Sydney("ap-southeast-2"),
	AP_Tokyo("ap-northeast-1"),
	AP_Seoul("ap-northeast-2", false),
	AP_Mumbai("ap-south-1", false),
	SA_SaoPaulo("sa-east-1"),
	CA_Central("ca-central-1", false),
	CN_Beijing("cn-north-1", false)
	;

	/**
	 * The resource name can be replaced through a system property of the same name.
	 */
	private static final String S3_REGION_PROPS="S3Region.prop";
	private static final String REGION_NAME_SUFFIX = ".name";
	private static final String REGION_S3_ENDPOINT_SUFFIX = ".endpoint";
	private static final String REGION_AVAIL_SUFFIX = ".avail";
	private static final String US_STANDARD_S3_REGION_PREFIX = "us-east-1"; // the us standard is base on us.east.1...
	
	
	/**
	 * Creates the new region, accepting signature V2, using the properties
	 * for the other data.
	 */
	S3Region(final String regionId)
	{
		this(regionId, true, (String[])null);
	}


	S3Region(final String regionId, boolean pAcceptSignatureV2)
	{
		this(regionId, pAcceptSignatureV2, (String[])null);
	}


	/*
	 * Additional location strings matched by fromLocationConstraint(), for
	 * instance, for EU_Ireland, you may see either EU or eu-west-1
	 */
	private final String[] mMatchedConstraints;


	/**
	 * Creates the new region, using the properties for the other data.
	 *
	 * @param available Additional location constraints matched by this region.
	 */
	S3Region(final String regionId, boolean pAcceptSignatureV2, String... available)
	{
		// Fields are assigned before the lookups because _getId reads mRegionId to build each
		// property key.
		mRegionId = regionId;
		mAcceptSignatureV2 = pAcceptSignatureV2;
		mMatchedConstraints = available;
		// Each lookup may trigger the one-time load of the properties resource, so a missing or
		// unreadable file fails enum initialisation with IllegalStateException.
		mRegionName = findRegionName();
		mS3Endpoint = findRegionS3Endpoint();
		mAvailName = findAvailName();
	}

	private static Properties sProperties;

	private synchronized String findResource(final String pKey)
	{
		if( sProperties == null ) {
			sProperties = new Properties();
			
			final String props=System.getProperty(S3_REGION_PROPS, S3_REGION_PROPS);
			
			// The resource is resolved relative to this class's package unless the name starts
			// with a slash.
			final URL u = S3Region.class.getResource(props);
			if( u == null ) {
				throw new IllegalStateException("Couldn't find S3Region definition"); 
			}
			
			InputStream is = null;
			try {
				is = u.openStream();
				sProperties.load(is);
			}
			catch (final Exception io) {
				throw new IllegalStateException("Couldn't read S3Region definition", io); 
			}
		}
		
		// Values are trimmed, and a key absent from the resource gives null.
		final String result = sProperties.getProperty(pKey);
		return result == null ? null : result.trim();
	}
	
	
	/**
	 * Falls back to "us-east-1" only when the region id is null, which is the case for
	 * US_Standard.
	 */
	private String _getId()
	{
		if( mRegionId != null ) {
			return mRegionId;
		}
		
		return US_STANDARD_S3_REGION_PREFIX;
	}
	
	
	public boolean isSignatureV2Accepted()
	{
		return mAcceptSignatureV2;
	}


	/**
	 * For US_Standard this is "us-east-1.name"; for EU_Ireland it is "eu-west-1.name".
	 */
	public String getNameResourceKey()
	{
		return _getId()+REGION_NAME_SUFFIX;
	}


	private String findRegionName()
	{
		return findResource(getNameResourceKey());
	}


	private String findRegionS3Endpoint()
	{
		return findResource(_getId()+REGION_S3_ENDPOINT_SUFFIX);
	}


	private String findAvailName()
	{
		return findResource(_getId()+REGION_AVAIL_SUFFIX);
	}


	/**
	 * The identity comparison lets two nulls match, while a null expectation never equals a
	 * non-null location.
	 */
	private static boolean matchesLocation(final String pExpected, final String pLoc)
	{
		if (pExpected == pLoc) {
			return true;
		}
		if (pExpected == null) {
			return false;
		}
		return pExpected.equals(pLoc);
	}


	@SuppressWarnings("null")
	boolean matchesLocationConstraint(final String pLoc)
	{
		// The region id is tried first, then the extra constraints; e.g. "EU" misses "eu-west-1"
		// but matches EU_Ireland's extra "EU".
		if (matchesLocation(mRegionId, pLoc)) {
			return true;
		}

		if (mMatchedConstraints == null) {
			return false;
		}

		for (final String s : mMatchedConstraints) {
			if (matchesLocation(s, pLoc)) {
				return true;
			}
		}

		return false;
	}

	
	/**
	 * Get's the "default" value of the enum. This is what "toString()" should give back.
	 */
	public String toValue()
	{
		return _getId();
	}

	@Override
	public String toString()
	{
		return toValue();
	}


	@Override
	public String getRegion()
	{
		return _getId();
	}

	/**
	 * Returns the value that should be used on the create bucket to create pointing to this region.
	 */
	public String getLocationConstraint()
	{
		// Unlike getRegion, US_Standard gives null here rather than "us-east-1".
		return mRegionId;
	}


	@Override
	public String getEndpoint()
	{
		return mS3Endpoint;
	}

	
	@Override
	public String getRegionName()
	{
		return mRegionName;
	}


	String getAvailName()
	{
		return mAvailName;
	}


	/**
	 * Null input finds US_Standard through its null constraint; an unknown value gives null rather
	 * than throwing.
	 */
	public static S3Region fromValue(final String s3RegionString) throws IllegalArgumentException
	{
		for (final S3Region region : S3Region.values()) {
			final String regionString = region.getLocationConstraint();
			if( regionString == null && s3RegionString == null ) {
				return region;
			}
			if( regionString != null && regionString.equals(s3RegionString) ) {
				return region;
			}
		}
		
		// "us-east-1" matches no constraint, because US_Standard stores null, so it is mapped
		// explicitly.
		if ("us-east-1".equals(s3RegionString)) {
			// special case: us-east-1 is us-standard
			return US_Standard;
		}
		
		return null;
	}


	/**
	 * A null zone means US_Standard; otherwise the first region whose availability prefix starts
	 * the zone wins.
	 */
	public static S3Region fromAvailabilityZone(String pZone)
	{
		if( pZone == null ) {
			return US_Standard;
		}
		
		for (final S3Region region : S3Region.values()) {
			final String avail = region.getAvailName();
			if( pZone.startsWith(avail) ) {
				return region;
			}
		}
		
		return null;
	}


	/**
	 * Null or empty constraints mean US_Standard; unmatched text gives null.
	 */
	public static S3Region fromLocationConstraint(final String pLoc)
	{
		if (pLoc == null || pLoc.length() == 0) {
			return US_Standard;
		}

		for (final S3Region region : S3Region.values()) {
			if (region.matchesLocationConstraint(pLoc)) {
				return region;
			}
		}

		return null;
	}

	
	/**
	 * Null only for US_Standard.
	 */
	private final String mRegionId;
	
	private final String mRegionName;
	private final String mAvailName;
	private final String mS3Endpoint;

	// whether the region accepts signature V2
	private final boolean mAcceptSignatureV2;
}
