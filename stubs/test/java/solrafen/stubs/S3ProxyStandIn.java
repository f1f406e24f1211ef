// Stands in for Amazon S3 (and IBM COS): S3Proxy over a transient (in-memory) jclouds blob store, checking
// AWS V2/V4 signatures of one key pair, or no authorization at all (IBM COS with IAM bearer tokens).
package solrafen.stubs;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URI;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.gaul.shaded.org.eclipse.jetty.server.Request;
import org.gaul.shaded.org.eclipse.jetty.server.Server;
import org.gaul.shaded.org.eclipse.jetty.server.handler.HandlerWrapper;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.MultipartUpload;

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
		Field f = S3Proxy.class.getDeclaredField("server");
		f.setAccessible(true);
		Server server = (Server) f.get(proxy);
		MultipartListings filter = new MultipartListings(ctx.getBlobStore());
		filter.setHandler(server.getHandler());
		server.setHandler(filter);
		proxy.start();
		while(!"STARTED".equals(proxy.getState()))
			Thread.sleep(10);
		return proxy;
	}

	/**
	 * Where S3Proxy 3.0.0 answers otherwise than S3, once it has checked the signature: it answers 501 to a
	 * ListMultipartUploads with prefix, delimiter or max-uploads (S3 lists the uploads of the prefix, those past the
	 * delimiter as common prefixes), and an empty list to a ListParts of an upload that is no more (S3: 404 NoSuchUpload).
	 */
	private static final class MultipartListings extends HandlerWrapper {
		private final BlobStore mStore;

		MultipartListings(BlobStore pStore) {
			mStore = pStore;
		}

		@Override
		public void handle(String pTarget, Request pBase, HttpServletRequest pReq, HttpServletResponse pResp) throws IOException, ServletException {
			String id = pBase.getParameter("uploadId"), prefix = pBase.getParameter("prefix") == null ? "" : pBase.getParameter("prefix");
			if (!"GET".equals(pBase.getMethod()) || id == null && pBase.getParameter("uploads") == null) {
				super.handle(pTarget, pBase, pReq, pResp);
				return;
			}
			int[] status = { 200 };
			StringWriter out = new StringWriter();
			super.handle(pTarget, pBase, pReq, new HttpServletResponseWrapper(pResp) {
				@Override
				public void setStatus(int pStatus) {
					status[0] = pStatus;
				}

				@Override
				public void sendError(int pStatus, String pMessage) {
					status[0] = pStatus;
				}

				@Override
				public PrintWriter getWriter() {
					return new PrintWriter(out);
				}
			});
			String bucket = pBase.getRequestURI().split("/")[1], text = out.toString();
			List<MultipartUpload> uploads = status[0] == 200 || status[0] == 501 ? mStore.listMultipartUploads(bucket) : List.of();
			if (id != null && status[0] == 200 && uploads.stream().noneMatch(u -> u.id().equals(id))) {
				status[0] = 404;
				text = "<?xml version='1.0' encoding='UTF-8'?><Error><Code>NoSuchUpload</Code><Message>Not Found</Message></Error>";
			} else if (id == null && status[0] == 501) {
				status[0] = 200;
				String delimiter = pBase.getParameter("delimiter");
				StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><ListMultipartUploadsResult><Bucket>" + bucket
						+ "</Bucket><IsTruncated>false</IsTruncated>");
				Set<String> common = new TreeSet<String>();
				for (MultipartUpload u : uploads) {
					String key = u.blobName();
					int d = key.startsWith(prefix) && delimiter != null ? key.indexOf(delimiter, prefix.length()) : -1;
					if (d >= 0)
						common.add(key.substring(0, d + delimiter.length()));
					else if (key.startsWith(prefix))
						xml.append("<Upload><Key>" + key + "</Key><UploadId>" + u.id() + "</UploadId><StorageClass>STANDARD</StorageClass><Initiated>"
								+ Instant.now().truncatedTo(ChronoUnit.SECONDS) + "</Initiated></Upload>");
				}
				common.forEach(p -> xml.append("<CommonPrefixes><Prefix>" + p + "</Prefix></CommonPrefixes>"));
				text = xml.append("</ListMultipartUploadsResult>").toString();
			}
			pResp.setStatus(status[0]);
			pResp.getWriter().write(text);
		}
	}
}
