/*
 * Runs the acceleration flow end to end, with the app started by AppDriver and the VPN builder
 * shadowed. The bound service must report its IPC port and init state, and a VPN permission
 * request for the foreign region must start the tunnel. Each accelerated game must get a
 * foreground notification naming it. Stopping travels back through StateDispatcher and removes
 * that notification, and a second start in the same service must post it again.
 */
package cn.valnetia.gamemaster.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.annotation.NonNull;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

import cn.valnetia.gamemaster.AppDriver;
import cn.valnetia.gamemaster.AppInitializer;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.accel.VpnPermissionHelper;
import cn.valnetia.gamemaster.data.AccelEffectManager;
import cn.valnetia.gamemaster.data.LocationType;
import cn.valnetia.gamemaster.event.StateDispatcher;
import cn.valnetia.gamemaster.gamelist.MiscHelper;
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

        // Both the permission callback and the stop listener append to this list, so its toString
        // checks the events and the order they arrived in.
        final List<String> events = new ArrayList<>();
        VpnPermissionHelper permission = new VpnPermissionHelper(new VpnPermissionHelper.VpnPermissionCallback() {
            @Override
            public void onGranted(@NonNull VpnPermissionHelper source) {
                events.add("granted");
            }

            @Override
            public void onFailed(@NonNull VpnPermissionHelper source, @NonNull VpnPermissionHelper.VpnPermissionError error,
                                 int code) {
                events.add(error + " " + code);
            }
        });
        // The callback has already run when this call returns, as the events are checked straight
        // after with no looper run in between.
        permission.requestVpnPermission(driver.current(), LocationType.FOREIGN);
        assertEquals("[granted]", events.toString());
        assertTrue(VpnPermissionHelper.isVpnRunning());
        // The requested region is what RegionProvider reports while the tunnel runs; after the
        // stop it goes back to null.
        assertEquals(LocationType.FOREIGN, RegionProvider.getRegion());
        // a game accelerates (its state, then the session's first notice, as a started query posts it)
        accelerate("com.stubgames.starfall", "Starfall");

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
        // StateDispatcher is a singleton shared by every test in the process, so the listener is
        // removed in finally even if the wait throws.
        StateDispatcher.getInstance().addItem(listener);
        try {
            VpnPermissionHelper.sendStatus(ServiceTypes.CloseReason.STOP_ACCEL);
            // Runs the driver in 100 ms slices for up to 10 s, because the close reaches the
            // listener only after it crosses IPC and is posted.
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
        assertNull("the notification goes with the tunnel", accelNotification());

        // a second acceleration in the same service posts it again, for its game
        permission.requestVpnPermission(driver.current(), LocationType.FOREIGN);
        assertTrue(VpnPermissionHelper.isVpnRunning());
        accelerate("com.stubgames.moonrise", "Moonrise");
    }

    /**
     * Installs a package with the given label into Robolectric's package manager so that the
     * notification can read the game's name. It then marks the package accelerated through
     * GameServiceClient and asks AccelEffectManager to post the notification. The checks require
     * the title to end in ": label" and the text to start with the accel content string built from
     * "0", 0 and an empty string.
     */
    private static void accelerate(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        GameServiceClient.setIsAccel2(packageName, "HK", true, "test");
        AccelEffectManager.getInstance().showAccelNotify();

        Notification n = accelNotification();
        assertTrue("title names the game", n.extras.getString(Notification.EXTRA_TITLE).endsWith(": " + label));
        assertTrue("text tells delay and lags", n.extras.getString(Notification.EXTRA_TEXT).startsWith(
                RuntimeEnvironment.getApplication().getString(R.string.accel_notify_accel_content, "0", 0, "")));
        assertEquals("cn.valnetia.gamemaster.ui.ActivityMain",
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("the mode action", "cn.valnetia.gamemaster.ui.ActivityAccelMode",
                shadowOf(n.actions[0].actionIntent).getSavedIntents()[0].getComponent().getClassName());
    }

    /**
     * Looks the notification up under the ordinal of FOREGROUND_VPN_SERVICE. The shadow returns
     * null when nothing is posted under that id, and the check after stopping relies on that.
     */
    private static Notification accelNotification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(MiscHelper.NotificationId.FOREGROUND_VPN_SERVICE.ordinal());
    }
}
