package solrafen.clouds.aws.s3;

import solrafen.frameworks.remote.CloudStorageAccessParser;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds an S3Session from a parsed storage access URI and applies the access settings to it.
 */
public class S3SessionFactory {
	static final Logger sLog=LoggerFactory.getLogger(S3SessionFactory.class);

	/**
	 * create session from the storage access uri
	 * @param pUri of the access
	 * @return a session configured from the access
	 * @throws Exception if cannot parse the info or the password is empty
	 */
	public static S3Session createS3Session(URI pUri) throws Exception{
		CloudStorageAccessParser<StorageAccess> parser=new CloudStorageAccessParser<>(StorageAccess.class);
		StorageAccess spec=parser.parse(pUri);
		if(sLog.isDebugEnabled())	sLog.debug("Parsed storage access ["+spec+"]");
		StorageAccess.S3Credentials creds=spec.getCredentials();
		S3Session result=null;
		// A key id without a secret is rejected. Without a key id the session is built with no
		// explicit keys, and any secret given is not used.
		if(creds.hasAccessKeyId()){
			if(!creds.hasSecretAccessKey())throw new IllegalArgumentException("Invalid login/password (empty password)");
			result=new S3Session(creds.getAccessKeyId(),creds.getSecretAccessKey());
		} else {
			result=new S3Session();
		}
		// This runs for both kinds of session, so endpoint and options from the URI always apply.
		result.configureFromAccess(spec);
		return result;
	}
}
