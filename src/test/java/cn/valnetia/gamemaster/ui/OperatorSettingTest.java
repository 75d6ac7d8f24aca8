/*
 * Picks a Wi-Fi operator and a mobile-data operator on the operator page opened from settings,
 * leaves, then opens settings again and checks that both rows show the chosen operators' texts.
 * Because the page reopens through a new intent, the texts must come from what was stored, not
 * from the views of the first visit.
 */
package cn.valnetia.gamemaster.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;

import cn.valnetia.gamemaster.AppDriver;
import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;

/** The operators chosen in Settings for Wi-Fi and for mobile data, both kept through the VPN service. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class OperatorSettingTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    @Test
    public void bothOperatorChoicesShowWhenSettingsOpensAgain() throws Exception {
        AppDriver driver = StartedApp.start();
        driver.start(StartedApp.intentFor(ActivityMore.class));
        driver.step("tap:my_wifi_operator");
        driver.step("tap:view_operate_unicom");
        // the first choice asks for a confirmation
        driver.step("tap:dialog_base_positive");
        driver.step("tap:my_flow_operator");
        driver.step("tap:view_operate_telecom");
        driver.step("back");

        driver.start(StartedApp.intentFor(ActivityMore.class));
        // The test pairs the Unicom tap with getOperatorText(11) and the Telecom tap with
        // getOperatorText(10), so those codes must stay the ones the page stores for those
        // choices.
        assertEquals(ActivityMyOperate.getOperatorText(11), ((TextView) driver.find("text_my_wifi_operator")).getText().toString());
        assertEquals(ActivityMyOperate.getOperatorText(10), ((TextView) driver.find("text_my_flow_operator")).getText().toString());
    }
}
