// Stands in for Google Cloud Storage (XML API in the x-goog- dialect, resumable uploads, compose, JSON batch
// delete) and for Alibaba OSS (x-oss- dialect, OSS V1 signatures, S3-style multipart and multi-object delete):
// one in-memory object store on a loopback port, speaking the dialect it is started with.
// It runs on Jetty (on the test classpath with S3Proxy): com.sun.net.httpserver sends "Last-modified", and
// jets3t 0.9.4 parses only "Last-Modified" as a date.
package solrafen.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32C;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.w3c.dom.NodeList;

/**
 * In-memory object store answering the requests jets3t 0.9.4 makes for GsSession/AsGSService (GCS) or
 * OssConnector/AsOssService (OSS). Signed requests must carry the configured key's V1 signature; GCS also
 * takes {@code Authorization: OAuth|Bearer <token>} when the token check approves the token. The JSON batch
 * delete is served at {@code POST /batch} (any path starting with /batch).
 */
public final class ObjectStoreStandIn implements AutoCloseable {
	public static final String GS_ID = "GOOGSTANDINID", GS_SECRET = "gs-standin-secret";
	public static final String OSS_ID = "oss-standin-id", OSS_SECRET = "oss-standin-secret";
	public static final int GS_PORT = 9180, OSS_PORT = 9181;

	/** Header prefix, signature name, signed sub-resources (as jets3t and the OSS shim sign them), default location. */
	public enum Dialect {
		GCS("x-goog-", "GOOG1", "US", "acl,logging,location"),
		OSS("x-oss-", "OSS", "oss-cn-hangzhou", "acl,uploads,location,cors,logging,website,referer,lifecycle,delete,"
				+ "append,tagging,objectMeta,uploadId,partNumber,security-token,position,symlink,restore,versionId,"
				+ "versioning,versions,x-oss-process,response-content-type,response-content-language,response-expires,"
				+ "response-cache-control,response-content-disposition,response-content-encoding");

		final String mPrefix, mSignature, mLocation;
		final List<String> mSubResources;

		Dialect(String pPrefix, String pSignature, String pLocation, String pSubResources) {
			mPrefix = pPrefix;
			mSignature = pSignature;
			mLocation = pLocation;
			mSubResources = Arrays.asList(pSubResources.split(","));
		}
	}

	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
			.withZone(ZoneOffset.UTC);
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
	private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (?:\\*|(\\d+)-\\d+)/(\\*|\\d+)");
	private static final Pattern BATCH_DELETE = Pattern.compile("DELETE /storage/v1/b/([^/]+)/o/(\\S+) HTTP/1.1");

	private static final class Obj {
		byte[] mData;
		String mType, mEtag;
		Map<String, String> mMeta = new LinkedHashMap<>();
		long mTime = System.currentTimeMillis();
	}

	private static final class Bucket {
		final TreeMap<String, Obj> mObjects = new TreeMap<>();
		final long mCreated = System.currentTimeMillis();
		String mLocation;
	}

	/** Byte buffer that can drop what follows an offset (resumable uploads resent from an earlier byte). */
	private static final class Buf extends ByteArrayOutputStream {
		void truncate(int pSize) {
			count = Math.min(count, pSize);
		}
	}

	/** An OSS multipart upload (parts) or a GCS resumable upload (bytes received so far). */
	private static final class Upload {
		final String mId = UUID.randomUUID().toString().replace("-", ""), mBucket, mKey;
		final Obj mHead;
		final TreeMap<Integer, Obj> mParts = new TreeMap<>();
		final Buf mData = new Buf();
		long mTotal = -1;
		Obj mDone;

		Upload(String pBucket, String pKey, Obj pHead) {
			mBucket = pBucket;
			mKey = pKey;
			mHead = pHead;
		}
	}

	/** Error answered with an S3-style XML body. */
	private static final class Failure extends RuntimeException {
		final int mStatus;

		Failure(int pStatus, String pCode) {
			super(pCode, null, false, false);
			mStatus = pStatus;
		}
	}

	private final Dialect mDialect;
	private final String mAccessId, mSecret;
	private final Map<String, Bucket> mBuckets = new TreeMap<>();
	private final Map<String, Upload> mUploads = new HashMap<>();
	private volatile Predicate<String> mTokenCheck = pToken -> false;
	private volatile boolean mJsonApiDisabled;
	private Server mServer;

