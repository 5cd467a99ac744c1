/*
 * Each test starts a fresh StubServer and talks to it through its own HttpClient. That client's
 * CookieManager carries the session cookie, as the app's process-wide one does.
 */
package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The server's session rules the app's login rests on. */
public class StubServerTest {
    private StubServer server;
    /**
     * JUnit makes a new instance for each test, so every test begins with no cookies.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @Before
    public void start() throws Exception {
        server = new StubServer();
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    private String get(String request) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(server.baseUrl() + "appsrvr/v1/?get=" + request)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * "0" and "-5" match; an error answer or an empty body does not.
     */
    private static boolean isInteger(String s) {
        return s.matches("-?\\d+");
    }

    @Test
    public void loginSetsASessionCookieThatLaterRequestsCarry() throws Exception {
        // Before any login, the balance answer is not a number.
        assertFalse(isInteger(get("balance&lang=xml")));
        get("auth&lang=xml&login=demo&password=demo123");
        assertEquals("0", get("balance&lang=xml"));
    }

    @Test
    public void aFailedLoginEndsTheSession() throws Exception {
        get("auth&lang=xml&login=demo&password=demo123");
        get("auth&lang=xml&login=demo&password=wrong");
        // The wrong password after a good login also drops the earlier session.
        assertFalse(isInteger(get("balance&lang=xml")));
    }
}
