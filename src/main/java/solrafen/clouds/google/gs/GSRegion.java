/*
 * Defines the Google Cloud Storage regions as enum constants and maps a bucket location string
 * back to one of them; every region reports the same default host name as its endpoint.
 */
package solrafen.clouds.google.gs;

import solrafen.clouds.aws.s3.AsConstants;
import solrafen.clouds.aws.s3.StorageRegion;

/**
 * Google Cloud Storage Region definitions.
 */
public enum GSRegion implements StorageRegion {

	/** Europe */
	EU("EU", "Europe"),

	/** United States */
	US("US", "United States");

	private final String mRegionId;
	/**
	 * Extra location strings that also select this region; the shown constants pass none, so for
	 * them it holds an empty array.
	 */
	private final String[] mMatchedConstraints;
	private final String mRegionName;

	/** @param regionId Location string of location */
	GSRegion(String regionId) {
		this(regionId, null);
	}

	/** @param regionId Location string of location */
	GSRegion(String regionId, String pRegionName, String... pMatchedConstraints) {
		mRegionId = regionId;
		mRegionName = pRegionName;
		mMatchedConstraints = pMatchedConstraints;
	}

	/** @return the regionId. */
	public String getRegionId() {
		return mRegionId;
	}

	public String[] getMatchedConstraints() {
		return mMatchedConstraints;
	}

	@Override
	public String getRegionName() {
		return mRegionName;
	}

	@Override
	public String getRegion() {
		return mRegionId;
	}

	@Override
	public String getEndpoint() {
		return AsConstants.GS_DEFAULT_HOSTNAME;
	}

	/**
	 * Equal references, including two nulls, match; otherwise a null expected value never matches,
	 * and strings compare case-sensitively.
	 */
	private static boolean isMatchedLocation(String pExpected, String pLoc) {
		if (pExpected == pLoc)
			return true;
		if (pExpected == null)
			return false;
		return pExpected.equals(pLoc);
	}

	public boolean matchesLocation(String pLoc) {
		if (isMatchedLocation(mRegionId, pLoc))
			return true;
		if (mMatchedConstraints != null) {
			for (String s : mMatchedConstraints) {
				if (isMatchedLocation(s, pLoc))
					return true;
			}
		}
		return false;
	}

	/**
	 * A null or zero-length location selects US; otherwise the first constant whose id or extra
	 * strings equal it wins, so "EU" gives EU while "eu" matches nothing and gives null.
	 */
	public static GSRegion fromLocationConstraint(String pLoc) {
		if (pLoc == null || pLoc.length() == 0)
			return GSRegion.US;
		for (GSRegion region : values()) {
			if (region.matchesLocation(pLoc))
				return region;
		}
		return null;
	}

}
