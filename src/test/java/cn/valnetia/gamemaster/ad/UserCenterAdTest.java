/*
 * Checks the user-centre tab against the stub server. After the server's picture ad is dismissed,
 * the bookstore entry and the ad icon button must appear with server-supplied content. Tapping the
 * bookstore must then open ActivityWeb on the server's bookstore page. AppDriver runs the paused
 * main looper, finds views by their id name and performs taps given as "tap:<id>" steps.
 */
package cn.valnetia.gamemaster.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import cn.valnetia.gamemaster.ui.ActivityMain;
import cn.valnetia.gamemaster.ui.ActivityWeb;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class UserCenterAdTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    @Test
    public void meTabShowsTheServersBookstoreAndOpensIt() throws Exception {
        AppDriver driver = AppDriver.startApp();
        ActivityMain main = (ActivityMain) driver.current();
        // Gives the posts made during start-up 2000 ms of running before the tab is switched.
        driver.run(2000);
        main.setCurrentTab(5);
        // the server's picture ad shows over the tab first; the user closes it
        driver.runUntil("the picture ad", () -> driver.showingDialog() != null, 15000);
        // The entries are waited for only after the dialog is closed, since the dialog shows over
        // the tab.
        driver.step("tap:view_close_button");
        // the entries show once the server's ad config and the button's picture are in
        driver.runUntil("the server's entries", () -> driver.find("layout_bookstore").isShown()
                && driver.find("button_ad_icon").isShown(), 15000);

        assertTrue(driver.find("layout_bookstore").isShown());
        assertEquals("Game guides", ((TextView) driver.find("text_bookstore")).getText().toString());
        // The button item of the server's ad config, with its picture.
        assertTrue(driver.find("button_ad_icon").isShown());

        driver.step("tap:layout_bookstore");
        // The web screen receives the page address as an intent extra. Only the path ending is
        // compared, because the host part depends on where the stub server runs.
        ActivityWeb web = (ActivityWeb) driver.runUntil(ActivityWeb.class, 5000);
        assertTrue(web.getIntent().getStringExtra("cn.valnetia.gamemaster.web.url").endsWith("/files/page/bookstore"));
    }
}
