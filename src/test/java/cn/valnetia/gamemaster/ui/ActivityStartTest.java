/*
 * Runs a cold launch through the launcher activity. The privacy consent dialog must show first,
 * and accepting it must lead within twenty seconds to ActivityMain with its main tab shown.
 */
package cn.valnetia.gamemaster.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowVpnService;

import cn.valnetia.gamemaster.AppDriver;
import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class ActivityStartTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    @Test
    public void launcherAsksConsentThenReachesMainScreen() throws Exception {
        // With a null prepare result, Robolectric's VpnService.prepare reports the permission as
        // already granted, so no system consent screen gets in the way.
        ShadowVpnService.setPrepareResult(null);
        AppDriver.registerVpnService();
        AppDriver driver = new AppDriver(null);
        driver.startLauncher();
        driver.run(500);
        assertNotNull("the privacy consent shows first", driver.showingDialog());

        // Accepting the consent is what lets the launcher go on to the main screen.
        driver.step("tap:dialog_base_positive");
        // Runs the looper until ActivityMain is the current screen, giving up after twenty
        // seconds.
        ActivityMain main = (ActivityMain) driver.runUntil(ActivityMain.class, 20000);
        assertTrue(main.findViewById(cn.valnetia.gamemaster.R.id.activity_main_tab_main).isShown());
    }
}
