// Stands in for Amazon S3 (and IBM COS): S3Proxy over a transient (in-memory) jclouds blob store, checking
// AWS V2/V4 signatures of one key pair, or no authorization at all (IBM COS with IAM bearer tokens).
package solrafen.stubs;

import java.net.URI;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;

public final class S3ProxyStandIn {
	/**
	 * Starts S3Proxy on 127.0.0.1 and waits until it serves; {@link S3Proxy#getPort()} gives the port.
	 * @param pPort the port, 0 for a free one
	 * @param pId the one access key accepted (with pSecret), or null for no authorization
	 */
	public static S3Proxy start(int pPort, String pId, String pSecret) throws Exception {
		BlobStoreContext ctx = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class);
		S3Proxy proxy = S3Proxy.builder().blobStore(ctx.getBlobStore()).endpoint(URI.create("http://127.0.0.1:" + pPort))
				.awsAuthentication(pId == null ? AuthenticationType.NONE : AuthenticationType.AWS_V2_OR_V4, pId, pSecret)
				.ignoreUnknownHeaders(true).build();
		proxy.start();
		while(!"STARTED".equals(proxy.getState()))
			Thread.sleep(10);
		return proxy;
	}
}
