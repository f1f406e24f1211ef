package solrafen.transfer.proxy.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solrafen.clouds.ibm.icos.IcosTestSupport.accessUri;
import static solrafen.clouds.ibm.icos.IcosTestSupport.cookieUri;
import static solrafen.clouds.ibm.icos.IcosTestSupport.hmacUri;
import static solrafen.transfer.proxy.session.ProxyRuns.browse;
import static solrafen.transfer.proxy.session.ProxyRuns.data;
import static solrafen.transfer.proxy.session.ProxyRuns.file;
import static solrafen.transfer.proxy.session.ProxyRuns.names;
import static solrafen.transfer.proxy.session.ProxyRuns.output;
import static solrafen.transfer.proxy.session.ProxyRuns.sServices;
import static solrafen.transfer.proxy.session.ProxyRuns.upload;

import solrafen.clouds.ibm.icos.IcosTestSupport;
import solrafen.frameworks.io.RemoteFile;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;
import solrafen.transfer.proxy.tx.InvalidRequestException;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** IBM COS jobs as TransferProxy runs them: icos:// sessions and ibm-icos storage-access URIs. */
class IcosProxyJobsTest {
    @TempDir
    static Path sDir;

    @BeforeAll
    static void start() throws Exception {
        IcosTestSupport.start("127.0.0.4");
        // hmacUri carries the keys and the HMAC store's port in its query.
        IcosTestSupport.createBucket(hmacUri("/"), "hmac");
        // An empty cookie with no port option makes the session use the bearer store named in the
        // written properties, so bucket tok is created there.
        IcosTestSupport.createBucket(cookieUri("", "/"), "tok");
    }

