// Starts, for a run by hand, the stand-ins of IBM Cloud Object Storage that AwsStandIns and TokenStandIns do not:
// IBM COS with IAM bearer tokens (S3Proxy with no authorization) on 127.0.0.1:9092. Stop it with Ctrl-C.
package solrafen.stubs;

public final class IcosStandIns {
	public static final int BEARER_PORT = 9092;

	public static void main(String[] pArgs) throws Exception {
		S3ProxyStandIn.start(BEARER_PORT, null, null);
		System.out.println("IBM COS, bearer tokens (S3Proxy, no authorization): http://127.0.0.1:" + BEARER_PORT
				+ "/  (-Dicos.properties=stubs/settings/icos-bearer.properties)");
	}
}
