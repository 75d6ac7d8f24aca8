/*
 * Starts the app with the catalogue game installed, taps accelerate and waits for the detail page.
 * It then steps the looper for up to 60 seconds until the delay-after figure is a positive whole
 * number and the loss figure has left its dash placeholder, and checks both formats. Finally it
 * reads the foreground VPN notification and checks that its title ends with the game's label.
 */
package cn.valnetia.gamemaster.ui.accel.detail;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;

import cn.valnetia.gamemaster.AppDriver;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.gamelist.MiscHelper;
import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;

/** While a game accelerates, the engine's delay samples reach the detail page's delay and loss figures; the notification names the game. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowVpnServiceBuilder.class)
public class AccelDelaySamplesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    @Test
    public void acceleratingShowsMeasuredDelays() throws Exception {
        AppDriver driver = AccelerateFromHomeTest.startApp();
        driver.step("tap:main_accel_button");
        // runUntil returns the detail activity once it is in front, within 30 seconds.
        ActivityAccDetail detail = (ActivityAccDetail) driver.runUntil(ActivityAccDetail.class, 30000);
        TextView after = detail.findViewById(R.id.text_delay_after_acc_data);
        TextView loss = detail.findViewById(R.id.text_acc_detail_lose_package_rate);
        long end = System.currentTimeMillis() + 60000;
        // The pattern rejects "0", "--" and leading zeros: "37" passes, "07" does not.
        while ((!after.getText().toString().matches("[1-9][0-9]*") || loss.getText().toString().equals("--"))
                && System.currentTimeMillis() < end) {
            driver.run(200);
        }
        assertTrue("a delay figure: " + after.getText(), after.getText().toString().matches("[1-9][0-9]*"));
        // every tenth sample the engine's effect figures give the loss rate
        assertTrue("a loss figure: " + loss.getText(), loss.getText().toString().matches("[0-9.]+"));

        NotificationManager nm = (NotificationManager) detail.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the ordinal of FOREGROUND_VPN_SERVICE, so reordering that enum
        // changes which id this reads.
        Notification n = shadowOf(nm).getNotification(MiscHelper.NotificationId.FOREGROUND_VPN_SERVICE.ordinal());
        // The title must end in a colon, a space and the label, as in ": 星落战记".
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).endsWith(": " + AccelerateFromHomeTest.LABEL));
    }
}
