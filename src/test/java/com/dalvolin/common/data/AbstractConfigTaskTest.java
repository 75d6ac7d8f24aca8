/*
 * Robolectric tests of AbstractConfigTask's retry and cache rules against a local JDK HTTP server.
 * The server answers each request with the next status queued in codes, or 200 once the queue is
 * empty, and always sends the same JSON body. It counts hits and records the last path. Each Task
 * stores its cache in the test's temporary folder, so a later Task in the same test finds what an
 * earlier one saved. load runs a Task and blocks on its latch until onResponse has fired.
 */
package com.dalvolin.common.data;

import android.support.annotation.NonNull;

import com.dalvolin.common.io.StorageEntries;
import com.dalvolin.common.io.StorageEntry;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AbstractConfigTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer httpServer;
    /**
     * Statuses served in order, one per request; it is concurrent because the handler polls it on
     * the server's thread.
     */
    private final java.util.concurrent.ConcurrentLinkedQueue<Integer> codes = new java.util.concurrent.ConcurrentLinkedQueue<>();
    /**
     * The number of requests the server got, which shows how many times a task retried.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Volatile because the server's thread writes it and the test thread reads it.
     */
    private volatile String lastPath;

    /**
     * Points at the local server's port, so it must be built after setUp has started the server.
     */
    private class Context extends AbstractConfigTask.ConfigContext {
        Context() {
            super("android", "guid", new ServerUrl("http", "127.0.0.1", httpServer.getAddress().getPort()), null);
        }

        @NonNull
        @Override
        public StorageEntry createStorage(String name) {
            // Every cache file lives in the rule's temporary folder, new for each test, so no
            // cache passes from one test to the next.
            return StorageEntries.fromFile(new File(folder.getRoot(), name));
        }
    }

    private class Task extends AbstractConfigTask {
        Task() {
            super(new Context());
        }

        @NonNull
        @Override
        protected String getUrlPath() {
            return "configs/test";
        }

        @Override
        protected String getConfigName() {
            return "test-cache";
        }

        @Override
        protected boolean isSupportCache() {
            // The cache is on, which the fallback and cache-hit checks need.
            return true;
        }

        @Override
        protected long getRetryDelay(int retry) {
            // Zero delay makes retries immediate, so the tests do not wait between attempts.
            return 0;
        }

        /**
         * Opened by onResponse; load blocks on it because the task answers asynchronously.
         */
        final CountDownLatch done = new CountDownLatch(1);
        ConfigResponse result;

        @Override
        protected void onResponse(ConfigResponse response) {
            // The superclass handling runs before the result is recorded.
            super.onResponse(response);
            result = response;
            done.countDown();
        }
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 makes the JDK pick a free port, which Context reads back from the server's
        // address.
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                hits.incrementAndGet();
                lastPath = exchange.getRequestURI().getPath();
                // An empty queue gives null, which is served as 200.
                Integer code = codes.poll();
                byte[] body = "{\"a\":1}".getBytes(StandardCharsets.UTF_8);
                // The body is sent whatever the status, so error answers carry the JSON too.
                exchange.sendResponseHeaders(code == null ? 200 : code, body.length);
                OutputStream os = exchange.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        httpServer.start();
    }

    @After
    public void tearDown() {
        httpServer.stop(0);
    }

    /**
     * Runs the task and waits up to 20 s; the result is null when onResponse was given null, as
     * after a 404 with no cache.
     */
    private static ConfigResponse load(Task task, boolean force) {
        task.execute(null, force);
        try {
            assertTrue(task.done.await(20, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return task.result;
    }

    @Test
    public void retriesServerErrorsThenCachesTheAnswer() {
        // Two server errors and then a 200: three hits mean two retries before success.
        codes.add(500);
        codes.add(503);
        Task task = new Task();
        ConfigResponse first = load(task, true);
        assertEquals(3, hits.get());
        // The task's path configs/test is sent under the /api/v1/android prefix.
        assertEquals("/api/v1/android/configs/test", lastPath);
        assertTrue(first.success);
        // An answer from the network has success set and the network status code.
        assertEquals(ConfigResponse.CODE_NETWORK, first.getStatusCode());

        // A fresh cache answers without asking the server unless forced.
        ConfigResponse cached = load(new Task(), false);
        assertEquals(3, hits.get());
        // A cached answer comes back with success false and the cache status, and holds the bytes
        // the server sent before.
        assertFalse(cached.success);
        assertEquals(ConfigResponse.CODE_CACHE, cached.getStatusCode());
        assertEquals("{\"a\":1}", new String(cached.getData(), StandardCharsets.UTF_8));
    }

    @Test
    public void clientErrorIsNotRetriedAndFallsBackToCache() {
        // A 404 with no cache yet: the single hit shows there was no retry, and the null result
        // shows nothing was there to fall back on.
        codes.add(404);
        assertNull(load(new Task(), true));
        assertEquals(1, hits.get());

        // A successful load fills the cache; this is the second hit.
        load(new Task(), true);
        codes.add(404);
        // The third hit gets a 404, and the task falls back to the cache just filled.
        ConfigResponse fallback = load(new Task(), true);
        assertEquals(3, hits.get());
        assertFalse(fallback.success);
        assertEquals(ConfigResponse.CODE_CACHE, fallback.getStatusCode());
    }
}
