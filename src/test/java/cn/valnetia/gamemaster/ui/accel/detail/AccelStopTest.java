/*
 * Drives one full acceleration session and what follows it. After the detail page shows a measured
 * delay and the anti-drop tip is skipped, the stop is confirmed and the test waits until the VPN
 * has stopped. It then checks that the game is no longer selected, that the restart button shows
 * and that the foreground notification is gone, and a restart must post the notification again.
 * Next it opens the weekly report and the effect report as the next day would, and checks that
 * each counts the single ordinary session. accelNotification reads the foreground notification
 * back from the shadow notification manager.
 */
package cn.valnetia.gamemaster.ui.accel.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;

import cn.valnetia.gamemaster.AppDriver;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.accel.VpnPermissionHelper;
import cn.valnetia.gamemaster.data.SupportedGameManager;
import cn.valnetia.gamemaster.gamelist.MiscHelper;
import cn.valnetia.gamemaster.notice.NoticeManager;
import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;
import cn.valnetia.gamemaster.ui.ActivityAccEffectReport;
import cn.valnetia.gamemaster.ui.ActivityAccReport;
import cn.valnetia.gamemaster.ui.ActivityMessage;

/**
 * Stopping from the detail page: after the confirmation the tunnel of the last game closes, the game stops and its
 * notification goes; a restart posts it again; the week report and the effect report of the next day show the session.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowVpnServiceBuilder.class)
public class AccelStopTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    @Test
    public void stopAfterConfirmationClosesTheTunnelAndOffersARestart() throws Exception {
        AppDriver driver = AccelerateFromHomeTest.startApp();
        // the session is measured once the engine's first delay sample shows on the detail page
        TextView delay = AccelerateFromHomeTest.accelerate(driver).findViewById(R.id.text_delay_after_acc_data);
        driver.runUntil("a delay figure", () -> delay.getText().toString().matches("[1-9][0-9]*"), 60000);
        // the anti-drop tip shows over the page first: the user skips it (the buttons wait a second for the game)
        driver.runUntil("the anti-drop tip", () -> driver.showingDialog() != null, 15000);
        driver.step("tap:dialog_base_negative");
        // The 1.5 s run lets the buttons' one-second wait end before the stop is tapped.
        driver.run(1500);
        driver.step("tap:button_stop_acc");
        // The stop tap alone must leave a dialog open and must not end the session.
        assertNotNull("the stop is confirmed first", driver.showingDialog());
        driver.step("tap:dialog_base_positive");
        long end = System.currentTimeMillis() + 10000;
        // The loop ends as soon as the VPN reports stopped, or after 10 seconds of real time.
        while (VpnPermissionHelper.isVpnRunning() && System.currentTimeMillis() < end) {
            driver.run(200);
        }
        assertFalse(VpnPermissionHelper.isVpnRunning());
        // The stopped game is looked up by its package and must be deselected.
        assertFalse(SupportedGameManager.getInstance().findGame(AccelerateFromHomeTest.GAME).isSelected());
        assertEquals(View.VISIBLE, driver.find("button_restart_acc").getVisibility());
        assertNull("the accelerating notification goes", accelNotification());
        // accelerating again posts it again, for the game
        driver.step("tap:button_restart_acc");
        // A new 30-second deadline covers the restart, which must post the notification before the
        // title check; otherwise accelNotification() is still null.
        end = System.currentTimeMillis() + 30000;
        while (accelNotification() == null && System.currentTimeMillis() < end) {
            driver.run(200);
        }
        assertTrue(accelNotification().extras.getString(Notification.EXTRA_TITLE)
                .endsWith(": " + AccelerateFromHomeTest.LABEL));

        // the week report of the next day's notice (its time in the extra; the app reads the real clock) lists it
        ActivityMessage.openWeeklyReport(driver.current(),
                String.valueOf(System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS));
        driver.runUntil(ActivityAccReport.class, 10000);
        RecyclerView games = (RecyclerView) driver.find("acc_game_recycler_view");
        end = System.currentTimeMillis() + 10000;
        // A null adapter is taken to mean the report is not yet bound, and the count below needs
        // an adapter.
        while (games.getAdapter() == null && System.currentTimeMillis() < end) {
            driver.run(200);
        }
        assertEquals("the session's game", 1, games.getAdapter().getItemCount());

        // the effect report, opened as its notification and the home tip open it: no extra, the time of the
        // report's notice (type 6) instead, here the next day's; it shows the session, measured, in its mode
        NoticeManager.getInstance().addMessage(driver.current(), 6, "", "",
                String.valueOf(System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS));
        // The page starts with a plain intent and no extras, so it must find the type-6 notice
        // added just before; that notice has to be added first.
        driver.start(new Intent(driver.current(), ActivityAccEffectReport.class));
        end = System.currentTimeMillis() + 10000;
        // The content layout turning visible marks the report as loaded.
        while (driver.find("acc_effect_report_content_layout").getVisibility() != View.VISIBLE
                && System.currentTimeMillis() < end) {
            driver.run(200);
        }
        // One ordinary session gives a total of 1 and an ordinary count of 1; the ordinary block
        // shows and the stable block stays gone.
        assertEquals("Accelerated 1 times", ((TextView) driver.find("total_acc_count")).getText().toString());
        assertEquals("1 times", ((TextView) driver.find("ordinary_acc_count")).getText().toString());
        assertEquals(View.VISIBLE, driver.find("ordinary_detail_layout").getVisibility());
        assertEquals(View.GONE, driver.find("stable_layout").getVisibility());
        assertEquals("the game's icon", 1, ((RecyclerView) driver.find("acc_game_icon")).getAdapter().getItemCount());
    }

    /**
     * Reads the foreground VPN notification from the application's notification manager; it
     * returns null when no notification with that id is posted, and the checks above rely on that.
     */
    private static Notification accelNotification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(MiscHelper.NotificationId.FOREGROUND_VPN_SERVICE.ordinal());
    }
}
