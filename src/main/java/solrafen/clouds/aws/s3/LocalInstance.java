/*
 * Probes the EC2 instance metadata service over HTTP to learn whether the JVM runs on EC2, which
 * availability zone it is in and which IAM role credentials it may use. The constructor first
 * probes the base URI with short timeouts, and only a 200 reply keeps an HttpClient. Every later
 * request goes through executeGet, which yields null once that client is null. Next the zone and
 * IAM subtree are read, and if the subtree answers, the role credentials are fetched and cached in
 * a volatile field that getCredentials reloads when missing or within five minutes of expiry.
 * getLocalInstance hands out one lazily built shared instance, and static helpers parse and format
 * the service's second-precision UTC timestamps.
 */
package solrafen.clouds.aws.s3;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects and describes the local EC2 instance environment, when the JVM is running on an EC2
 * instance.
 */
public class LocalInstance {
	static final Logger sLog = LoggerFactory.getLogger(LocalInstance.class);

	/**
	 * Read once at class load from the system property solrafen.aws.imds.uri, so setting that
	 * property later has no effect on this class.
	 */
	private static final String BASE_URI = System.getProperty("solrafen.aws.imds.uri", "http://169.254.169.254/");
	private static final String PLACEMENT = "latest/meta-data/placement/availability-zone";
	private static final String IAM = "latest/meta-data/iam/";
	private static final String IAM_INFO =  "info";
	private static final String IAM_SECURITY_CREDENTIALS =  "security-credentials/";
	/**
	 * When false, _isLocalEc2Instance returns null without any network call, so instances built
	 * afterwards act as not on EC2; volatile so a change made by one thread is seen by others.
	 */
	private static volatile boolean sLocalInstanceEnabled = true;

	/**
	 * Written and read only inside the synchronized getLocalInstance, under the class lock.
	 */
	private static LocalInstance sLocalInstance;
	private final String mAvailabilityZone;
	/**
	 * Volatile because getCredentials reads it without the lock that loadCredentials holds while
	 * writing it.
	 */
	private volatile SecurityCredentials mCredentials;

	/**
	 * Null when the probe was disabled or failed, or no IAM subtree was found; executeGet then
	 * returns null for every request.
	 */
	private HttpClient mClient;

	public LocalInstance(){
		//see if this machine is running on EC2. returns null if not permitted
		mClient = _isLocalEc2Instance();
		// Read even when mClient is null; executeGet then returns null, so isEc2Instance reports
		// false.
		mAvailabilityZone = _getAvailabilityZone();
		
		if(mClient != null) {
			//check if IAM is available
			String iamSubtree = _getIamSubTree();
			if(iamSubtree == null) {
				sLog.info("No IAM subtree found at: " + '\'' + IAM + '\'');
				// Dropping the client makes every later metadata request yield null, including
				// credential reloads from getCredentials.
				mClient.getConnectionManager().shutdown();
				mClient = null;
			}
			else {
				// An IllegalStateException thrown here propagates out of the constructor.
				mCredentials = getIamSecurityCredentials();
				sLog.info("Retrieved security credentials: " + mCredentials);
			}
		}
	}

	/**
	 * Sets only the zone: mClient stays null, so no metadata request is made, and getCredentials
	 * ends with a logged diagnosis and null.
	 */
	LocalInstance(String pAvailabilityZone) {
		mAvailabilityZone = pAvailabilityZone;
	}
	
	public boolean isEc2Instance() {
		// EC2 is inferred solely from having read an availability zone.
		return mAvailabilityZone != null;
	}

	public String getAvailabilityZone() {
		return mAvailabilityZone;
	}

	public StorageRegion getStorageRegion() {
		// Falls back to a FromEc2Region only when this lookup gives null and a zone is known.
		StorageRegion r = S3Region.fromAvailabilityZone(mAvailabilityZone);
		if(r == null && mAvailabilityZone != null)
			r = new FromEc2Region(mAvailabilityZone);
		return r;
	}

	private void logIamErrorDiagnosis(String pRole, String pSecurityCreds) {
		// Returns early when warn logging is off, so the extra subtree and info requests below are
		// made only when their output will be shown.
		if(!sLog.isWarnEnabled())
			return;
		String iamSubtree = _getIamSubTree();
		if(iamSubtree == null) {
			sLog.warn("No IAM sub-tree found. Check your firewall and settings");
			return;
		}
		
		sLog.warn("Found IAM role in instance profile: " + pRole);
		String iamInfo = _getIamInfo();
		if(iamInfo == null)
			sLog.warn("No IAM/info document found.");
		
		sLog.warn("For troubleshooting see: http://docs.aws.amazon.com/IAM/latest/UserGuide/RolesTroubleshooting.html \n" 
			+ "IAM/info: " + iamInfo);
		//the credentials document holds secrets, so only its presence is logged
		sLog.warn("IAM/" + IAM_SECURITY_CREDENTIALS + " : " + (pSecurityCreds == null ? null : "[redacted]"));
	}
	
