package solrafen.clouds.aws.s3.aws;

import solrafen.clouds.aws.s3.IamRoleAuthProvider;
import solrafen.clouds.aws.s3.IamRoleCredentials;
import solrafen.clouds.aws.s3.LocalInstance;
import solrafen.frameworks.remote.IdAndKeyAuthProvider;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;
import com.amazonaws.services.securitytoken.model.AssumeRoleRequest;
import com.amazonaws.services.securitytoken.model.AssumeRoleResult;
import com.amazonaws.services.securitytoken.model.AssumedRoleUser;
import com.amazonaws.services.securitytoken.model.Credentials;

import java.util.Date;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A remote auth provider that authenticates to the AWS sts service
 * to assume a role using STS.
 */
public class AssumeRoleAuthProvider implements IdAndKeyAuthProvider, IamRoleAuthProvider
{
	/**
	 * Logger of this class
	 */
	final static Logger sLog = LoggerFactory.getLogger( AssumeRoleAuthProvider.class );

	public static final String IAM_ROLE_ARN_PROP            = "iam-role.arn";
	public static final String IAM_ROLE_EXTERNAL_ID_PROP    = "iam-role.external-id";
	public static final String IAM_ROLE_SESSION_NAME_PROP   = "iam-role.session-name";
	public static final String IAM_ROLE_SESSION_NAME_DEF    = "assumed-ascp";

	/** The wrapped auth provider;  used only to make the actual auth call */
	private final IdAndKeyAuthProvider mAuthProvider;

    /** The arn of the role to be assumed. */
	private final String mRoleArn;

	/** The optional external id required by the trusted account */
	private final String mExternalId;

	/** The role session name */
	private final String mRoleSessionName;

	/** The IAM role credentials */
	private volatile SecurityCredentials mCredentials;

	/**
	 * Create a new assume-role auth provider.  If <code>pRoleArn</code> is null, then
	 * this method returns null.  If <code>pSessionName</code> is null, then
	 * {@link #IAM_ROLE_SESSION_NAME_DEF} is used as default.
	 */
	public static AssumeRoleAuthProvider createAssumeRoleAuthProvider(
			final IdAndKeyAuthProvider pAuthProvider,
			String pRoleArn,
			String pSessionName,
			String pExternalId) {
		if ( pRoleArn == null )
			return null;

		if ( pSessionName == null )
			pSessionName = IAM_ROLE_SESSION_NAME_DEF;

		// The constructor takes the external id before the session name, the reverse of this
		// method's parameters.
		return new AssumeRoleAuthProvider( pAuthProvider, pRoleArn, pExternalId, pSessionName );
	}

	/**
	 * Create a new assume-role auth provider.  If the role arn property is missing, then
	 * this method returns null.  If <code>pProperties</code> is null, then this method returns null.
	 * The following are the important keys in the properties:
	 * <pre>
	 * iam-role.arn          -> the role arn (required)
	 * iam-role.session-name -> the role session name (optional)
	 * iam-role.external-id  -> the external id (optional)
	 * </pre>
	 * @see #IAM_ROLE_SESSION_NAME_PROP
	 * @see #IAM_ROLE_EXTERNAL_ID_PROP
	 * @see #IAM_ROLE_ARN_PROP
	 */
	public static AssumeRoleAuthProvider createAssumeRoleAuthProvider(
			final IdAndKeyAuthProvider pAuthProvider,
			final Properties pProperties ) {
		if ( pProperties == null )
			return null;

		final String roleArn = pProperties.getProperty( IAM_ROLE_ARN_PROP );
		if ( roleArn == null )
			return null;

		// The default applies only when the key is absent. An empty value is kept, and the
		// constructor then rejects it as shorter than 2 characters.
		final String sessionName = pProperties.getProperty( IAM_ROLE_SESSION_NAME_PROP, IAM_ROLE_SESSION_NAME_DEF );
		final String externalId  = pProperties.getProperty( IAM_ROLE_EXTERNAL_ID_PROP );

		return new AssumeRoleAuthProvider( pAuthProvider, roleArn, externalId, sessionName );
	}

	/**
	 * Create a new Auth Provider
	 * @param pAuthProvider The base AWS IAM credentials
	 * @param pRoleArn The role arn
	 * @param pExternalId Optional external id
	 * @param pRoleSessionName The role session name.  Cannot be null.
	 * @see #IAM_ROLE_SESSION_NAME_DEF
	 */
	public AssumeRoleAuthProvider(
			final IdAndKeyAuthProvider pAuthProvider,
			final String pRoleArn,
			final String pExternalId,
			final String pRoleSessionName ) {
		if ( pAuthProvider == null )
			throw new IllegalArgumentException( "Null auth provider not allowed." );

		if ( pRoleArn == null )
			throw new IllegalArgumentException( "Null role arn not allowed." );

		// The role ARN must be 20 to 1048 characters long.
		if ( pRoleArn.length() < 20 ||
			 pRoleArn.length() > 1048 )
			throw new IllegalArgumentException( "Invalid role arn: [" + pRoleArn + "]" );

		if ( pRoleSessionName == null )
			throw new IllegalArgumentException( "Null session name not allowed." );

		// The session name must be 2 to 32 characters long. The default "assumed-ascp" has 12.
		if ( pRoleSessionName.length() < 2 ||
			 pRoleSessionName.length() > 32 )
			throw new IllegalArgumentException( "Invalid role session name: [" + pRoleSessionName + "]" );

		mAuthProvider = pAuthProvider;
		mRoleArn = pRoleArn;
		// The external id may be null; it is passed to the request as is.
		mExternalId = pExternalId;
		mRoleSessionName = pRoleSessionName;
	}