	private ObjectStoreStandIn(Dialect pDialect, String pAccessId, String pSecret) {
		mDialect = pDialect;
		mAccessId = pAccessId;
		mSecret = pSecret;
	}

	/** Starts a store on 127.0.0.1:pPort (0 = a free port) accepting requests signed with the given key. */
	public static ObjectStoreStandIn start(Dialect pDialect, int pPort, String pAccessId, String pSecret) throws Exception {
		ObjectStoreStandIn result = new ObjectStoreStandIn(pDialect, pAccessId, pSecret);
		HttpConfiguration config = new HttpConfiguration();
		config.setHeaderCacheCaseSensitive(true); // signed values as sent: not "charset=UTF-8" for "charset=utf-8"
		ServerConnector connector = new ServerConnector(result.mServer = new Server(), new HttpConnectionFactory(config));
		connector.setHost("127.0.0.1");
		connector.setPort(pPort);
		result.mServer.addConnector(connector);
		result.mServer.setHandler(new AbstractHandler() {
			@Override
			public void handle(String pTarget, Request pBase, HttpServletRequest pReq, HttpServletResponse pResp) throws IOException {
				pBase.setHandled(true);
				result.handle(pReq, pResp);
			}
		});
		result.mServer.start();
		return result;
	}

	public int getPort() {
		return ((ServerConnector) mServer.getConnectors()[0]).getLocalPort();
	}

	/** GCS: true answers every batch delete with 403 accessNotConfigured, as for a project whose JSON API is off. */
	public void setJsonApiDisabled(boolean pDisabled) {
		mJsonApiDisabled = pDisabled;
	}

	/** GCS: which OAuth2 access tokens are accepted (none by default). */
	public void setTokenCheck(Predicate<String> pCheck) {
		mTokenCheck = pCheck;
	}

	@Override
	public void close() throws Exception {
		mServer.stop();
	}

	/** Starts both dialects on their fixed ports for a run by hand; stop it with Ctrl-C. */
	public static void main(String[] pArgs) throws Exception {
		start(Dialect.GCS, GS_PORT, GS_ID, GS_SECRET).setTokenCheck(pToken -> !pToken.isBlank());
		start(Dialect.OSS, OSS_PORT, OSS_ID, OSS_SECRET);
		System.out.println("Google Cloud Storage (HMAC " + GS_ID + " / " + GS_SECRET + ", any OAuth2 token): http://127.0.0.1:"
				+ GS_PORT + "/  batch: http://127.0.0.1:" + GS_PORT + "/batch  (-Dgs.properties=stubs/settings/gs.properties)");
		System.out.println("Alibaba OSS (key " + OSS_ID + " / " + OSS_SECRET + "): http://127.0.0.1:" + OSS_PORT
				+ "/  (-Doss.properties=stubs/settings/oss.properties)");
	}

	private void handle(HttpServletRequest pReq, HttpServletResponse pResp) throws IOException {
		try {
			serve(pReq, pResp);
		} catch (Failure e) {
			// The Message element repeats the error code here, whereas GCS and OSS put a readable
			// sentence there, so a client that shows the message shows only the code.
			xml(pResp, e.mStatus, "<Error><Code>" + e.getMessage() + "</Code><Message>" + e.getMessage() + "</Message></Error>");
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			xml(pResp, 500, "<Error><Code>InternalError</Code><Message>" + esc(String.valueOf(e)) + "</Message></Error>");
		}
	}

	private void serve(HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
		String method = pReq.getMethod(), raw = pReq.getRequestURI();
		Map<String, String> params = query(pReq.getQueryString());
		if (mDialect == Dialect.GCS && raw.startsWith("/batch") && method.equals("POST")) {
			batch(pReq, pResp);
			return;
		}
		authorize(pReq, raw, params);
		String path = decode(raw);
		int slash = path.indexOf('/', 1);
		String name = slash < 0 ? path.substring(1) : path.substring(1, slash), key = slash < 0 ? "" : path.substring(slash + 1);
		if (name.isEmpty()) {
			listBuckets(pResp);
			return;
		}
		if (key.isEmpty() && method.equals("PUT")) {
			Bucket b = new Bucket();
			List<String> location = texts(pReq.getInputStream().readAllBytes(), "LocationConstraint");
			b.mLocation = location.isEmpty() ? mDialect.mLocation : location.get(0);
			synchronized (mBuckets) {
				// Bucket names are not validated here, whereas GCS and OSS reject names they do
				// not allow, such as names with uppercase letters. A name already taken gives 409
				// only within this one store, with no shared namespace.
				if (mBuckets.putIfAbsent(name, b) != null)
					throw new Failure(409, "BucketAlreadyOwnedByYou");
			}
			pResp.setStatus(200);
			return;
		}
		Bucket bucket = bucket(name);
		if (key.isEmpty())
			bucketRequest(pReq, pResp, method, name, bucket, params);
		else if (params.containsKey("upload_id"))
			resumable(pReq, pResp, params.get("upload_id"));
		else if (params.containsKey("uploadId") || params.containsKey("uploads"))
			multipart(pReq, pResp, method, name, key, params);
		else
			objectRequest(pReq, pResp, method, name, bucket, key, params);
	}

