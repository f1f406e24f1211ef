package solrafen.clouds.ibm.icos.oauth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import solrafen.clouds.ibm.icos.IcosService;
import solrafen.clouds.ibm.icos.jets3t.AsIcosService;
import solrafen.stubs.IamStandIn;

import java.util.Arrays;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Token rules of DefaultTokenProvider and Iam, against the IAM stand-in (Iam reaches port 80 only). */
class DefaultTokenProviderTest {
    private static IamStandIn sIam;

    @BeforeAll
    static void start() throws Exception {
        sIam = new IamStandIn("127.0.0.3", 80);
        sIam.addApiKey("key-1");
        sIam.addIamCookie("cookie-1");
    }

    @AfterAll
    static void stop() {
        sIam.close();
    }

    private static DefaultTokenProvider provider(DefaultTokenProvider pProvider) {
        pProvider.setIamEndpoint("http://127.0.0.3/identity/token");
        return pProvider;
    }

    private static DefaultTokenProvider withCookie(long pExpiration, String pRefreshToken) {
        return provider(new DefaultTokenProvider(Token.builder().withIamCookie("cookie-1").withAccessToken("old")
                .withRefreshToken(pRefreshToken).withExpiration(pExpiration).build(), null, null));
    }

    @Test
    void aTokenIsRefreshedOnlyWithinFiveMinutesOfItsExpiry() throws Exception {
        // 310 s lies outside the five-minute window, so the second call reuses the cached token
        // and both calls return the same value.
        sIam.setExpiresIn(310);
        DefaultTokenProvider keep = provider(new DefaultTokenProvider(ApiKey.builder().withApikey("key-1").build()));
        assertEquals(keep.getAccessToken(), keep.getAccessToken());
        // the IAM cookie is spent at the first exchange: a new token after it comes from its refresh token
        sIam.setExpiresIn(290);
        // With 290 s the token fetched by the first call is already inside the window, so the
        // second call refreshes and yields a different token.
        DefaultTokenProvider refresh = withCookie(0, null);
        assertNotEquals(refresh.getAccessToken(), refresh.getAccessToken());
    }

    @Test
    void anExpiredTokenIsFetchedAgainNotRefreshed() throws Exception {
        sIam.setExpiresIn(3600);
        // The expiry is one second in the past, so the provider must obtain a new token instead of
        // refreshing with the unknown refresh token; the result must differ from "old".
        assertNotEquals("old", withCookie(System.currentTimeMillis() / 1000 - 1, "unknown-refresh-token").getAccessToken());
    }

    @Test
    void anIamErrorReplyGivesItsMessage() {
        IbmOAuthException e = assertThrows(IbmOAuthException.class,
                () -> provider(new DefaultTokenProvider(ApiKey.builder().withApikey("wrong").build())).getAccessToken());
        assertEquals("Error retrieving token: " + IbmOAuthException.class.getName() + ": Provided API key could not be found.", e.getMessage());
    }

    @Test
    void theTokenIsSentAsOneBearerHeaderOnEachAuthorization() throws Exception {
        DefaultTokenProvider tokens = provider(new DefaultTokenProvider(ApiKey.builder().withApikey("key-1").build()));
        // Only the token provider and a service config built from empty properties are needed
        // here; the other arguments are null.
        AsIcosService service = new AsIcosService(tokens, null, IcosService.createServiceConfig(new Properties()), null);
        HttpGet get = new HttpGet("http://127.0.0.1/b/k");
        // jets3t authorizes the same request again on each retry
        service.authorizeHttpRequest(get, null, null);
        service.authorizeHttpRequest(get, null, null);
        // Two authorizations of the same request must leave exactly one Authorization header,
        // holding the provider's current token.
        assertArrayEquals(new String[] { "Bearer " + tokens.getAccessToken() },
                Arrays.stream(get.getHeaders("Authorization")).map(Header::getValue).toArray());
        service.shutdown();
    }
}
