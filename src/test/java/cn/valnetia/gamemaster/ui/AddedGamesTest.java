/*
 * Runs My games and the acceleration shortcut end to end. installAndAdd registers a package with
 * the shadow package manager and broadcasts PACKAGE_ADDED. It waits for the server catalogue, then
 * searches for the game and taps its add button. One test adds two games, lists them on page 2 and
 * removes one in remove mode. The other first finds the shortcut refused with no games, then pins
 * one and starts it to accelerate one game. texts collects the sorted texts of shown views with a
 * given id, so assertions do not depend on row order.
 */
package cn.valnetia.gamemaster.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.valnetia.gamemaster.AppDriver;
import cn.valnetia.gamemaster.AppProcessRunner;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.accel.VpnPermissionHelper;
import cn.valnetia.gamemaster.data.DisplayGameListManager;
import cn.valnetia.gamemaster.data.SupportedGameManager;
import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;
import cn.valnetia.gamemaster.ui.gamelist.GameListFactory;

/** Games installed and added from the search results show in My games and can be accelerated from a shortcut. */
@RunWith(AppProcessRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowVpnServiceBuilder.class)
public class AddedGamesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    /** Installs the game as a device does (package manager, then PACKAGE_ADDED) and adds it from the search results. */
    private static void installAndAdd(AppDriver driver, String pkg, int uid, String label, String query)
            throws Exception {
        // The uid and label are set on the ApplicationInfo because the package manager reports
        // those to the app.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        // The search looks in the catalogue that the app asked the server for at its start.
        driver.runUntil("the game catalogue", () -> DisplayGameListManager.getInstance().getRequestState()
                == DisplayGameListManager.RequestState.SUCCESS, 15000);
        // The search runs only after the catalogue request has succeeded; otherwise the query
        // would find nothing to add.
        driver.start(StartedApp.intentFor(ActivitySearchGame.class));
        driver.step("type:edit_search_game=" + query);
        // Gives the search results time to load before the add button is looked up.
        driver.run(1500);
        driver.step("tap:frame_add_game");
        // Back closes the search screen so that the next step starts from the previous one.
        driver.step("back");
        driver.run(500);
    }

    private static void addTwoGames(AppDriver driver) throws Exception {
        // Each game gets its own uid. The labels differ from the names the list is later expected
        // to show, which are "Moonforge" and "Starfall Chronicle".
        installAndAdd(driver, "com.stubgames.starfall", 10123, "星落战记", "starfall");
        installAndAdd(driver, "com.stubgames.moonforge", 10124, "月铸", "moonforge");
    }

    /**
     * Walks the view tree depth first. A view that has the id and is shown adds its text, which
     * assumes it is a TextView, and its own children are not searched. Hidden matches add nothing.
     */
    private static List<String> texts(View view, int id) {
        List<String> result = new ArrayList<>();
        if (view.getId() == id && view.isShown()) {
            result.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(texts(((ViewGroup) view).getChildAt(i), id));
            }
        }
        // Sorting at every level leaves the final list in alphabetical order.
        Collections.sort(result);
        return result;
    }

    @Test
    public void myGamesListsTheAddedGamesAndRemovingOneLeavesTheOther() throws Exception {
        AppDriver driver = StartedApp.start();
        addTwoGames(driver);
        driver.step("tap:activity_main_tab_game_list");
        // Page 2 of the game list is the page whose fragment is read below as My games.
        GameListFactory.getAllGameList().selectPage(2);
        driver.run(1000);
        View myGames = GameListFactory.getFragment(2).getView();
        assertEquals(Arrays.asList("Moonforge", "Starfall Chronicle"), texts(myGames, R.id.text_game_name));

        driver.run(1000);
        // a long press on the list shows each row's remove button
        driver.step("hold:frame_normal_container");
        // find returns the first matching view, so this checks that at least the first row shows
        // its remove button.
        assertTrue(driver.find("frame_game_remove").isShown());
        // each row still shows which game its remove button is for
        assertEquals(Arrays.asList("Moonforge", "Starfall Chronicle"), texts(myGames, R.id.text_game_name));
        // Removes the game in the first row found; the assertions only count what remains.
        driver.step("tap:frame_game_remove");
        driver.run(1000);
        // the list stays in remove mode: one row is left
        assertEquals(1, texts(myGames, R.id.text_game_name).size());
        // The removal also reaches the manager, leaving one of the two games.
        assertEquals(1, SupportedGameManager.getInstance().getGames().size());
    }

    @Test
    public void shortcutIsRefusedWithoutGamesThenPinnedAndAcceleratesTheChosenGame() throws Exception {
        AppDriver driver = StartedApp.start();
        driver.start(StartedApp.intentFor(ActivityMore.class));
        driver.run(500);
        // No games have been added yet, so the app answers with the dialog text checked below
        // instead of pinning.
        driver.step("tap:text_create_shortcut");
        assertEquals(driver.current().getString(R.string.cannot_create_shortcut_when_no_games),
                ((TextView) driver.find("dialog_base_message")).getText().toString());
        // The first back closes the dialog and the second leaves the More screen.
        driver.step("back");
        driver.step("back");

        addTwoGames(driver);
        driver.start(StartedApp.intentFor(ActivityMore.class));
        driver.run(500);
        // After the two games are added, the same tap pins a shortcut, and exactly one must be
        // pinned.
        driver.step("tap:text_create_shortcut");
        List<ShortcutInfo> pinned = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class)
                .getPinnedShortcuts();
        assertEquals(1, pinned.size());

        // The launcher opens the shortcut's intent; the chosen game is tapped in its grid.
        driver.start(pinned.get(0).getIntent());
        driver.run(1000);
        // The label's parent's parent is taken as the grid, so this depends on how deep the label
        // sits in a grid item.
        AdapterView<?> grid = (AdapterView<?>) driver.find("shortcut_game_label").getParent().getParent();
        // Only the cell whose shown labels include "Moonforge" is clicked, with its index as both
        // position and id.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (texts(grid.getChildAt(i), R.id.shortcut_game_label).contains("Moonforge")) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        // Starting acceleration is asynchronous, so the looper runs in 200 ms steps for up to
        // forty seconds until the game is selected.
        long end = System.currentTimeMillis() + 40000;
        while (!SupportedGameManager.getInstance().findGame("com.stubgames.moonforge").isSelected()
                && System.currentTimeMillis() < end) {
            driver.run(200);
        }
        assertTrue("the chosen game accelerates",
                SupportedGameManager.getInstance().findGame("com.stubgames.moonforge").isSelected());
        // Acceleration also needs the VPN service to be running.
        assertTrue(VpnPermissionHelper.isVpnRunning());
    }
}
