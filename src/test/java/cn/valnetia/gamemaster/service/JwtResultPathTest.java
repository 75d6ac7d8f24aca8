package cn.valnetia.gamemaster.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.dalvolin.common.accel.AccelEngine;
import com.dalvolin.common.auth.JWTTokenResp;
import com.dalvolin.common.data.HostConfig;
import com.dalvolin.common.data.ProcessType;
import com.dalvolin.common.net.ConfigStore;
import com.dalvolin.common.net.Protocol;
import com.dalvolin.common.network2.NetworkInfoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.valnetia.gamemaster.accel.GameServiceProxy;
import cn.valnetia.gamemaster.event2.ListenerBroadcaster;
import cn.valnetia.gamemaster.event2.ProxyListener;
import cn.valnetia.gamemaster.ipc.IpcManager;
import cn.valnetia.gamemaster.ipc.ProcessStateManager;

/**
 * The VIP check: the engine asks the server for the user's accel status, and the answer reaches the
 * UI's listeners through RemoteCallSender, IPC, MessageDispatcher and GameServiceProxy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JwtResultPathTest {

    private HttpServer server;
    private final List<Object[]> results = new ArrayList<>();
    private final ProxyListener listener = new ProxyListener() {
        @Override
        public void onAuthResult(int tag, int status, JWTTokenResp resp) {
            // Only the answers to this test's requests (keys 71, 72).
            if (tag == 71 || tag == 72) {
                results.add(new Object[]{tag, status, resp});
            }
        }

        @Override
        public void onDataReceived(String pkg, byte[] data, int continuity, int packetLength, boolean isDead, int flag) {
        }

        @Override
        public void onSessionUpdate(String pkg, int scoreLevel, String scoreLevels, boolean limit, int extra) {
        }

        @Override
        public void onStart3() {
        }

        @Override
        public void onStatusChange(String pkg, int statusCode, boolean flagDeleted) {
        }
    };
    private AccelEngine engine;

    @Before
    public void setUp() throws Exception {
        // Test fixture for the accel-status endpoint: user "u1" with token "t1" is a VIP (status 4).
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/users/", exchange -> {
            boolean granted = "POST".equals(exchange.getRequestMethod())
                    && exchange.getRequestURI().getPath().equals("/v1/users/u1/accel_status")
                    && "Bearer t1".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = (granted ? "{\"userId\":\"u1\",\"userStatus\":4,\"accelExpiredTime\":\"2027-01-01 00:00:00\"}"
                    : "{\"error\":\"invalid token\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(granted ? 201 : 401, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty(HostConfig.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());

        Context context = RuntimeEnvironment.getApplication();
        GameServiceProxy.init(context);
        ListenerBroadcaster.getInstance().addItem(listener);

        NetworkInfoProvider net = NetworkInfoProvider.init(context);
        ConfigStore store = new ConfigStore("jwt-test");
        engine = new AccelEngine(context, ProcessType.Kind.SERVICE, "android", null, net, store, null, false,
                null, new HashMap<String, String>());
        engine.setCallback(new RemoteCallSender(engine, store, net, engine.getReporter(), engine.getDispatcher()));
        assertEquals(0, engine.init(Protocol.VPN, "android_app", null, 0, null, true));

        ProcessStateManager.getInstance().start();
        IpcManager.getInstance().reportLocalPort(context, ProcessStateManager.getInstance().getCurrentState());
    }

    @After
    public void tearDown() {
        ListenerBroadcaster.getInstance().removeItem(listener);
        IpcManager.getInstance().disconnect();
        engine.destroy();
        System.clearProperty(HostConfig.SERVER_PROPERTY);
        server.stop(0);
    }

    @Test
    public void grantedStatusArrivesAs201WithTheUsersStatus() throws Exception {
        engine.connectGame(71, "u1", "t1");
        IpcMessagePathTest.waitUntil(() -> !results.isEmpty());

        assertEquals(1, results.size());
        assertEquals(71, results.get(0)[0]);
        assertEquals(201, results.get(0)[1]);
        JWTTokenResp resp = (JWTTokenResp) results.get(0)[2];
        assertNotNull(resp);
        assertEquals("u1", resp.userId);
        assertEquals(4, resp.userStatus);
    }

    @Test
    public void refusedStatusArrivesWithTheServersCodeAndNoResponse() throws Exception {
        engine.connectGame(72, "u1", "wrong");
        IpcMessagePathTest.waitUntil(() -> !results.isEmpty());

        assertEquals(1, results.size());
        assertEquals(72, results.get(0)[0]);
        assertEquals(401, results.get(0)[1]);
        assertNull(results.get(0)[2]);
    }
}
