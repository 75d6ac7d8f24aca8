package cn.valnetia.gamemaster.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.annotation.NonNull;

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
import cn.valnetia.gamemaster.AppInitializer;
import cn.valnetia.gamemaster.accel.VpnPermissionHelper;
import cn.valnetia.gamemaster.data.LocationType;
import cn.valnetia.gamemaster.event.StateDispatcher;
import cn.valnetia.gamemaster.security.GameServiceClient;
import cn.valnetia.gamemaster.stubserver.StubServer;
import cn.valnetia.gamemaster.ui.accel.progress.RegionProvider;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class GameVpnServiceAccelTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    @Test
    public void boundServiceBuildsTheTunnelAndReportsItsStateBack() throws Exception {
        AppDriver driver = AppDriver.startApp();
        // bound from the UI: the IPC port and the engine's init result, then the rest of the start-up
        assertTrue(GameServiceClient.getLocalPort2() > 0);
        assertEquals(0, GameServiceClient.getAccelState("test"));
        assertEquals(AppInitializer.InitState.INIT_COMPLETED_AFTER_SERVICE_CONNECTED,
                AppInitializer.instance.getInitState());

        final List<String> events = new ArrayList<>();
        new VpnPermissionHelper(new VpnPermissionHelper.VpnPermissionCallback() {
            @Override
            public void onGranted(@NonNull VpnPermissionHelper source) {
                events.add("granted");
            }

            @Override
            public void onFailed(@NonNull VpnPermissionHelper source, @NonNull VpnPermissionHelper.VpnPermissionError error,
                                 int code) {
                events.add(error + " " + code);
            }
        }).requestVpnPermission(driver.current(), LocationType.FOREIGN);
        assertEquals("[granted]", events.toString());
        assertTrue(VpnPermissionHelper.isVpnRunning());
        assertEquals(LocationType.FOREIGN, RegionProvider.getRegion());

        // stopping: the close travels back over IPC to the UI's state listeners
        StateDispatcher.StateListener listener = new StateDispatcher.StateListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onStopped() {
                events.add("stopped");
            }
        };
        StateDispatcher.getInstance().addItem(listener);
        try {
            VpnPermissionHelper.sendStatus(ServiceTypes.CloseReason.STOP_ACCEL);
            long end = System.currentTimeMillis() + 10000;
            while (!events.contains("stopped") && System.currentTimeMillis() < end) {
                driver.run(100);
            }
        } finally {
            StateDispatcher.getInstance().removeItem(listener);
        }
        assertFalse(VpnPermissionHelper.isVpnRunning());
        assertEquals(null, RegionProvider.getRegion());
        assertEquals("[granted, stopped]", events.toString());
    }
}