	private void bucketRequest(HttpServletRequest pReq, HttpServletResponse pResp, String pMethod, String pName, Bucket pBucket,
			Map<String, String> pParams) throws Exception {
		if (pMethod.equals("HEAD")) {
			pResp.setStatus(200);
		} else if (pMethod.equals("DELETE")) {
			synchronized (mBuckets) {
				if (!pBucket.mObjects.isEmpty())
					throw new Failure(409, "BucketNotEmpty");
				mBuckets.remove(pName);
			}
			pResp.setStatus(204);
		} else if (pMethod.equals("GET") && pParams.containsKey("location")) {
			xml(pResp, 200, "<LocationConstraint>" + esc(pBucket.mLocation) + "</LocationConstraint>");
		} else if (pMethod.equals("GET") && pParams.containsKey("uploads")) {
			listUploads(pResp, pName, pParams);
		} else if (pMethod.equals("GET")) {
			listObjects(pResp, pName, pBucket, pParams);
		} else if (pMethod.equals("POST") && pParams.containsKey("delete")) {
			byte[] body = pReq.getInputStream().readAllBytes();
			boolean quiet = texts(body, "Quiet").contains("true");
			StringBuilder out = new StringBuilder("<DeleteResult>");
			synchronized (mBuckets) {
				for (String key : texts(body, "Key")) {
					pBucket.mObjects.remove(key);
					if (!quiet)
						out.append("<Deleted><Key>").append(esc(key)).append("</Key></Deleted>");
				}
			}
			xml(pResp, 200, out.append("</DeleteResult>").toString());
		} else {
			throw new Failure(501, "NotImplemented");
		}
	}

	private void objectRequest(HttpServletRequest pReq, HttpServletResponse pResp, String pMethod, String pName, Bucket pBucket,
			String pKey, Map<String, String> pParams) throws Exception {
		String copySource = pReq.getHeader(mDialect.mPrefix + "copy-source");
		if (pMethod.equals("GET") || pMethod.equals("HEAD")) {
			Obj o = object(pBucket, pKey);
			long from = 0, to = o.mData.length - 1;
			Matcher range = RANGE.matcher(String.valueOf(pReq.getHeader("Range")));
			describe(pResp, o);
			if (range.matches()) {
				if (range.group(1).isEmpty())
					from = Math.max(0, o.mData.length - Long.parseLong(range.group(2)));
				else {
					from = Long.parseLong(range.group(1));
					to = range.group(2).isEmpty() ? to : Math.min(to, Long.parseLong(range.group(2)));
				}
				if (from > to)
					throw new Failure(416, "InvalidRange");
				pResp.setHeader("Content-Range", "bytes " + from + "-" + to + "/" + o.mData.length);
			}
			pResp.setStatus(range.matches() ? 206 : 200);
			pResp.setContentLengthLong(to - from + 1);
			if (pMethod.equals("GET"))
				pResp.getOutputStream().write(o.mData, (int) from, (int) (to - from + 1));
		} else if (pMethod.equals("DELETE")) {
			synchronized (mBuckets) {
				if (pBucket.mObjects.remove(pKey) == null && mDialect == Dialect.GCS)
					throw new Failure(404, "NoSuchKey");
			}
			pResp.setStatus(204);
		} else if (pMethod.equals("POST") && "start".equals(pReq.getHeader("x-goog-resumable"))) {
			Upload u = new Upload(pName, pKey, newObj(pReq, null));
			synchronized (mBuckets) {
				mUploads.put(u.mId, u);
			}
			pResp.setHeader("Location", "http://" + pReq.getHeader("Host") + pReq.getRequestURI() + "?upload_id=" + u.mId);
			pResp.setStatus(201);
		} else if (pMethod.equals("PUT") && mDialect == Dialect.GCS && pParams.containsKey("compose")) {
			// Any number of components is joined here, whereas GCS rejects a compose of more than
			// 32 source objects. The ETag is the MD5 of the joined bytes, as for a plain PUT.
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			List<String> components = texts(pReq.getInputStream().readAllBytes(), "Name");
			synchronized (mBuckets) {
				for (String component : components)
					data.write(object(pBucket, component).mData);
			}
			etag(pResp, store(pBucket, pKey, newObj(pReq, data.toByteArray())));
		} else if (pMethod.equals("PUT") && copySource != null) {
			String source = decode(copySource).substring(1);
			Obj o;
			synchronized (mBuckets) {
				Obj s = object(bucket(source.substring(0, source.indexOf('/'))), source.substring(source.indexOf('/') + 1));
				o = "REPLACE".equals(pReq.getHeader(mDialect.mPrefix + "metadata-directive")) ? newObj(pReq, s.mData) : copy(s);
			}
			store(pBucket, pKey, o);
			xml(pResp, 200, "<CopyObjectResult><LastModified>" + ISO.format(Instant.ofEpochMilli(o.mTime))
					+ "</LastModified><ETag>\"" + o.mEtag + "\"</ETag></CopyObjectResult>");
		} else if (pMethod.equals("PUT")) {
			// A Content-MD5 header takes part only in the signature check. It is not compared with
			// the body here, whereas GCS and OSS reject a body whose digest does not match it.
			etag(pResp, store(pBucket, pKey, newObj(pReq, pReq.getInputStream().readAllBytes())));
		} else {
			throw new Failure(501, "NotImplemented");
		}
	}

