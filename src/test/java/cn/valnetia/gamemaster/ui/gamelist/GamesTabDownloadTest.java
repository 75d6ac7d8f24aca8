/*
 * Walks one user through the Games tab. It signs in by running the WeChat login task directly,
 * opens the tab, and checks the first catalogue row and that no empty-state text shows. It then
 * downloads that game: the non-Wi-Fi dialog and the storage permission are passed, and the test
 * scans the intents the driver records for the install's view intent. After the driver's install
 * step the game turns ADDED, and the install guide's back and the Google installer prompt are
 * checked. A second, slower download is paused part way, so its progress bar and percent text on
 * My games can be compared with the temp file's size. id resolves view names to ids at run time.
 */
package cn.valnetia.gamemaster.ui.gamelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvolin.common.task.TaskExecutors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.InputStream;

import cn.valnetia.gamemaster.AppDriver;
import cn.valnetia.gamemaster.addgame.ApkNameConfig;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.DisplayGameListManager;
import cn.valnetia.gamemaster.dialog.GoogleInstallerDialog;
import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;
import cn.valnetia.gamemaster.ui.user.LoginFlow;

/**
 * From the Games tab: the catalogue's games are listed, a first download asks for storage, runs on after Allow to
 * the installer, and once the game is installed it shows as added; the Google installer prompt that follows shows
 * whole; a download paused part way shows its part on My games.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowVpnServiceBuilder.class)
public class GamesTabDownloadTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    @Test
    public void firstDownloadRunsOnAfterAllowToTheInstall() throws Exception {
        AppDriver driver = AppDriver.startApp();
        // what WXEntryActivity.onResp does with the code of a successful WeChat authorization (downloads need an account)
        new LoginFlow.WxLoginTask(StubServer.get().weixinCode("wx-open-7")).executeOnExecutor(TaskExecutors.getExecutor());
        long end = System.currentTimeMillis() + 8000;
        // logged in, and the identify wait over the screen is gone
        while ((!AccountManager.isLoggedIn() || driver.showingDialog() != null) && System.currentTimeMillis() < end) {
            // The loop waits for the login and for the identify dialog to clear, for at most 8
            // seconds of real time.
            driver.run(200);
        }
        driver.step("tap:activity_main_tab_game_list");
        driver.runUntil("the catalogue's rows", () -> driver.current().findViewById(id("recycler_list_games")) != null
                && ((RecyclerView) driver.find("recycler_list_games")).getChildCount() > 0, 15000);
        RecyclerView list = (RecyclerView) driver.find("recycler_list_games");
        // The list's grandparent is the tab page, so the empty-state views are looked up in the
        // same page as the rows.
        View page = (View) list.getParent().getParent();
        assertTrue("the catalogue's games are listed", list.getChildCount() > 0);
        String name = ((TextView) list.getChildAt(0).findViewById(id("text_game_name"))).getText().toString();
        assertEquals("Moonforge", name);
        assertFalse("no empty-state text over the rows", page.findViewById(id("text_no_game_waring")).isShown());
        assertFalse(page.findViewById(id("text_game_net_refresh")).isShown());

        // The first row's download control starts the Moonforge download.
        list.getChildAt(0).findViewById(id("frame_download_game")).performClick();
        driver.run(300);
        driver.step("tap:dialog_base_positive"); // not on Wi-Fi: download anyway
        // "allow" grants the storage permission that the first download asks for.
        driver.step("allow");
        Intent install = null;
        end = System.currentTimeMillis() + 20000;
        while (install == null && System.currentTimeMillis() < end) {
            driver.run(200);
            // Every recorded intent is scanned on each pass, and the last view intent found is
            // kept.
            for (Intent sent : driver.sentOut) {
                if (Intent.ACTION_VIEW.equals(sent.getAction())) {
                    install = sent;
                }
            }
        }
        assertTrue("the download ran on after Allow to the installer", install != null);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(install.getData())) {
            // Reading a first byte through the content URI shows the downloaded file can be opened
            // through that URI.
            assertTrue("the installer can read the download", in.read() >= 0);
        }
        String packageName = "com.stubgames.moonforge";
        DisplayGame game = DisplayGameListManager.getInstance().findGame(packageName);
        // Before the install, the downloaded game's status is INSTALL.
        assertEquals(DisplayGame.GameStatus.INSTALL, game.getGameStatus());

        // the package installer installs it (PACKAGE_ADDED) and the user comes back to the app
        driver.step("install");
        // Two seconds of looper time let the package-added handling update the game's status and
        // its row.
        driver.run(2000);
        assertEquals(DisplayGame.GameStatus.ADDED, game.getGameStatus());
        assertTrue("the row shows it added", list.getChildAt(0).findViewById(id("frame_game_added")).isShown());

        // back from the install guide the packages are kept, and the Google installer prompt follows
        driver.step("tap:activity_install_guide_back");
        driver.step("tap:dialog_base_negative");
        driver.runUntil("the Google installer prompt",
                () -> driver.showingDialog() instanceof GoogleInstallerDialog, 5000);
        Dialog prompt = driver.showingDialog();
        assertEquals("as wide as the screen, as the prompt before it",
                driver.current().getWindow().getDecorView().getWidth(), prompt.getWindow().getDecorView().getWidth());
        driver.step("tap:dialog_base_negative");
        assertFalse(prompt.isShowing());

        // Grid Legends comes slowly (the server's bytesPerSecond): paused part way, its row on My games shows the part
        // of the package that the downloader has written
        list.getChildAt(1).findViewById(id("frame_download_game")).performClick();
        driver.run(300);
        driver.step("tap:dialog_base_positive"); // not on Wi-Fi: download anyway
        driver.step("back"); // and its Google installer's dialog
        DisplayGame legends = DisplayGameListManager.getInstance().findGame("com.stubgames.gridlegends");
        // The package's size is the denominator of every percentage below.
        long size = legends.getDownloadAccelGame().getApkSize();
        File tmp = new ApkNameConfig(RuntimeEnvironment.getApplication(), legends, legends.getDownloadAccelGame(), false)
                .getTempFile();
        // Integer division makes this true from 1 percent on: with a size of 1,000,000, 10,000
        // written bytes give 1.
        driver.runUntil("a part of the package", () -> tmp.length() * 100 / size > 0, 15000);
        driver.step("text:My games");
        // The pause is tapped on the My games row, which holds the progress views read below.
        driver.step("tap:text_pause_download_game");
        // the download's thread stops at its next read; then the list binds its rows again
        driver.runUntil("the download stopped", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("download-com.stubgames.gridlegends")), 5000);
        // Refreshing all lists makes the row bind again from the paused state.
        GameListFactory.refreshAll();
        driver.run(500);
        // The percentage is taken after the download thread has stopped, so the file no longer
        // grows and the row must match it exactly.
        int percent = (int) (tmp.length() * 100 / size);
        assertTrue("neither none nor all of it", percent > 0 && percent < 100);
        assertEquals(percent, ((ProgressBar) driver.find("progress_download_game")).getProgress());
        assertEquals(percent + "%", ((TextView) driver.find("text_download_progress")).getText().toString());
    }

    /**
     * Looks up an id by its resource name in the app's package at run time; getIdentifier gives 0
     * when no such id exists.
     */
    private static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
    }
}
