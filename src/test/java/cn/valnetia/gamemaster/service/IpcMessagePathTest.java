/*
 * Starts the app, registers a NoticeDispatcher listener and fires two delay probes through
 * GameServiceClient. It then runs the driver in 100 ms slices for up to 10 s until two notices
 * have arrived. Each notice must carry exactly one Delay and one Accel value, so the count and the
 * pattern check together confirm that the probes arrive as separate messages.
 */
package cn.valnetia.gamemaster.service;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

import cn.valnetia.gamemaster.AppDriver;
import cn.valnetia.gamemaster.event.NoticeDispatcher;
import cn.valnetia.gamemaster.security.GameServiceClient;
import cn.valnetia.gamemaster.stubserver.StubServer;

/** Service to UI: the engine's delay probe goes RemoteCallSender → IPC socket → MessageDispatcher → listeners. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class IpcMessagePathTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    @Test
    public void delayProbesReachTheUiListenersOneValueEach() throws Exception {
        AppDriver driver = AppDriver.startApp();
        final List<String> notices = new ArrayList<>();
        NoticeDispatcher.Listener listener = new NoticeDispatcher.Listener() {
            @Override
            public void onNotice(String extra) {
                notices.add(extra);
            }
        };
        NoticeDispatcher.getInstance().addItem(listener);
        try {
            GameServiceClient.detectAccessDelay2();
            GameServiceClient.detectAccessDelay2();
            long end = System.currentTimeMillis() + 10000;
            while (notices.size() < 2 && System.currentTimeMillis() < end) {
                driver.run(100);
            }
        } finally {
            // NoticeDispatcher is a singleton, so the listener is removed even when the wait
            // throws.
            NoticeDispatcher.getInstance().removeItem(listener);
        }
        // The count is a lower bound, and every collected notice must still match the pattern
        // below.
        assertTrue(notices.toString(), notices.size() >= 2);
        for (String notice : notices) {
            // the server answers on loopback, so each probe measured a delay; one value per message
            assertTrue(notice, notice.matches("Delay=[1-9]\\d*,Accel=\\d+"));
        }
    }
}