	/**
	 * Retrieves Credentials from the local IAM service.
	 * @return the credentials, or null if no IAM role was found. Throws {@link IllegalStateException} if credentials could not be retrieved or on error condition.
	 */
	public SecurityCredentials getIamSecurityCredentials() {
		String role = _getIamRole();
		// No role means no credentials: the diagnosis is logged and null returned instead of
		// throwing.
		if(role == null) {
			logIamErrorDiagnosis(null, null);
			return null;
		}
		
		String secStr = null;
		try {
			secStr = _getSecurityCredentials(role);
			if(secStr == null)
				throw new IllegalStateException("No security credentials found for role: " + role);
			return SecurityCredentials.withJson(role, secStr);
		}
		catch(Exception e) {
			sLog.warn("Unable to get IAM security credentails. Error: " + e);
			logIamErrorDiagnosis(role, secStr);
			if(sLog.isDebugEnabled())
				sLog.debug("Error retrieving IAM security credentails. Stack trace: ", e);
			// An IllegalStateException is rethrown as is and anything else is wrapped, e.g. a
			// ParseException from a bad Expiration, so callers see only IllegalStateException.
			throw e instanceof IllegalStateException ? (IllegalStateException)e : new IllegalStateException(e);
		}
	}
	
	private boolean needsToLoadCredentials() {
		if(mCredentials == null)
			return true;
		
		if(mCredentials.getExpiration() != null) {
			// 300000 ms is five minutes: an Expiration 240000 ms ahead gives 240000 < 300000, so a
			// reload happens; credentials without Expiration are never reloaded.
			boolean willExpire = (mCredentials.getExpiration().getTime() -System.currentTimeMillis() < 300000);
			if(willExpire) {
				return true;
			}
		}
		
		return false;
	}
	
	private boolean expired() {
		// Precondition: mCredentials is non-null; a null Expiration never counts as expired.
		if((mCredentials.getExpiration() != null) && mCredentials.getExpiration().getTime() < System.currentTimeMillis()) {
			return true;
		}
		return false;
	}
	
	private synchronized void loadCredentials() {
		mCredentials = getIamSecurityCredentials();
		sLog.info("Loaded security credentials: " + mCredentials);
	}
	
	/**
	 * @return null if credentials are not supported.
	 * @throws IllegalStateException if the credentials have expired.
	 */
	public SecurityCredentials getCredentials() {
		// A failed reload throws IllegalStateException, and a reload that finds no role replaces
		// the cache with null.
		if(needsToLoadCredentials())
			loadCredentials();
		
		if(mCredentials != null && expired())
			throw new IllegalStateException("The credentials received from the Amazon EC2 metadata service have expired");
		return mCredentials;
	}
	
	private String executeGet(String pRequest) {
		if(mClient == null)
			return null;
				
		HttpGet get = new HttpGet(pRequest);
		HttpResponse resp = null;
		// Builds a short log label from the last path segment, ignoring one trailing slash: for a
		// request ending in iam/security-credentials/ the label is security-credentials.
		String shortMsg = pRequest.charAt(pRequest.length()-1) == '/' ? pRequest.substring(0,  pRequest.length()-1) : pRequest;
		shortMsg = shortMsg.substring(shortMsg.lastIndexOf('/') + 1, shortMsg.length());
		try {
			resp = mClient.execute(get);
			if(resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The body is decoded as UTF-8; any non-200 status or exception gives null rather
				// than an error.
				return new String(EntityUtils.toByteArray(resp.getEntity()), "UTF-8");
			}
			sLog.warn("Response accessing " + shortMsg + ": " + resp.getStatusLine());
			return null;
		}
		catch(Exception e) {
			sLog.error("Error attempting to access " + shortMsg + ": " + e, e);
			return null;
		}
		finally {
			if(resp != null) {
				try {
					// Consuming the entity releases the connection so the shared client can serve
					// the next request.
					EntityUtils.consume(resp.getEntity());
				} catch (IOException e1) {
					//ignore
				}
			}
		}
	}	
	