	/** GCS resumable upload: a chunk (Content-Range bytes a-b/total), the whole rest, or a status query (bytes *&#47;total). */
	private void resumable(HttpServletRequest pReq, HttpServletResponse pResp, String pId) throws Exception {
		Upload u;
		synchronized (mBuckets) {
			u = mUploads.get(pId);
		}
		if (u == null)
			throw new Failure(404, "NoSuchUpload");
		String contentRange = pReq.getHeader("Content-Range");
		Matcher m = CONTENT_RANGE.matcher(String.valueOf(contentRange));
		synchronized (u) {
			if (u.mDone == null) {
				long from = m.matches() && m.group(1) != null ? Long.parseLong(m.group(1)) : contentRange == null ? 0 : u.mData.size();
				if (m.matches() && !m.group(2).equals("*"))
					u.mTotal = Long.parseLong(m.group(2));
				if (from <= u.mData.size()) {
					u.mData.truncate((int) from);
					InputStream in = pReq.getInputStream();
					byte[] chunk = new byte[65536];
					// Bytes are kept as they arrive, so a client cut off mid-body can ask the status and resume.
					for (int n; (n = in.read(chunk)) > 0; )
						u.mData.write(chunk, 0, n);
					if (contentRange == null)
						u.mTotal = u.mData.size();
				}
				if (u.mTotal == u.mData.size()) {
					Obj o = copy(u.mHead);
					o.mData = u.mData.toByteArray();
					o.mEtag = md5Hex(o.mData);
					synchronized (mBuckets) {
						u.mDone = store(bucket(u.mBucket), u.mKey, o);
					}
				}
			}
			if (u.mDone != null) {
				etag(pResp, u.mDone);
				pResp.setStatus(200);
				return;
			}
			if (u.mData.size() > 0)
				pResp.setHeader("Range", "bytes=0-" + (u.mData.size() - 1));
			pResp.setStatus(308);
		}
	}

