package solrafen.clouds.aws.s3;

/** Helper class to build a storage region description from an EC2 availability zone */
public class FromEc2Region implements StorageRegion {
  /** The availability zone */
  private final String mAvailabilityZone;
  
  /** Optional endpoint */
  private String mEndpoint;
  
  /**
   * Constructor
   */
  public FromEc2Region(String pAvailabilityZone) {
    mAvailabilityZone = pAvailabilityZone;
    
    // This uses getRegion(), so mAvailabilityZone must be assigned first. For "us-east-1a" it
    // gives "s3-us-east-1.amazonaws.com".
    mEndpoint = "s3-"
        + getRegion() + ".amazonaws.com";
  }
  
  /**
   * @return the endpoint
   */
  @Override
  public String getEndpoint() {
    return mEndpoint;
  }

  /**
   * @param pEndpoint the endpoint to set
   */
  public void setEndpoint(String pEndpoint) {
    // Replaces the endpoint built from the region in the constructor.
    mEndpoint = pEndpoint;
  }

  /**
   * @return the smallest region for that availability zone
   */
  @Override
  public String getRegion() {
    // Drops the zone letter at the end, so "us-east-1a" becomes "us-east-1".
    return mAvailabilityZone.substring(0, mAvailabilityZone.length() - 1);
  }

  @Override
  public String getRegionName() {
    return getRegion();
  }

  @Override
  public String toString() {
    return getRegion();
  }
  
  
}
