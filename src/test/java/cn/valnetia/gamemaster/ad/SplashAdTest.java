/*
 * Drives a cold launch through the splash ad. With VPN permission already granted and an earlier
 * start recorded, the launcher must reach ActivityAd showing the stub server's picture, then hand
 * over to ActivityMain once the countdown ends. The stub server is started once for the class,
 * before the test runs. AppDriver advances the paused main looper until the wanted activity is in
 * front or the time limit runs out.
 */
package cn.valnetia.gamemaster.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowVpnService;

import cn.valnetia.gamemaster.AppDriver;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;
import cn.valnetia.gamemaster.ui.ActivityAd;
import cn.valnetia.gamemaster.ui.ActivityMain;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class SplashAdTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    @Test
    public void laterStartShowsTheServersSplashThenMainAfterCountDown() throws Exception {
        // A null prepare result makes VpnService.prepare report that permission is already held,
        // so no consent screen comes up during the launch.
        ShadowVpnService.setPrepareResult(null);
        AppDriver.registerVpnService();
        AppDriver.givenEarlierStart();
        AppDriver driver = new AppDriver(null);
        driver.startLauncher();

        // Waits up to 15000 ms for ActivityAd; the cast is needed because runUntil hands back
        // whichever activity it reached.
        ActivityAd ad = (ActivityAd) driver.runUntil(ActivityAd.class, 15000);
        ImageView picture = ad.findViewById(R.id.image_splash_ad);
        // The server's pictures are 96 px squares.
        assertEquals(96, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

        driver.runUntil(ActivityMain.class, 15000);
        // The ad screen must have finished itself at the hand-over, not stayed open under
        // ActivityMain.
        assertTrue(ad.isFinishing());
    }
}