	/** OSS multipart upload: initiate, upload part, complete, abort, list parts. */
	private void multipart(HttpServletRequest pReq, HttpServletResponse pResp, String pMethod, String pName, String pKey,
			Map<String, String> pParams) throws Exception {
		String head = "<Bucket>" + esc(pName) + "</Bucket><Key>" + esc(pKey) + "</Key><UploadId>";
		if (pMethod.equals("POST") && pParams.containsKey("uploads")) {
			Upload u = new Upload(pName, pKey, newObj(pReq, null));
			synchronized (mBuckets) {
				mUploads.put(u.mId, u);
			}
			xml(pResp, 200, "<InitiateMultipartUploadResult>" + head + u.mId + "</UploadId></InitiateMultipartUploadResult>");
			return;
		}
		byte[] body = pReq.getInputStream().readAllBytes();
		synchronized (mBuckets) {
			Upload u = mUploads.get(pParams.get("uploadId"));
			if (u == null || !u.mBucket.equals(pName) || !u.mKey.equals(pKey))
				throw new Failure(404, "NoSuchUpload");
			if (pMethod.equals("PUT")) {
				Obj part = newObj(pReq, body);
				u.mParts.put(Integer.valueOf(pParams.get("partNumber")), part);
				etag(pResp, part);
			} else if (pMethod.equals("DELETE")) {
				mUploads.remove(u.mId);
				pResp.setStatus(204);
			} else if (pMethod.equals("GET")) {
				int max = Integer.parseInt(pParams.getOrDefault("max-parts", "1000")), n = 0;
				StringBuilder out = new StringBuilder("<ListPartsResult>" + head + u.mId + "</UploadId><MaxParts>" + max + "</MaxParts>");
				Integer last = null;
				for (Map.Entry<Integer, Obj> e : u.mParts.tailMap(Integer.parseInt(pParams.getOrDefault("part-number-marker", "0")), false).entrySet()) {
					if (n++ == max) {
						out.append("<IsTruncated>true</IsTruncated><NextPartNumberMarker>").append(last).append("</NextPartNumberMarker>");
						break;
					}
					out.append("<Part><PartNumber>").append(last = e.getKey()).append("</PartNumber><LastModified>")
							.append(ISO.format(Instant.ofEpochMilli(e.getValue().mTime))).append("</LastModified><ETag>\"")
							.append(e.getValue().mEtag).append("\"</ETag><Size>").append(e.getValue().mData.length).append("</Size></Part>");
				}
				xml(pResp, 200, out.append("</ListPartsResult>").toString());
			} else if (pMethod.equals("POST")) {
				List<String> numbers = texts(body, "PartNumber"), etags = texts(body, "ETag");
				ByteArrayOutputStream data = new ByteArrayOutputStream(), md5s = new ByteArrayOutputStream();
				// No minimum part size is enforced here, whereas OSS rejects a complete whose
				// parts, other than the last, are under 100 KB. Only the listed part numbers and
				// their ETags are checked.
				for (int i = 0; i < numbers.size(); i++) {
					Obj part = u.mParts.get(Integer.valueOf(numbers.get(i)));
					if (part == null || !etags.get(i).replace("\"", "").equals(part.mEtag))
						throw new Failure(400, "InvalidPart");
					data.write(part.mData);
					md5s.write(MessageDigest.getInstance("MD5").digest(part.mData));
				}
				Obj o = copy(u.mHead);
				o.mData = data.toByteArray();
				o.mEtag = md5Hex(md5s.toByteArray()) + "-" + numbers.size();
				store(bucket(pName), pKey, o);
				mUploads.remove(u.mId);
				xml(pResp, 200, "<CompleteMultipartUploadResult><Location>http://" + esc(pReq.getHeader("Host") + pReq.getRequestURI())
						+ "</Location>" + head.substring(0, head.length() - 10) + "<ETag>\"" + o.mEtag + "\"</ETag></CompleteMultipartUploadResult>");
			} else {
				throw new Failure(501, "NotImplemented");
			}
		}
	}

	private void listBuckets(HttpServletResponse pResp) throws IOException {
		StringBuilder out = new StringBuilder("<ListAllMyBucketsResult><Owner><ID>" + mAccessId + "</ID><DisplayName>" + mAccessId
				+ "</DisplayName></Owner><Buckets>");
		synchronized (mBuckets) {
			mBuckets.forEach((pName, pBucket) -> out.append("<Bucket><Name>").append(esc(pName)).append("</Name><CreationDate>")
					.append(ISO.format(Instant.ofEpochMilli(pBucket.mCreated))).append("</CreationDate></Bucket>"));
		}
		xml(pResp, 200, out.append("</Buckets></ListAllMyBucketsResult>").toString());
	}

