package cn.valnetia.gamemaster.token;

import com.dalvolin.common.network2.HttpClient.HttpMethod;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActivityCallbackTest {

    private static class Recorder extends HttpCallback {
        String calls = "";

        @Override
        protected void onSuccess(HttpResponse response) {
            calls += "success:" + response.code + ";";
        }

        @Override
        protected void onFailure() {
            calls += "failure;";
        }

        @Override
        public void onUnauthorized(HttpResponse response) {
            calls += "unauthorized:" + response.statusCode + ";";
        }
    }

    @Test
    public void everyAnswerButUnauthorizedGoesToOnSuccess() {
        Recorder recorder = new Recorder();
        recorder.deliver(new HttpResponse(null, new byte[0], 200));
        recorder.deliver(new HttpResponse(null, null, 409));
        recorder.deliver(new HttpResponse(null, null, 500));
        recorder.deliver(new HttpResponse(null, null, 401));
        recorder.deliver(null);
        assertEquals("success:200;success:409;success:500;unauthorized:401;failure;", recorder.calls);
    }

    @Test
    public void executeReturnsErrorStatusesAndNullWithoutAnswer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String token = exchange.getRequestHeaders().getFirst("accessToken");
                byte[] body = String.valueOf(token).getBytes();
                exchange.sendResponseHeaders("t".equals(token) ? 202 : 401, body.length);
                OutputStream os = exchange.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/api/v2/android/x");
            HttpResponse ok = HttpClient.execute(HttpMethod.POST,
                    Collections.singletonList(new HttpHeader("accessToken", "t")), url, "{}".getBytes(), 3000, 3000);
            assertEquals(202, ok.code);
            assertEquals("t", new String(ok.body));
            HttpResponse denied = HttpClient.execute(HttpMethod.GET, null, url, null, 3000, 3000);
            assertEquals(401, denied.statusCode);
        } finally {
            server.stop(0);
        }
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        assertNull(HttpClient.execute(HttpMethod.GET, null, new URL("http://127.0.0.1:" + port + "/"), null, 1000, 1000));
    }
}
