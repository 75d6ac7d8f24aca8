/*
 * Runs a VIP accel-mode switch end to end. A signed-in user redeems a code through AccountApi, and
 * only on success does the silent VIP status update start. The test waits until UserIdentifier
 * reports VIP. It then opens the mode page, dismisses the notice dialog and turns on ordinary
 * mode. Finally it clicks the stable card's toggle and checks that AccelModeManager holds the
 * stable mode and that the stable card's "on" view is visible. Frames are paced at 16 ms so the
 * page's animations advance as time runs.
 */
package cn.valnetia.gamemaster.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import cn.valnetia.gamemaster.AccelSettings;
import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.popup.AccelModeManager;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;
import cn.valnetia.gamemaster.token.ActivityCallback;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.ui.accel.mode.BaseAccelModeView;
import cn.valnetia.gamemaster.ui.accel.mode.StableAccelModeView;
import cn.valnetia.gamemaster.ui.store.SignedIn;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;
import cn.valnetia.gamemaster.ui.user.VipStatusUpdater;

/** A VIP switches the accel mode on the mode page: the tapped mode becomes the one in force and shows as on. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowVpnServiceBuilder.class)
public class AccelModeSwitchTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    @Test
    public void vipSwitchesBetweenOrdinaryAndStable() throws Exception {
        // frames at a frame's interval, as on a display (the page's animations otherwise spin inside its start)
        ShadowChoreographer.setPaused(true);
        // 16 ms is roughly one frame on a 60 Hz display.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // SignedIn gives a started app with a logged-in session, whose user id and access token
        // the redeem call reads below.
        SignedIn s = SignedIn.start();
        // VIP through a redeem code, as the user centre redeems it, then the silent status update
        AccountApi.redeemCdKey("STUBVIP7DAYS", AccountManager.getInstance().getUserSession().getUserId(),
                AccountManager.getInstance().getToken().getAccessToken(), new ActivityCallback(s.driver.current()) {
                    @Override
                    protected void onSuccess(HttpResponse response) {
                        // The status update runs only after the redeem has succeeded, so it reads
                        // an account that already holds the VIP days.
                        VipStatusUpdater.startSilentUpdate(s.driver.current(), MainHandler.getInstance(), null);
                    }
                });
        // Redeem and update are both asynchronous, so the looper runs in 200 ms steps for up to
        // twenty seconds until the VIP flag is set.
        long end = System.currentTimeMillis() + 20000;
        while (!UserIdentifier.isVipOrFree() && System.currentTimeMillis() < end) {
            s.driver.run(200);
        }
        assertTrue("VIP", UserIdentifier.isVipOrFree());

        s.driver.start(StartedApp.intentFor(ActivityAccelMode.class));
        s.driver.run(500);
        // the network notice of the current mode shows over the screen first; the user cancels it
        s.driver.step("tap:dialog_base_negative");
        // Tapping the ordinary card makes ordinary the mode in force, which is the starting point
        // for the switch.
        s.driver.step("tap:using_layout_accel_mode_ordinary_testb");
        assertEquals(AccelSettings.AccelMode.ACCEL_MODE_ORDINARY, AccelModeManager.getInstance().getAccelMode());
        // the stable card's toggle (the advanced cards share the toggle's id)
        for (BaseAccelModeView card : AccelModeManager.getInstance().getModeItems()) {
            // Because the toggle id is shared, a lookup by id could hit another advanced card, so
            // the stable card is picked by its type from the manager's items.
            if (card instanceof StableAccelModeView) {
                card.findViewById(R.id.using_layout_accel_mode_testb).performClick();
            }
        }
        // Gives the click's work time to run before the mode is read.
        s.driver.run(300);
        assertEquals(AccelSettings.AccelMode.ACCEL_MODE_STABLE, AccelModeManager.getInstance().getAccelMode());
        assertEquals(View.VISIBLE, s.driver.find("on_using_layout_accel_mode_stable_testb").getVisibility());
    }
}