	/** GET bucket: prefix, delimiter, marker and max-keys, keys in lexical order, NextMarker when truncated. */
	private void listObjects(HttpServletResponse pResp, String pName, Bucket pBucket, Map<String, String> pParams) throws IOException {
		String prefix = pParams.getOrDefault("prefix", ""), delimiter = pParams.getOrDefault("delimiter", ""), marker = pParams.getOrDefault("marker", "");
		// max-keys is not capped here, so a large value returns one large page, whereas GCS and
		// OSS return at most 1000 keys per listing.
		int max = Integer.parseInt(pParams.getOrDefault("max-keys", "1000")), n = 0;
		StringBuilder contents = new StringBuilder(), prefixes = new StringBuilder();
		String last = null, lastPrefix = null;
		boolean truncated = false;
		synchronized (mBuckets) {
			for (Map.Entry<String, Obj> e : pBucket.mObjects.tailMap(marker, false).entrySet()) {
				String key = e.getKey();
				if (!key.startsWith(prefix))
					continue;
				int d = delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
				String common = d < 0 ? null : key.substring(0, d + delimiter.length());
				if (common != null && (common.equals(lastPrefix) || common.compareTo(marker) <= 0))
					continue;
				if (n++ == max) {
					truncated = true;
					break;
				}
				if (common != null) {
					prefixes.append("<CommonPrefixes><Prefix>").append(esc(last = lastPrefix = common)).append("</Prefix></CommonPrefixes>");
					continue;
				}
				Obj o = e.getValue();
				contents.append("<Contents><Key>").append(esc(last = key)).append("</Key><LastModified>")
						.append(ISO.format(Instant.ofEpochMilli(o.mTime))).append("</LastModified><ETag>\"").append(o.mEtag)
						.append("\"</ETag><Size>").append(o.mData.length).append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
			}
		}
		xml(pResp, 200, "<ListBucketResult><Name>" + esc(pName) + "</Name><Prefix>" + esc(prefix) + "</Prefix><Marker>"
				+ esc(marker) + "</Marker><MaxKeys>" + max + "</MaxKeys><IsTruncated>" + truncated + "</IsTruncated>"
				+ (truncated && last != null ? "<NextMarker>" + esc(last) + "</NextMarker>" : "") + contents + prefixes + "</ListBucketResult>");
	}

	/** GET bucket?uploads: OSS multipart uploads by key then id, with prefix, delimiter, key/upload-id markers, max-uploads. */
	private void listUploads(HttpServletResponse pResp, String pName, Map<String, String> pParams) throws IOException {
		String prefix = pParams.getOrDefault("prefix", ""), delimiter = pParams.getOrDefault("delimiter", "");
		String keyMarker = pParams.getOrDefault("key-marker", ""), idMarker = pParams.getOrDefault("upload-id-marker", "");
		int max = Integer.parseInt(pParams.getOrDefault("max-uploads", "1000")), n = 0;
		List<Upload> uploads = new ArrayList<>();
		synchronized (mBuckets) {
			for (Upload u : mUploads.values())
				if (u.mBucket.equals(pName) && u.mKey.startsWith(prefix)
						&& (u.mKey.compareTo(keyMarker) > 0 || u.mKey.equals(keyMarker) && u.mId.compareTo(idMarker) > 0))
					uploads.add(u);
		}
		uploads.sort((pA, pB) -> pA.mKey.equals(pB.mKey) ? pA.mId.compareTo(pB.mId) : pA.mKey.compareTo(pB.mKey));
		StringBuilder out = new StringBuilder(), prefixes = new StringBuilder();
		String lastPrefix = null, nextKey = null, nextId = "";
		boolean truncated = false;
		for (Upload u : uploads) {
			int d = delimiter.isEmpty() ? -1 : u.mKey.indexOf(delimiter, prefix.length());
			String common = d < 0 ? null : u.mKey.substring(0, d + delimiter.length());
			if (common != null && (common.equals(lastPrefix) || common.compareTo(keyMarker) <= 0))
				continue;
			if (n++ == max) {
				truncated = true;
				break;
			}
			nextKey = common != null ? common : u.mKey;
			nextId = common != null ? "" : u.mId;
			if (common != null)
				prefixes.append("<CommonPrefixes><Prefix>").append(esc(lastPrefix = common)).append("</Prefix></CommonPrefixes>");
			else
				out.append("<Upload><Key>").append(esc(u.mKey)).append("</Key><UploadId>").append(u.mId).append("</UploadId><Initiated>")
						.append(ISO.format(Instant.ofEpochMilli(u.mHead.mTime))).append("</Initiated></Upload>");
		}
		xml(pResp, 200, "<ListMultipartUploadsResult><Bucket>" + esc(pName) + "</Bucket><KeyMarker>" + esc(keyMarker)
				+ "</KeyMarker><UploadIdMarker>" + idMarker + "</UploadIdMarker><MaxUploads>" + max + "</MaxUploads><IsTruncated>"
				+ truncated + "</IsTruncated>" + (truncated && nextKey != null ? "<NextKeyMarker>" + esc(nextKey) + "</NextKeyMarker><NextUploadIdMarker>"
				+ nextId + "</NextUploadIdMarker>" : "") + out + prefixes + "</ListMultipartUploadsResult>");
	}

