/*
 * Builds GsSession objects from a storage access URI. createGsSession parses the URI into a
 * GsAccess and branches on its credentials type. For a service account, the PEM key text is turned
 * into an RSA private key by privateKeyFromPkcs8. For OAuth, the stored client id, secret and
 * tokens are wrapped in jets3t OAuth2Credentials. The session from either branch is then
 * configured from the same parsed access.
 */
package solrafen.clouds.google.gs;

import solrafen.clouds.google.oauth2.GsTransferOAuth2;
import solrafen.frameworks.remote.CloudStorageAccessParser;

import com.google.api.client.util.PemReader;
import com.google.api.client.util.SecurityUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

import org.jets3t.service.security.OAuth2Credentials;
import org.jets3t.service.security.OAuth2Tokens;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GsSessionFactory {
	static final Logger sLog = LoggerFactory.getLogger(GsSessionFactory.class);
	/**
	 * Returns a private key from standard PKCS8 string representation
	 * 
	 * @param    privateKeyPem private key string in standard PKCS8 format
	 * @return   private key
	 * @throws   IOException if the string can't be decoded for any reason
	 */
	public static PrivateKey privateKeyFromPkcs8(String privateKeyPem) throws IOException {
		Reader reader = new StringReader(privateKeyPem);
		// extract the encoded private key from the reader
		PemReader.Section section = PemReader.readFirstSectionAndClose(reader, "PRIVATE KEY");
		if (section == null) {
			throw new IOException("Invalid PKCS8 data.");
		}
		byte[] bytes = section.getBase64DecodedBytes();


		// generate the private key
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(bytes);
		// Both checked crypto exceptions are stored here and rethrown as one IOException, so
		// callers only handle IOException.
		Exception unexpectedException = null;
		try {
			// The factory is for RSA, so PKCS8 bytes holding a key of another algorithm fail with
			// InvalidKeySpecException and come out as IOException.
			KeyFactory keyFactory = SecurityUtils.getRsaKeyFactory();
			PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
			if (sLog.isDebugEnabled()) {
				String msg = (privateKey == null ? "null" : privateKey.getAlgorithm()+"/"+privateKey.getFormat());
				sLog.debug("Created private key [" + msg + "]");
			}
			return privateKey;
		} catch (NoSuchAlgorithmException exception) {
			unexpectedException = exception;
		} catch (InvalidKeySpecException exception) {
			unexpectedException = exception;
		}
		throw new IOException("Unexpected exception reading PKCS data", unexpectedException);
	}

	public static GsSession createGsSession(URI pUri) throws IOException {
		CloudStorageAccessParser<GsAccess> parser = new CloudStorageAccessParser<GsAccess>(GsAccess.class);
		GsAccess spec = parser.parse(pUri);
		if (sLog.isDebugEnabled())
			sLog.debug("Parsed storage access [" + spec + "]");
		GsAccess.GoogleCredentials creds = spec.getCredentials();
		GsSession result = null;
		if (creds instanceof GsAccess.ServiceAccountCredentials) {
			// A service account with no private key still yields a session, built with a null
			// email and key instead of failing.
			if (((GsAccess.ServiceAccountCredentials)creds).getPrivateKey() == null) {
				result = new GsSession((String)null, (String)null);
			}
			else {
				result = new GsSession(((GsAccess.ServiceAccountCredentials)creds).getClientEmail(),
						privateKeyFromPkcs8(((GsAccess.ServiceAccountCredentials)creds).getPrivateKey()));
			}
		}
		else if (creds instanceof GsAccess.OAuthCredentials) {
			GsAccess.OAuthCredentials c = (GsAccess.OAuthCredentials)creds;
			OAuth2Credentials cred = new OAuth2Credentials(GsTransferOAuth2.oauthUtils(c.getClientId(),
					c.getClientSecret()),
					"GSAuthProvider",
					c.getRefreshToken());
			// The refresh token goes both to the credentials and to the token pair. The expiration
			// value is passed to Date(long), which reads it as milliseconds since the epoch.
			cred.setOAuth2Tokens(new OAuth2Tokens(c.getAccessToken(),
					c.getRefreshToken(),
					new Date(c.getTokenExpiration())));
			result = new GsSession(cred);
		}
		// Runs after either branch, so both credential kinds get the same settings from the parsed
		// access.
		result.configureFromAccess(spec);
		return result;
	}
}
