package cn.valnetia.gamemaster.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.valnetia.gamemaster.event.NoticeDispatcher;
import cn.valnetia.gamemaster.ipc.IpcManager;
import cn.valnetia.gamemaster.ipc.ProcessStateManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IpcMessagePathTest {

    static void waitUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void serviceMessagesReachTheUiListenersOneEach() throws Exception {
        ProcessStateManager.getInstance().start();
        int port = ProcessStateManager.getInstance().getCurrentState();
        assertTrue(port > 0);

        final List<String> notices = new ArrayList<>();
        NoticeDispatcher.Listener listener = new NoticeDispatcher.Listener() {
            @Override
            public void onNotice(String extra) {
                if (extra != null && extra.endsWith(",Probe=ipc")) {
                    notices.add(extra);
                }
            }
        };
        NoticeDispatcher.getInstance().addItem(listener);
        try {
            // Sent before the UI end connects: kept until it does.
            RemoteCallSender sender = new RemoteCallSender(null, null, null, null, null);
            sender.sendDelayTime("Delay=30,Accel=20,Probe=ipc");
            IpcManager.getInstance().reportLocalPort(RuntimeEnvironment.getApplication(), port);
            sender.sendDelayTime("Delay=25,Accel=30,Probe=ipc");

            waitUntil(() -> notices.size() >= 2);
            assertEquals(Arrays.asList("Delay=30,Accel=20,Probe=ipc", "Delay=25,Accel=30,Probe=ipc"), notices);
        } finally {
            NoticeDispatcher.getInstance().removeItem(listener);
            IpcManager.getInstance().disconnect();
        }
    }
}
