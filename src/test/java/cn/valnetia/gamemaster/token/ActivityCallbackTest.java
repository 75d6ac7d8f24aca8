/*
 * Checks how HttpClient.get routes one response to its callback. A local HttpServer answers every
 * request with 401, and the same URL is called twice: once with an accessToken header, and once
 * with the headers RequestUtil.buildHeaders(false) gives. A port with no listener then yields the
 * failure path. Recorder keeps the single outcome of a call in a one-slot queue, and call() waits
 * for it.
 */
package cn.valnetia.gamemaster.token;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActivityCallbackTest {

    private static class Recorder extends HttpCallback {
        /**
         * Capacity one: a second outcome for the same request would make add throw
         * IllegalStateException instead of being queued silently.
         */
        final BlockingQueue<String> calls = new ArrayBlockingQueue<>(1);

        @Override
        protected void onSuccess(HttpResponse response) {
            calls.add("success:" + response.code);
        }

        @Override
        protected void onFailure() {
            calls.add("failure");
        }

        @Override
        public void onUnauthorized(HttpResponse response) {
            calls.add("unauthorized:" + response.code);
        }
    }

    /**
     * Starts the GET and blocks up to ten seconds for the recorded outcome; if no callback fires,
     * poll returns null and the calling assertion fails instead of hanging.
     */
    private static String call(List<HttpHeader> headers, URL url) throws InterruptedException {
        Recorder recorder = new Recorder();
        HttpClient.get(headers, recorder, url, false);
        return recorder.calls.poll(10, TimeUnit.SECONDS);
    }

    /** A 401 asks a session request to log in again, while a login request (no session) reads it in onSuccess. */
    @Test
    public void unauthorizedGoesToOnUnauthorizedOnlyForSessionRequests() throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress() when the URL
        // is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A response length of -1 sends the 401 with no body.
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
            }
        });
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/api/v2/android/x");
            assertEquals("unauthorized:401",
                    call(Collections.singletonList(new HttpHeader("accessToken", "t")), url));
            // The same 401 arrives through onSuccess here, so the expected text is "success:401"
            // and not "unauthorized:401".
            assertEquals("success:401", call(HttpClient.RequestUtil.buildHeaders(false), url));
        } finally {
            server.stop(0);
        }
        // Binds a free port and releases it at once, so the request below finds nothing listening
        // and goes to onFailure.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        assertEquals("failure", call(null, new URL("http://127.0.0.1:" + port + "/")));
    }
}
