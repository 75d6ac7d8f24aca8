/*
 * Checks that a guest, who is not logged in, cannot pick an advanced accel mode. The test taps the
 * advanced toggle on the mode page and expects a dialog to show and the mode in force to stay
 * ordinary.
 */
package cn.valnetia.gamemaster.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;

import cn.valnetia.gamemaster.AppDriver;
import cn.valnetia.gamemaster.AccelSettings;
import cn.valnetia.gamemaster.popup.AccelModeManager;
import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;

/** Switching the accel mode. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowVpnServiceBuilder.class)
public class AccelModeTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    @Test
    public void advancedModeAsksAGuestToLogInAndStaysOrdinary() throws Exception {
        // StartedApp.start gives the app with no account signed in.
        AppDriver driver = StartedApp.start();
        driver.start(StartedApp.intentFor(ActivityAccelMode.class));
        driver.run(500);
        // This id is the toggle shared by the advanced cards, so the tap reaches one of them.
        driver.step("tap:using_layout_accel_mode_testb");
        assertNotNull("the login guide shows", driver.showingDialog());
        // The mode is unchanged because the tap stops at the login guide.
        assertEquals(AccelSettings.AccelMode.ACCEL_MODE_ORDINARY, AccelModeManager.getInstance().getAccelMode());
    }
}
