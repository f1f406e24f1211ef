// Starts the sign-in stand-ins for a run by hand, on fixed loopback addresses: the Google OAuth2 token endpoint
// (GoogleTokenStandIn, also the metadata server's token URL) and the IBM IAM token service (IamStandIn). Stop it
// with Ctrl-C. Arguments: service-account JSON key files, or email=file.p12 (P12 password notasecret), to accept.
package solrafen.stubs;

import com.google.api.client.util.PemReader;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * Each argument with an equals sign after its first character is read as a PKCS12 keystore, and
 * the certificate under its first alias supplies the key registered for the email before the sign.
 * Any other argument is read as a service-account JSON file: its PKCS#8 private key is converted
 * to a public key built from the key's modulus and public exponent.
 */
public final class TokenStandIns
{
    public static final String CLIENT_ID = "standin-client", CLIENT_SECRET = "standin-secret",
            REFRESH_TOKEN = "standin-refresh-token", API_KEY = "standin-apikey", IAM_COOKIE = "standin-iam-cookie";

    public static void main(String[] pArgs) throws Exception
    {
        final GoogleTokenStandIn google = new GoogleTokenStandIn("127.0.0.1", 9171);
        google.addRefreshToken(CLIENT_ID, CLIENT_SECRET, REFRESH_TOKEN);
        for (String arg : pArgs)
        {
            final int eq = arg.indexOf('=');
            if (eq > 0)
            {
                final KeyStore p12 = KeyStore.getInstance("PKCS12");
                try (FileInputStream in = new FileInputStream(arg.substring(eq + 1)))
                {
                    p12.load(in, "notasecret".toCharArray());
                }
                google.addServiceAccount(arg.substring(0, eq),
                        p12.getCertificate(p12.aliases().nextElement()).getPublicKey());
                continue;
            }
            final JsonObject json = JsonParser.parseString(Files.readString(Path.of(arg))).getAsJsonObject();
            final RSAPrivateCrtKey key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                    PemReader.readFirstSectionAndClose(new StringReader(json.get("private_key").getAsString()), "PRIVATE KEY")
                            .getBase64DecodedBytes()));
            google.addServiceAccount(json.get("client_email").getAsString(), KeyFactory.getInstance("RSA")
                    .generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())));
        }
        final IamStandIn iam = new IamStandIn("127.0.0.2", 80);
        iam.addApiKey(API_KEY);
        iam.addIamCookie(IAM_COOKIE);
        System.out.println("Google OAuth2 token endpoint (client " + CLIENT_ID + " / " + CLIENT_SECRET + ", refresh token "
                + REFRESH_TOKEN + ", " + pArgs.length + " service account(s)): " + google.getTokenUrl()
                + "  (-Dsolrafen.google.oauth2.token-url=" + google.getTokenUrl()
                + " -Dsolrafen.google.oauth2.metadata-token-url=" + google.getTokenUrl()
                + " -Dsolrafen.google.oauth2.client-id=" + CLIENT_ID + " -Dsolrafen.google.oauth2.client-secret=" + CLIENT_SECRET + ")");
        System.out.println("IBM IAM token service (api key " + API_KEY + ", IAM cookie " + IAM_COOKIE + "): "
                + iam.getEndpoint() + "  (solrafen.ibm-icos.iam.endpoint=http://127.0.0.2/identity/token)");
    }
}
