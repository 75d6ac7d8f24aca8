/*
 * Opens the diagnosis-ready page and steps the paused looper in 200 ms slices, for up to 40
 * seconds of real time, until the result's action view becomes visible. While it waits, it feeds
 * the shadow telephony service a signal strength once the first step has delivered its result. It
 * then checks that there are three steps, that the first two delivered and succeeded, and that the
 * tips view shows.
 */
package cn.valnetia.gamemaster.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;

import cn.valnetia.gamemaster.AppDriver;
import cn.valnetia.gamemaster.ui.view.detectInternet.StepItem;
import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;

/** The network diagnosis runs its steps to a result. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowVpnServiceBuilder.class)
public class SpeedDiagnosisTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    @Test
    public void diagnosisRunsItsThreeStepsToAResult() throws Exception {
        AppDriver driver = StartedApp.start();
        ActivityGameSpeedDiagnoseReady ready =
                (ActivityGameSpeedDiagnoseReady) driver.start(StartedApp.intentFor(ActivityGameSpeedDiagnoseReady.class));
        View action = driver.find("chose_game_activity_detect_internet");
        // The deadline counts real time, so a page that never finishes ends the loop after 40
        // seconds instead of hanging the test.
        long end = System.currentTimeMillis() + 40000;
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        while (action.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            if (ready.stepViews.get(0).isResultDelivered()) {
                // the radio's part: it reports the mobile signal to whoever listens
                shadowOf(phone).setSignalStrength(Shadow.newInstanceOf(SignalStrength.class));
            }
            driver.run(200);
        }
        assertEquals("the result and its action show", View.VISIBLE, action.getVisibility());
        assertEquals(3, ready.stepViews.size());
        // the connection and signal steps report; the server step's ping needs a mobile interface the host lacks,
        // so it ends by its own time-out
        for (StepItem step : ready.stepViews.subList(0, 2)) {
            assertTrue(step.getTitle(), step.isResultDelivered() && step.isDetectSuccess());
        }
        assertEquals(View.VISIBLE, driver.find("tips_activity_detect_internet").getVisibility());
    }
}
