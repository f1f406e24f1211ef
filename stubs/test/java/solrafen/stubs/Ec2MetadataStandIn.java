// Stands in for the EC2 instance metadata service (IMDSv1 at http://169.254.169.254/) as LocalInstance reads it:
// the availability zone and one IAM role whose temporary credentials are a given key pair (the S3 stand-in's).
package solrafen.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

public final class Ec2MetadataStandIn {
	/**
	 * Starts on 127.0.0.1 (pPort 0 for a free one: getAddress().getPort()). Each credentials read hands out a new
	 * token that expires pLifetimeSec later; the token is not checked anywhere.
	 */
	public static HttpServer start(int pPort, String pZone, String pRole, String pId, String pSecret, long pLifetimeSec) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", pPort), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath(), md = "/latest/meta-data/", body = null;
			Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
			if(path.equals("/"))
				body = "latest";
			else if(path.equals(md + "placement/availability-zone"))
				body = pZone;
			else if(path.equals(md + "iam/"))
				body = "info\nsecurity-credentials/";
			else if(path.equals(md + "iam/info"))
				body = "{\"Code\":\"Success\",\"LastUpdated\":\"" + now + "\",\"InstanceProfileArn\":\"arn:aws:iam::123456789012:instance-profile/"
						+ pRole + "\",\"InstanceProfileId\":\"AIPASTANDIN\"}";
			else if(path.equals(md + "iam/security-credentials/"))
				body = pRole;
			else if(path.equals(md + "iam/security-credentials/" + pRole))
				body = "{\"Code\":\"Success\",\"LastUpdated\":\"" + now + "\",\"Type\":\"AWS-HMAC\",\"AccessKeyId\":\"" + pId
						+ "\",\"SecretAccessKey\":\"" + pSecret + "\",\"Token\":\"imds-token-" + System.nanoTime()
						+ "\",\"Expiration\":\"" + now.plusSeconds(pLifetimeSec) + "\"}";
			byte[] b = (body == null ? "Not Found" : body).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(body == null ? 404 : 200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		return server;
	}
}
