/*
 * Drives the launcher with the page extra that a push notification sets. "usercenter" must end on
 * ViewPager page 5 of ActivityMain. "share" must show a ShareDialog, both on first delivery and
 * again after the main screen is recreated with the dialog open.
 */
package cn.valnetia.gamemaster.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowVpnService;

import cn.valnetia.gamemaster.AppDriver;
import cn.valnetia.gamemaster.dialog.ShareDialog;
import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;

/** A push notification's page link (extra offline_push_activity of the launcher) opens the user centre or share. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class DeepLinkPageTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    /**
     * Uses the same launch intent the system would build, adding only the page extra.
     */
    private static Intent push(String page) {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return intent.putExtra("offline_push_activity", page);
    }

    @Test
    public void userCentreLinkOpensTheMeTabAndShareLinkTheShareDialog() throws Exception {
        // The VPN prepare result is null so that no consent screen for the VPN interrupts the
        // launch.
        ShadowVpnService.setPrepareResult(null);
        AppDriver.registerVpnService();
        AppDriver driver = new AppDriver(null);
        driver.start(push("usercenter"));
        driver.run(500);
        // Accepts the privacy consent, which shows before the main screen on this first launch.
        driver.step("tap:dialog_base_positive");
        driver.runUntil(ActivityMain.class, 20000);
        // Three more seconds let the main screen handle the page extra after it appears.
        driver.run(3000);
        // The Me tab is page index 5 of the pager.
        assertEquals("the Me tab", 5, ((ViewPager) driver.find("view_pager")).getCurrentItem());

        // This time the main screen is already running, so the link reaches a live ActivityMain.
        driver.start(push("share"));
        driver.runUntil(ActivityMain.class, 20000);
        driver.run(3000);
        assertTrue("the share dialog: " + driver.showingDialog(), driver.showingDialog() instanceof ShareDialog);

        // the screen is recreated while the dialog is open, which never dismisses it: a later share link shows it again
        driver.current().recreate();
        // Lets the recreated screen settle before the next link is delivered.
        driver.run(1000);
        driver.start(push("share"));
        driver.runUntil(ActivityMain.class, 20000);
        driver.run(3000);
        assertTrue("the share dialog again: " + driver.showingDialog(), driver.showingDialog() instanceof ShareDialog);
    }
}
