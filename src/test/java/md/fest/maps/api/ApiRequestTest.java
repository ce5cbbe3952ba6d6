/*
 * Runs a JDK HttpServer on a free loopback port and points the "apiUrl" setting at it, so
 * ApiRequest builds its URLs on that base and sends real requests. The handler records each
 * request's method and raw query. It answers 200 with a small JSON body for paths ending in
 * SearchAddress and 404 with "missing" for any other path. send sets a listener that records the
 * result and returns what execute gives, so each test compares both.
 */
package md.fest.maps.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import md.fest.maps.util.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Requests to a server on this machine, its address taken from the "apiUrl" setting. */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
    private HttpServer server;
    private String base;
    private String heardMethod;
    private String heardQuery;
    /**
     * Starts as "none" so that a listener called with null can be told apart from one never
     * called.
     */
    private String heardResult = "none";

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            heardMethod = exchange.getRequestMethod();
            heardQuery = exchange.getRequestURI().getRawQuery();
            boolean known = exchange.getRequestURI().getPath().endsWith("/SearchAddress");
            byte[] body = (known ? "{\"status\":\"ok\"}" : "missing").getBytes(StandardCharsets.UTF_8);
            // The response length is the body's byte count, which is then written in full.
            exchange.sendResponseHeaders(known ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The base is built after start from the bound address, since the port is only known then.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/apps/map/v1/";
        PreferenceUtils.putString("apiUrl", base);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String send(String url, Bundle params) {
        ApiRequest request = new ApiRequest();
        request.setUrl(url);
        request.addFormData(params);
        request.listener = result -> heardResult = result;
        return request.execute();
    }

    @Test
    public void requestCarriesTheAppParametersAndGetsTheAnswer() {
        Bundle params = new Bundle();
        params.putString("search", "bd. Dacia 2/1");
        String url = ApiRequest.buildUrl("SearchAddress", params);
        // The app parameters come before the caller's, and values are form-encoded: the space
        // becomes "+" and "/" becomes "%2F".
        assertEquals(base + "SearchAddress?_app=android&_appRev=1&_appVer=1.0&lang=en&search=bd.+Dacia+2%2F1", url);
        // An action that has a query of its own gets the app parameters after an "&".
        assertTrue(ApiRequest.buildUrl("Find?id=3", new Bundle()).startsWith(base + "Find?id=3&_app=android&"));

        assertEquals("{\"status\":\"ok\"}", send(url, params));
        assertEquals("{\"status\":\"ok\"}", heardResult);
        assertEquals("GET", heardMethod);
        // The server sees exactly the encoded query that buildUrl produced, so nothing is
        // re-encoded on the way.
        assertEquals(url.substring(url.indexOf('?') + 1), heardQuery);
    }

    @Test
    public void answerOutsideTwoHundredsGivesNull() {
        // Null form data and the server's 404 give null both from execute and to the listener.
        assertNull(send(ApiRequest.buildUrl("Unknown", new Bundle()), null));
        assertNull(heardResult);
    }
}