	/**
	 * Call the sts service to assume the IAM role
	 */
	AssumeRoleResult doAssumeRole()
			throws AmazonClientException {
		AWSCredentials creds = null;
		// When the base provider itself hands out temporary role credentials, such as another
		// AssumeRoleAuthProvider, its session token must go along with the key pair. Its
		// getAccessId/getSecretKey would not give the STS keys, so this branch makes role chaining
		// work.
		if ( mAuthProvider instanceof IamRoleAuthProvider ) {
			final IamRoleAuthProvider prov = (IamRoleAuthProvider) mAuthProvider;
			final IamRoleCredentials iam = prov.getIamCredentials();
			creds = new BasicSessionCredentials( iam.getAccessKeyId(), iam.getSecretAccessKey(), iam.getToken() );
		}
		else
			creds = new BasicAWSCredentials( mAuthProvider.getAccessId(), mAuthProvider.getSecretKey() );

		// A new STS client is built from the base credentials on every renewal.
		final AWSSecurityTokenServiceClient sts	= new AWSSecurityTokenServiceClient( creds );
		if ( System.getProperty( "solrafen.aws.sts.endpoint" ) != null )
			sts.setEndpoint( System.getProperty( "solrafen.aws.sts.endpoint" ) );
		final AssumeRoleRequest req = new AssumeRoleRequest().
				withRoleArn( mRoleArn ).
				withExternalId( mExternalId ).
				withRoleSessionName( mRoleSessionName );

		final AssumeRoleResult res = sts.assumeRole( req );
		return res;
	}

	@Override
	public String getAccessId() {
		// Fixed placeholder, never the STS keys. Real keys come only from getIamCredentials().
		return "dummy";
	}

	@Override
	public String getSecretKey() {
		return "dummy";
	}

	private boolean needsToLoadCredentials()
	{
		if ( mCredentials == null )
			return true;

		if ( mCredentials.getExpiration() != null ) {
			// Renew when less than five minutes remain before expiration
			boolean willExpire = ( mCredentials.getExpiration().getTime() - System.currentTimeMillis() < 5 * 60 * 1000 );
			if ( willExpire )
				return true;
		}

		return false;
	}

	private boolean expired()
	{
		// Requires mCredentials to be non-null; the only caller checks that first.
		if ( mCredentials.getExpiration() == null )
			return false;

		return mCredentials.getExpiration().getTime() < System.currentTimeMillis();
	}

	/**
	 * Log a failure to assume the role
	 */
	private void logFailureToAssume( Exception pEx )
	{
		// Only the message is logged at error level; the stack trace is logged only when debug is
		// enabled.
		sLog.error( "Failed to assume role: " + pEx );
		if ( sLog.isDebugEnabled() )
			sLog.debug( "Failed to assume role: " + pEx, pEx );
	}

	/**
	 * Renew credentials
	 */
	private synchronized void loadCredentials()
	{
		final AssumeRoleResult result;
		try {
			result = doAssumeRole();
		}
		catch ( AmazonServiceException pE ) {
			logFailureToAssume( pE );
			// Service errors are rethrown unchanged so callers keep the STS error details. All
			// other failures, including client-side AmazonClientException, are wrapped in an
			// unchecked IllegalStateException.
			throw pE;
		}
		catch ( Exception pE ) {
			logFailureToAssume( pE );
			throw new IllegalStateException( pE );
		}

		// The field is volatile, so readers outside this lock see the new credentials once they
		// are assigned.
		mCredentials = new SecurityCredentials( result );
		sLog.info( "Loaded security credentials: " + mCredentials );
	}

	@Override
	public SecurityCredentials getIamCredentials() {
		if ( needsToLoadCredentials() )
			loadCredentials();

		// Renewal starts early, so this only fires when STS returned credentials whose expiration
		// has already passed.
		if ( mCredentials != null &&
			 expired() )
			throw new IllegalStateException( "The credentials received from the Amazon Security Token service have expired" );

		return mCredentials;
	}

	/**
	 * The credentials obtained from sts.
	 */
	public static class SecurityCredentials implements IamRoleCredentials
	{
		private final AssumedRoleUser mAssumedRoleUser;
		private final Credentials mCredentials;

		// Non-public constructor
		SecurityCredentials( AssumeRoleResult pResult ) {
			mAssumedRoleUser = pResult.getAssumedRoleUser();
			mCredentials = pResult.getCredentials();
		}

		@Override
		public String getAccessKeyId() {
			return mCredentials.getAccessKeyId();
		}

		@Override
		public String getSecretAccessKey() {
			return mCredentials.getSecretAccessKey();
		}

		@Override
		public String getToken() {
			return mCredentials.getSessionToken();
		}

		protected Date getExpiration() {
			return mCredentials.getExpiration();
		}

		@Override
		public String toString() {
			// Prints only the assumed-role user and expiration, never the keys or session token.
			// This is the text logged after each renewal.
			final StringBuffer sb =
					new StringBuffer( "SecurityCredentials: [assumed-role: " ).
							append( mAssumedRoleUser ).
							append( ", expiration-date: " ).
							append( LocalInstance.formatIso8601DateNoMillis( getExpiration() ) ).
							append( "]" );
			return sb.toString();
		}
	}
}
