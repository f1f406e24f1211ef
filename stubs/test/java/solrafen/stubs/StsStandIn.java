// Stands in for AWS STS (https://sts.amazonaws.com/) as AssumeRoleAuthProvider calls it: a signed POST form with
// Action=AssumeRole, answered with an AssumeRoleResponse whose credentials are a given key pair (the S3 stand-in's).
package solrafen.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

public final class StsStandIn {
	/**
	 * Starts on 127.0.0.1 (pPort 0 for a free one: getAddress().getPort()). A request must be signed with the key
	 * pId (the signature itself is not checked); each answer has a new session token expiring pLifetimeSec later.
	 */
	public static HttpServer start(int pPort, String pId, String pSecret, long pLifetimeSec) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", pPort), 0);
		server.createContext("/", ex -> {
			Map<String, String> form = new HashMap<>();
			for(String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				int i = kv.indexOf('=');
				if(i > 0)
					form.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
							URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization"), arn = form.get("RoleArn"), session = form.get("RoleSessionName");
			String ns = " xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\"", err = null, body;
			int code = 200;
			if(auth == null || !auth.contains("Credential=" + pId + "/")) {
				code = 403;
				err = "<Code>InvalidClientTokenId</Code><Message>The security token included in the request is invalid.</Message>";
			}
			else if(!"AssumeRole".equals(form.get("Action")) || arn == null || session == null) {
				code = 400;
				err = "<Code>ValidationError</Code><Message>Only AssumeRole with RoleArn and RoleSessionName is served.</Message>";
			}
			if(err != null)
				body = "<ErrorResponse" + ns + "><Error><Type>Sender</Type>" + err + "</Error><RequestId>standin</RequestId></ErrorResponse>";
			else
				body = "<AssumeRoleResponse" + ns + "><AssumeRoleResult><Credentials><AccessKeyId>" + pId + "</AccessKeyId><SecretAccessKey>"
						+ pSecret + "</SecretAccessKey><SessionToken>sts-token-" + System.nanoTime() + "</SessionToken><Expiration>"
						+ Instant.ofEpochSecond(Instant.now().getEpochSecond() + pLifetimeSec) + "</Expiration></Credentials>"
						+ "<AssumedRoleUser><AssumedRoleId>AROASTANDIN:" + session + "</AssumedRoleId><Arn>"
						+ arn.replace(":iam:", ":sts:").replace(":role/", ":assumed-role/") + "/" + session + "</Arn></AssumedRoleUser>"
						+ "</AssumeRoleResult><ResponseMetadata><RequestId>standin</RequestId></ResponseMetadata></AssumeRoleResponse>";
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml");
			ex.sendResponseHeaders(code, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		return server;
	}
}
