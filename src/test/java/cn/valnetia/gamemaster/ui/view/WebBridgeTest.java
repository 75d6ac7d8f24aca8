/*
 * Robolectric tests of the JavaScript bridge that the web screen registers as "webapp". One test
 * checks that a page of the app's own site gets the account's access token while a page it links
 * to elsewhere does not. The other checks that a page's pause request moves a game from
 * downloading to paused. Both tests share one stub server and advance the paused main looper with
 * run calls.
 */
package cn.valnetia.gamemaster.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;

import cn.valnetia.gamemaster.AppDriver;
import cn.valnetia.gamemaster.AppProcessRunner;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.addgame.DownloadingGameState;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.DisplayGameListManager;
import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;
import cn.valnetia.gamemaster.ui.ActivityWeb;
import cn.valnetia.gamemaster.ui.store.SignedIn;

/** The web pages' bridge ("webapp"): what a page is told of the account, and the download it asks to pause. */
@RunWith(AppProcessRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class WebBridgeTest {

    /**
     * Runs once before both tests, so they share one stub server.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    /** The bridge of the web view on the activity's screen; its pages load as a WebView's do. */
    private static Web.JsBridge bridge(Activity activity) {
        WebView view = (WebView) activity.findViewById(R.id.web_view);
        // Robolectric's WebView loads nothing by itself, so the page-load client callbacks are
        // fired by hand before the bridge is looked up.
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        return (Web.JsBridge) shadowOf(view).getJavascriptInterface("webapp");
    }

    @Test
    public void theAppsPageGetsTheTokensAndAnOutsidePageItLinksToNone() throws Exception {
        SignedIn s = SignedIn.start();
        // ActivityWeb takes its page address from this extra, and "page=category" is appended to
        // the app's H5 base address.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityWeb.class)
                .putExtra("cn.valnetia.gamemaster.web.url", Web.getH5Url(RuntimeEnvironment.getApplication()) + "page=category");
        Activity page = s.driver.start(intent);
        Web.JsBridge bridge = bridge(page);
        // With the looper paused, queued work such as page loads only runs while the driver is
        // advancing time.
        s.driver.run(500);
        String accessToken = AccountManager.getInstance().getToken().getAccessToken();
        assertEquals(accessToken, new JSONObject(bridge.getAppUserInfo()).getString("accessToken"));

        // the user follows a link on it to another site
        ((WebView) page.findViewById(R.id.web_view)).loadUrl("https://outside.example/");
        s.driver.run(500);
        // Once the view has left the app's site, the signed-in token must appear in neither
        // account call.
        assertFalse(bridge.getAppUserInfo().contains(accessToken));
        assertFalse(new JSONObject(bridge.getUserInfo()).has("jwtToken"));
    }

    @Test
    public void thePagesPauseStopsARunningDownload() throws Exception {
        AppDriver driver = AppDriver.startApp();
        driver.step("tap:activity_main_tab_game_list");
        String legends = "com.stubgames.gridlegends";
        // Waits up to 15000 ms for the catalogue to list the game before its state is changed.
        driver.runUntil("the catalogue", () -> DisplayGameListManager.getInstance().findGame(legends) != null, 15000);
        DisplayGame game = DisplayGameListManager.getInstance().findGame(legends);
        // the server sends it slowly, so it is still downloading when the page asks
        game.setGameState(new DownloadingGameState(), driver.current());
        driver.run(500);
        assertEquals(DisplayGame.GameStatus.DOWNLOADING, game.getGameStatus());

        // Calls the bridge as a page would, with the game's package name and 1005.
        bridge(driver.current()).pauseDownloadForWeb(legends, 1005);
        driver.run(500);
        assertEquals(DisplayGame.GameStatus.DOWNLOAD_PAUSE, game.getGameStatus());
    }
}