	/** JSON API batch: one "DELETE /storage/v1/b/B/o/K HTTP/1.1" per part, answered part by part in order. */
	private void batch(HttpServletRequest pReq, HttpServletResponse pResp) throws IOException {
		String auth = String.valueOf(pReq.getHeader("Authorization"));
		if (!(auth.startsWith("Bearer ") || auth.startsWith("OAuth ")) || !mTokenCheck.test(auth.substring(auth.indexOf(' ') + 1))) {
			pResp.setStatus(401);
			return;
		}
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(pReq.getContentType()));
		if (!b.find())
			throw new Failure(400, "InvalidArgument");
		String boundary = "batch_" + UUID.randomUUID().toString().replace("-", "");
		StringBuilder out = new StringBuilder();
		for (String part : new String(pReq.getInputStream().readAllBytes(), UTF_8).split(Pattern.quote("--" + b.group(1)))) {
			Matcher m = BATCH_DELETE.matcher(part);
			if (!m.find())
				continue;
			if (mJsonApiDisabled) {
				out.append("--").append(boundary).append("\r\nContent-Type: application/http\r\n\r\nHTTP/1.1 403 Forbidden\r\n\r\n")
						.append("{\"error\":{\"errors\":[{\"domain\":\"usageLimits\",\"reason\":\"accessNotConfigured\"}],\"code\":403}}\r\n");
				continue;
			}
			boolean deleted;
			synchronized (mBuckets) {
				Bucket bucket = mBuckets.get(m.group(1));
				deleted = bucket != null && bucket.mObjects.remove(decode(m.group(2))) != null;
			}
			out.append("--").append(boundary).append("\r\nContent-Type: application/http\r\n\r\nHTTP/1.1 ")
					.append(deleted ? "204 No Content\r\n\r\n" : "404 Not Found\r\nContent-Type: application/json\r\n\r\n"
							+ "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}\r\n");
		}
		byte[] body = out.append("--").append(boundary).append("--\r\n").toString().getBytes(UTF_8);
		pResp.setStatus(200);
		pResp.setContentType("multipart/mixed; boundary=" + boundary);
		pResp.setContentLength(body.length);
		pResp.getOutputStream().write(body);
	}

	/** Checks "GOOG1|OSS id:signature" (HMAC-SHA1 of the V1 string to sign, as jets3t builds it), or a GCS OAuth2 token. */
	private void authorize(HttpServletRequest pReq, String pRaw, Map<String, String> pParams) throws Exception {
		// Signatures are taken only from the Authorization header here. A request signed in its
		// query string, with Signature and Expires parameters, has no header, so it gets
		// AccessDenied, whereas GCS and OSS accept such signed URLs.
		String auth = pReq.getHeader("Authorization");
		if (auth != null && mDialect == Dialect.GCS && (auth.startsWith("OAuth ") || auth.startsWith("Bearer "))) {
			if (mTokenCheck.test(auth.substring(auth.indexOf(' ') + 1)))
				return;
			throw new Failure(401, "AuthenticationRequired");
		}
		TreeMap<String, String> headers = new TreeMap<>();
		for (String name : Collections.list(pReq.getHeaderNames())) {
			String lower = name.toLowerCase(Locale.ENGLISH);
			if (lower.equals("content-type") || lower.equals("content-md5") || lower.equals("date") || lower.startsWith(mDialect.mPrefix))
				headers.put(lower, pReq.getHeader(name));
		}
		if (headers.containsKey("x-goog-date"))
			headers.put("date", "");
		headers.putIfAbsent("content-type", "");
		headers.putIfAbsent("content-md5", "");
		// The Date value only enters the string to sign, and its age is never checked here,
		// whereas GCS and OSS reject a request whose date is too far from their clock.
		StringBuilder toSign = new StringBuilder(pReq.getMethod()).append('\n');
		headers.forEach((pName, pValue) -> toSign.append(pName.startsWith(mDialect.mPrefix) ? pName + ":" + pValue : pValue).append('\n'));
		toSign.append(mDialect == Dialect.OSS ? decode(pRaw) : pRaw); // OSS signs the key unencoded, jets3t's GOOG1 as sent
		char separator = '?';
		for (Map.Entry<String, String> e : new TreeMap<>(pParams).entrySet())
			if (mDialect.mSubResources.contains(e.getKey())) {
				toSign.append(separator).append(e.getKey()).append(e.getValue().isEmpty() ? "" : "=" + e.getValue());
				separator = '&';
			}
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(mSecret.getBytes(UTF_8), "HmacSHA1"));
		String expected = mDialect.mSignature + " " + mAccessId + ":"
				+ Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(UTF_8)));
		if (!expected.equals(auth))
			throw new Failure(403, auth == null ? "AccessDenied" : "SignatureDoesNotMatch");
	}

	private Bucket bucket(String pName) {
		synchronized (mBuckets) {
			Bucket result = mBuckets.get(pName);
			if (result == null)
				throw new Failure(404, "NoSuchBucket");
			return result;
		}
	}

	private static Obj object(Bucket pBucket, String pKey) {
		Obj result = pBucket.mObjects.get(pKey);
		if (result == null)
			throw new Failure(404, "NoSuchKey");
		return result;
	}

	private Obj store(Bucket pBucket, String pKey, Obj pObj) {
		synchronized (mBuckets) {
			pBucket.mObjects.put(pKey, pObj);
		}
		return pObj;
	}

	/** An object from the request's Content-Type and user metadata headers. */
	private Obj newObj(HttpServletRequest pReq, byte[] pData) throws Exception {
		Obj result = new Obj();
		result.mData = pData;
		result.mEtag = pData == null ? null : md5Hex(pData);
		result.mType = pReq.getContentType() == null ? "application/octet-stream" : pReq.getContentType();
		String metaPrefix = mDialect.mPrefix + "meta-";
		for (String name : Collections.list(pReq.getHeaderNames()))
			if (name.toLowerCase(Locale.ENGLISH).startsWith(metaPrefix))
				result.mMeta.put(name.substring(metaPrefix.length()), pReq.getHeader(name));
		return result;
	}

	private static Obj copy(Obj pObj) {
		Obj result = new Obj();
		result.mData = pObj.mData;
		result.mEtag = pObj.mEtag;
		result.mType = pObj.mType;
		result.mMeta.putAll(pObj.mMeta);
		return result;
	}

	private void etag(HttpServletResponse pResp, Obj pObj) {
		pResp.setHeader("ETag", "\"" + pObj.mEtag + "\"");
		if (mDialect == Dialect.GCS) {
			CRC32C crc = new CRC32C();
			crc.update(pObj.mData);
			pResp.setHeader("x-goog-hash", "crc32c=" + Base64.getEncoder().encodeToString(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array()));
		}
	}

	private void describe(HttpServletResponse pResp, Obj pObj) {
		etag(pResp, pObj);
		pResp.setDateHeader("Last-Modified", pObj.mTime);
		pResp.setContentType(pObj.mType);
		pObj.mMeta.forEach((pName, pValue) -> pResp.addHeader(mDialect.mPrefix + "meta-" + pName, pValue));
		if (mDialect == Dialect.GCS)
			pResp.setHeader("x-goog-stored-content-length", String.valueOf(pObj.mData.length));
	}

	private static void xml(HttpServletResponse pResp, int pStatus, String pBody) throws IOException {
		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + pBody).getBytes(UTF_8);
		pResp.setStatus(pStatus);
		pResp.setContentType("application/xml");
		pResp.setContentLength(body.length);
		pResp.getOutputStream().write(body);
	}

	/** Texts of all elements with the given name in an XML request body (none for an empty body). */
	private static List<String> texts(byte[] pXml, String pElement) throws Exception {
		List<String> result = new ArrayList<>();
		if (pXml.length == 0)
			return result;
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(pXml))
				.getElementsByTagName(pElement);
		for (int i = 0; i < nodes.getLength(); i++)
			result.add(nodes.item(i).getTextContent());
		return result;
	}

	/** Query parameters, decoded; a parameter without '=' maps to "". */
	private static Map<String, String> query(String pQuery) {
		Map<String, String> result = new LinkedHashMap<>();
		if (pQuery != null)
			for (String pair : pQuery.split("&")) {
				int eq = pair.indexOf('=');
				result.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		return result;
	}

	/** Percent-decoding only: a '+' stays a '+'. */
	private static String decode(String pText) {
		return URLDecoder.decode(pText.replace("+", "%2B"), UTF_8);
	}

	private static String esc(String pText) {
		return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String md5Hex(byte[] pData) throws Exception {
		StringBuilder result = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(pData))
			result.append(String.format("%02x", b));
		return result.toString();
	}
}
