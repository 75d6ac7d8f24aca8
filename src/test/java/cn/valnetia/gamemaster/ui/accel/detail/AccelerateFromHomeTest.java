/*
 * Holds the set-up that other acceleration tests reuse. installGame registers the catalogue's game
 * with the shadow package manager. startApp installs it before starting the app and waits for the
 * home tab to pick it. accelerate taps the accelerate button and waits until showsAccelerated
 * holds on the detail page. The test itself opens and leaves a shortcut screen first, accelerates,
 * checks that the VPN runs and that the chart holds two lines, then goes back home and checks the
 * button's boosting text. GAME and LABEL tie the package to its shown name across these steps.
 */
package cn.valnetia.gamemaster.ui.accel.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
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
import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;
import cn.valnetia.gamemaster.ui.ActivityMain;
import cn.valnetia.gamemaster.ui.ActivityShortcut;

/**
 * Accelerating a game from the home tab: the accelerate button opens the detail page, which runs the steps through
 * the VPN service to the accelerated state (also after a shortcut screen was left); back home, the button tells the
 * game is boosting.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowVpnServiceBuilder.class)
public class AccelerateFromHomeTest {
    static final String GAME = "com.stubgames.starfall";
    /**
     * The label is what the home tab and the notification title must show for GAME.
     */
    static final String LABEL = "星落战记";

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    /** The game of the server's catalogue, installed on the device as a user app. */
    static void installGame() {
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = GAME;
        info.applicationInfo.uid = 10123;
        // nonLocalizedLabel sets the label the package manager reports, so the home tab's game
        // name can match LABEL exactly.
        info.applicationInfo.nonLocalizedLabel = LABEL;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static AppDriver startApp() throws Exception {
        // The game is installed first so the app sees it when the home tab first picks a game.
        installGame();
        AppDriver driver = AppDriver.startApp();
        long end = System.currentTimeMillis() + 20000;
        while (!LABEL.equals(((TextView) driver.find("main_current_game_name")).getText().toString())
                && System.currentTimeMillis() < end) {
            driver.run(200);
        }
        assertEquals("the installed game is picked on the home tab", LABEL,
                ((TextView) driver.find("main_current_game_name")).getText().toString());
        return driver;
    }

    /** Accelerates the picked game from the home tab: the detail page opens and runs to the accelerated state. */
    static ActivityAccDetail accelerate(AppDriver driver) throws Exception {
        driver.step("tap:main_accel_button");
        driver.runUntil(ActivityAccDetail.class, 30000);
        // current() is read after runUntil, so it is the detail page just brought to the front.
        ActivityAccDetail detail = (ActivityAccDetail) driver.current();
        long end = System.currentTimeMillis() + 40000;
        while (!showsAccelerated(detail) && System.currentTimeMillis() < end) {
            driver.run(200);
        }
        assertTrue("accelerated", showsAccelerated(detail));
        return detail;
    }

    /** The server and time row (its running time) has taken the place of the start progress. */
    static boolean showsAccelerated(Activity detail) {
        View time = detail.findViewById(R.id.text_acc_time);
        // The null check covers a layout without the time row. isShown needs the view and all its
        // ancestors visible, so a hidden parent also counts as not accelerated.
        return time != null && time.isShown()
                && !detail.findViewById(R.id.layout_accel_progress).isShown();
    }

    @Test
    public void accelerateButtonOpensTheDetailPageWhichReachesTheAcceleratedState() throws Exception {
        AppDriver driver = startApp();
        // A shortcut screen opened and left before (its onDestroy cancels the shared controller) stops no start.
        driver.start(new Intent(RuntimeEnvironment.getApplication(), ActivityShortcut.class));
        driver.step("back");
        driver.runUntil(ActivityMain.class, 10000);
        accelerate(driver);
        // One more second of looper time passes before the VPN and stop-button checks.
        driver.run(1000);
        assertTrue(VpnPermissionHelper.isVpnRunning());
        assertTrue("the stop button shows", driver.find("button_stop_acc").isShown());
        MyLineChart chart = (MyLineChart) driver.find("acc_detail_acc_chart");
        assertEquals("before and after lines", 2, chart.getData().getDataSets().size());

        // back (past the launch prompt that may show over the page) to the home tab
        for (int i = 0; i < 3 && !(driver.current() instanceof ActivityMain); i++) {
            // At most three backs are taken, stopping as soon as the main screen is in front, so a
            // prompt that doesn't show costs no extra back.
            driver.step("back");
        }
        Activity main = driver.runUntil(ActivityMain.class, 10000);
        // Half a second of looper time passes before the button text is read.
        driver.run(500);
        assertEquals(main.getString(R.string.main_accel_button_boosting),
                ((TextView) driver.find("main_accel_button")).getText().toString());
    }
}
