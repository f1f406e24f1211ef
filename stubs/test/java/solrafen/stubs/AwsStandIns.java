// Starts the AWS stand-ins for a run by hand, on fixed loopback ports: S3Proxy for Amazon S3, the EC2 instance
// metadata service and AWS STS (S3ProxyStandIn, Ec2MetadataStandIn, StsStandIn). Stop it with Ctrl-C.
package solrafen.stubs;

public final class AwsStandIns {
	public static final String ID = "standin-id", SECRET = "standin-secret", ROLE = "standin-role";
	public static final int S3_PORT = 9090, IMDS_PORT = 9169, STS_PORT = 9170;

	public static void main(String[] pArgs) throws Exception {
		S3ProxyStandIn.start(S3_PORT, ID, SECRET);
		Ec2MetadataStandIn.start(IMDS_PORT, "us-east-1a", ROLE, ID, SECRET, 6 * 3600);
		StsStandIn.start(STS_PORT, ID, SECRET, 3600);
		System.out.println("Amazon S3 (S3Proxy, key " + ID + " / " + SECRET + "): http://127.0.0.1:" + S3_PORT
				+ "/  (-Ds3.properties=stubs/settings/s3.properties)");
		System.out.println("EC2 instance metadata (role " + ROLE + "): http://127.0.0.1:" + IMDS_PORT
				+ "/  (-Dsolrafen.aws.imds.uri=http://127.0.0.1:" + IMDS_PORT + "/)");
		System.out.println("AWS STS: http://127.0.0.1:" + STS_PORT + "/  (-Dsolrafen.aws.sts.endpoint=http://127.0.0.1:" + STS_PORT + "/)");
	}
}