	private String _getAvailabilityZone() {
		return executeGet(BASE_URI + PLACEMENT);
	}

	private String _getIamSubTree() {
		return executeGet(BASE_URI + IAM);
	}
	
	private String _getIamInfo() {
		return executeGet(BASE_URI + IAM + IAM_INFO);
	}

	private String _getIamRole() {
		String secCredList = executeGet(BASE_URI + IAM + IAM_SECURITY_CREDENTIALS);
		if(secCredList == null)
			return null;
		// The listing is trimmed and split on newlines, and only its first line is used as the
		// role.
		secCredList = secCredList.trim();
		String[] roles = secCredList.split("\n");
		if(roles.length == 0)
			return null;
		return roles[0];
	}
	
	private String _getSecurityCredentials(String pRole) {
		return executeGet(BASE_URI + IAM + IAM_SECURITY_CREDENTIALS + pRole);
	}

	public static synchronized LocalInstance getLocalInstance() {
		// The first call makes all the constructor's metadata requests; later calls reuse the
		// result even if setLocalInstanceEnabled changes afterwards.
		if(sLocalInstance == null) {
			sLocalInstance = new LocalInstance();
			if(sLog.isInfoEnabled())
				sLog.info("Initialized LocalInstance: " + sLocalInstance);
		}
		return sLocalInstance;
	}
	
	@Override
	public String toString() {
		String endpoint = null;
		if(getStorageRegion() != null)
			endpoint = getStorageRegion().getEndpoint();
		// A missing region or endpoint prints as '?'.
		if(endpoint == null)
			endpoint = "?";
		
		return "Local-instance: availability-zone [" + mAvailabilityZone + "] endpoint [" + endpoint + "]";
	}
	
	public static boolean isLocalInstanceEnabled() {
		return sLocalInstanceEnabled;
	}
	
	public static void setLocalInstanceEnabled(boolean pValue) {
		sLocalInstanceEnabled = pValue;
	}
	
	static HttpClient _isLocalEc2Instance() {
		if(! isLocalInstanceEnabled())
			return null;
		
		BasicHttpParams params = new BasicHttpParams();
		// A 1000 ms read timeout and 2000 ms connect timeout keep the probe short when no metadata
		// service answers, e.g. off EC2.
		HttpConnectionParams.setSoTimeout(params, 1000);
		params.setParameter("http.connection.timeout", Integer.valueOf(2000));
		HttpClient client = new DefaultHttpClient(params);
		HttpGet get = new HttpGet(BASE_URI);
		HttpResponse resp = null;
		try {
			resp = client.execute(get);
			if(resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				//Running locally on EC2
				return client;
			}
			
			// A server that answers with a non-200 status is treated as not EC2; the client is not
			// returned.
			sLog.error("Unexpected response accessing " + BASE_URI + ": " + resp.getStatusLine());
		}
		catch(Exception e) {
			sLog.warn("Probably not running on an EC2 instance. Could not connect to EC2 instance data server: " + e);
		}
		finally {
			if(resp != null) {
				try {
					EntityUtils.consume(resp.getEntity());
				} catch (IOException e) {
					//ignore
				}
			}
		}
		return null;		
	}
	
	/**
	 * SimpleDateFormat is not thread-safe, so both helpers below lock on this shared instance; the
	 * static block sets it to UTC so the literal Z in the pattern is read as UTC.
	 */
	private static final SimpleDateFormat DP = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	static {
		DP.setTimeZone(new SimpleTimeZone(0/*no offset*/, "GMT"));
	}
	
	/**
	 * Throws ParseException for text not in the yyyy-MM-ddTHH:mm:ssZ form, e.g. a value with
	 * milliseconds before the Z.
	 */
	static Date parseIso8601DateNoMillis(String pDate) throws ParseException {
		synchronized(DP) {
			return DP.parse(pDate);
		}
	}
	
	public static String formatIso8601DateNoMillis(Date pDate) {
		// Null becomes an empty string so toString can print missing dates.
		if(pDate == null)
			return "";
		
		synchronized(DP) {
			return DP.format(pDate);
		}
	}
	
	/**
	 * Security credentials of an IAM role, parsed from the JSON document of the EC2 metadata
	 * service with the fields Code, LastUpdated, Type, AccessKeyId, SecretAccessKey, Token and
	 * Expiration.
	 */
	public static class SecurityCredentials implements IamRoleCredentials {
		private final String mRole;
		private String mCode;
		private Date mLastUpdated;
		private String mType;
		private String mAccessKeyId;
		private String mSecretAccessKey;
		private String mToken;
		private Date mExpiration;
	
