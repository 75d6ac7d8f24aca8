/*
 * Robolectric test of HttpClient against a local JDK HTTP server that echoes the request method
 * and path. Paths starting with /missing get a 404, so both a success and an error body can be
 * checked.
 */
package com.dalvolin.common.network2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpClientTest {

    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Port 0 makes the JDK pick a free port, which setUp reads back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                int code = path.startsWith("/missing") ? 404 : 200;
                // Echoing the method shows whether the client sent GET or POST.
                byte[] body = (exchange.getRequestMethod() + " " + path).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(code, body.length);
                OutputStream os = exchange.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void readsStatusAndBodyOfSuccessAndError() throws IOException {
        HttpClient client = new HttpClient(3000, 3000);
        HttpClient.HttpResponse ok = client.get(base + "/ok");
        // A success fills both code and statusCode with the HTTP status.
        assertEquals(200, ok.code);
        assertEquals(200, ok.statusCode);
        assertEquals("GET /ok", new String(ok.body, StandardCharsets.UTF_8));

        // A request with a body goes out as POST; the 404 comes back as a response rather than an
        // exception.
        HttpClient.HttpResponse missing = client.request(new URL(base + "/missing"), "{}".getBytes());
        assertEquals(404, missing.code);
        // The error body can be read through data.
        assertEquals("POST /missing", new String(missing.data, StandardCharsets.UTF_8));
    }
}