    @Test
    void hmacKeysSinglePut() throws Exception {
        File f = file(sDir, data(70_000));
        upload(f, hmacUri("/hmac/put/single"), "--policy", "SINGLE_PUT");
        // The hex MD5 of the local file must equal the remote md5sum, showing that the single put
        // stored the bytes unchanged.
        String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())));
        assertEquals(md5, browse(hmacUri("/hmac/put/single"), b -> b.remoteMd5sum(hmacUri("/hmac/put/single"))));
    }

    /** Keys given as settings, on an icos:// URI with no user info (a session that starts as an IAM-cookie one). */
    @Test
    void hmacKeysFromTheSettings() throws Exception {
        upload(file(sDir, data(5)), hmacUri("/hmac/cfg/f"), "--policy", "SINGLE_PUT");
        // Removing "id:secret@" leaves a URI with no user info. The keys then come from the
        // credentials settings, appended with & after the port option already in the query, with
        // the JSON URL-encoded as one query value.
        URI dir = URI.create(hmacUri("/hmac/cfg/").toString().replace(IcosTestSupport.ID + ":" + IcosTestSupport.SECRET + "@", "")
                + "&solrafen.ibm-icos.credentials.type=access-key&solrafen.ibm-icos.credentials.access-key=" + URLEncoder.encode(
                "{\"access_key_id\":\"" + IcosTestSupport.ID + "\",\"secret_access_key\":\"" + IcosTestSupport.SECRET + "\"}", StandardCharsets.UTF_8));
        // A recursive listing returns the directory itself before its entry.
        assertArrayEquals(new String[] { "/hmac/cfg/", "/hmac/cfg/f" }, names(browse(dir, b -> b.remoteLs(dir, true))));
    }

    /** The secret of an icos:// URI with no id is an IAM cookie, exchanged for the bearer token. */
    @Test
    void iamCookieMultipart() throws Exception {
        // 6 << 20 is 6 MiB, so 5 MiB chunks give two parts, the second of 1 MiB.
        File f = file(sDir, data(6 << 20));
        upload(f, cookieUri(IcosTestSupport.COOKIE, "/tok/mp/multi"), "--policy", "MULTIPART", "--chunk-size", "5242880");
        assertEquals(f.length(), (long) browse(cookieUri(IcosTestSupport.COOKIE, "/tok/"), b -> b.remoteStat(cookieUri("", "/tok/mp/multi")).getSize()));
        TrapException e = assertThrows(TrapException.class, () -> upload(f, cookieUri("bad-cookie", "/tok/mp/bad"), "--policy", "SINGLE_PUT"));
        assertEquals(TrapError.INVALID_LOGIN_PASSWORD, e.getError());
        assertTrue(e.getCause().getMessage().contains("Provided IAM cookie is not valid."), e.getCause().getMessage());
    }

    @Test
    void accessUriWithEachCredentialForm() throws Exception {
        // Placeholder keys are enough, because bucket tok is on the store started without
        // authorization.
        upload(file(sDir, data(10)), accessUri("/tok/acc/f", "{\"type\":\"access_key\",\"access_key_id\":\"i\",\"secret_access_key\":\"s\"}"));
        for (String creds : new String[] { "{\"type\":\"access_token\",\"access_token\":\"raw-token\"}",
                "{\"type\":\"api_key\",\"api_key\":{\"apikey\":\"" + IcosTestSupport.API_KEY + "\"}}",
                "{\"type\":\"token\",\"token\":{\"iam_cookie\":\"" + IcosTestSupport.COOKIE + "\"}}" }) {
            URI dir = accessUri("/tok/acc/", creds);
            assertArrayEquals(new String[] { "/tok/acc/", "/tok/acc/f" }, names(browse(dir, b -> b.remoteLs(dir, true))), creds);
        }
    }

    @Test
    void accessUriValidationErrors() {
        // Each key is spliced in as the credentials value. The first closes its object and adds an
        // empty endpoint after the one accessUri writes, and since the expected message concerns
        // an empty endpoint, the later duplicate is the one that counts.
        Map<String, String> cases = Map.of(
                "{\"type\":\"access_token\",\"access_token\":\"t\"},\"endpoint\":\"\"", "Null or empty endpoint not allowed",
                "null", "No credential provided for [ibm-icos].",
                "{\"type\":\"api_key\",\"api_key\":{\"apikey\":\"\"}}", "Null or empty api key not allowed.",
                "{\"type\":\"token\",\"token\":{}}", "One of 'access token' or 'iam cookie' must not be null or empty");
        cases.forEach((creds, message) -> {
            // Opening the session alone runs validation, and each failure surfaces as
            // SESSION_INIT_FAILURE with the validator's message.
            InvalidRequestException e = assertThrows(InvalidRequestException.class,
                    () -> TransferProxy.openSession(sServices, accessUri("/tok/", creds)));
            assertEquals(TrapError.SESSION_INIT_FAILURE, e.getError());
            assertEquals(message, e.getMessage());
        });
    }

    @Test
    void browseCommands() throws Exception {
        upload(file(sDir, data(5)), hmacUri("/hmac/b/f"), "--policy", "SINGLE_PUT");
        URI dir = hmacUri("/hmac/b/d/");
        // All commands run in one browse session, and the lambda's return value becomes the
        // result.
        String[] left = browse(dir, b -> {
            b.remoteMkdir(dir, true, null);
            b.remoteCp(hmacUri("/hmac/b/f"), hmacUri("/hmac/b/d/c"));
            b.remoteMv(hmacUri("/hmac/b/d/c"), hmacUri("/hmac/b/d/m"));
            assertEquals(5, b.remoteStat(hmacUri("/hmac/b/d/m")).getSize());
            assertArrayEquals(new String[] { "/hmac/b/d/", "/hmac/b/d/m" }, names(b.remoteLs(dir, true)));
            // Removing both files leaves only /hmac/b/ itself and the directory d/ made by
            // remoteMkdir.
            b.remoteRm(new RemoteFile[] { b.remoteStat(hmacUri("/hmac/b/d/m")), b.remoteStat(hmacUri("/hmac/b/f")) });
            return names(b.remoteLs(hmacUri("/hmac/b/"), true));
        });
        assertArrayEquals(new String[] { "/hmac/b/", "/hmac/b/d/" }, left);
    }

    @Test
    void txLogHasARowForEachRequest() throws Exception {
        // Captures the log around a stat of a missing key, which must throw.
        String log = output(true, () -> browse(hmacUri("/hmac/"), b -> assertThrows(Exception.class, () -> b.remoteStat(hmacUri("/hmac/none")))));
        // The header row names the request-id columns. The data row is tab-separated and holds
        // method, status, host and path.
        assertTrue(log.contains("x-amz-request-id\t x-clv-request-id\t server-date"), log);
        assertTrue(log.contains("\tHEAD\t404\t127.0.0.1\t/hmac/none\t"), log);
    }
}