		SecurityCredentials(String pRole, JsonObject el) throws ParseException {
			// AccessKeyId and SecretAccessKey are required: if either is absent, el.get returns
			// null and getAsString throws NullPointerException; the other fields may be missing
			// and become null.
			this(pRole
					,el.get("Code") == null ? null : el.get("Code").getAsString()
					,el.get("LastUpdated") == null ? null : el.get("LastUpdated").getAsString()
					,el.get("Type") == null ? null : el.get("Type").getAsString()
					,el.get("AccessKeyId").getAsString()
					,el.get("SecretAccessKey").getAsString()
					,el.get("Token") == null ? null : el.get("Token").getAsString()
					,el.get("Expiration") == null ? null : el.get("Expiration").getAsString());
		}
		
		SecurityCredentials(String pRole, String pCode, String pLastUpdated, String pType
				,String pAccessKeyId, String pSecretAccessKey
				,String pToken, String pExpiration) throws ParseException {
			mRole = pRole;
			mCode = pCode;
			mLastUpdated = pLastUpdated == null ? null : parseIso8601DateNoMillis(pLastUpdated);
			mType = pType;
			mAccessKeyId = pAccessKeyId;
			mSecretAccessKey = pSecretAccessKey;
			mToken = pToken;
			mExpiration = pExpiration == null ? null : parseIso8601DateNoMillis(pExpiration);
		}

		public static SecurityCredentials withJson(String pRole, String pJson) throws ParseException, JsonParseException {
			// A Code that is present but not Success (case ignored) is rejected with any Message
			// appended; a missing Code only logs a warning. A top-level JSON value that is not an
			// object fails the cast with ClassCastException.
			JsonParser jp = new JsonParser();
			JsonObject el = (JsonObject)jp.parse(pJson);
			if(el.get("Code") == null)
				sLog.warn("No 'Code' returned when querying IAM security credentails");
			else {
				String code =el.get("Code").getAsString();  
				if(! IAM_ROLE_SUCCESS.equalsIgnoreCase(code)) {
					JsonElement msg = el.get("Message");
					String err = "Unexpected code received <" + code + "> for security credentails.";
					if(msg != null)
						err += " Message: " + msg.getAsString();
					
					throw new IllegalStateException(err);
				}
			}
			return new SecurityCredentials(pRole, el);
		}

		/**
		 * <code>Success</code> is the only expected value for Code
		 */
		protected String getCode() {
			return mCode;
		}

		protected Date getLastUpdated() {
			return mLastUpdated;
		}

		protected String getType() {
			return mType;
		}

		@Override
		public String getAccessKeyId() {
			return mAccessKeyId;
		}

		@Override
		public String getSecretAccessKey() {
			return mSecretAccessKey;
		}

		@Override
		public String getToken() {
			return mToken;
		}

		protected Date getExpiration() {
			return mExpiration;
		}
		
		@Override 
		public String toString() {
			// Leaves out the key id, secret and token, so the object can be logged as the
			// constructor and loadCredentials do.
			return "SecurityCredentials: [role: " + mRole + ", code: " + mCode + ", last-updated: " + formatIso8601DateNoMillis(mLastUpdated) + ", expiration-date: " + formatIso8601DateNoMillis(mExpiration) + ", type: " + mType + "]";  
		}
	}

	
	public static void main(String[] pArgs) {
		// Builds the shared instance, then queries the IAM info and role directly and prints what
		// it finds.
		System.out.println("Checking Local Instance.");

		try {
			LocalInstance local = getLocalInstance();
			StorageRegion region = local.getStorageRegion();
			System.out.println("  runs on EC2      : " + local.isEc2Instance());
			System.out.println("  availability-zone: " + local.getAvailabilityZone());
			System.out.println("  region           : " + region);
			
			if(region != null) {
				if(region instanceof S3Region)
					System.out.println("            location : " + ((S3Region)region).getLocationConstraint());
				System.out.println("            region : " + region.getRegion());
				System.out.println("              name : " + region.getRegionName());
				System.out.println("          endpoint : " + region.getEndpoint());
			}
			System.out.println("  iam-info : " + local._getIamInfo());
			String iamRole = local._getIamRole(); 
			System.out.println("  iam role : " + iamRole);
			if(iamRole != null)
				System.out.println("  credentials: " + local._getSecurityCredentials(iamRole));
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compared ignoring case with the Code field in withJson.
	 */
	private static final String IAM_ROLE_SUCCESS = "Success";
	
}
