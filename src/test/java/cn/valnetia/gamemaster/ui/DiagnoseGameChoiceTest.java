/*
 * Runs the network diagnosis with a game chosen in its dialog. Two catalogue games are installed
 * before the app starts. The test calls showGameList on the ready screen directly, then picks the
 * first row of the dialog's list that has a name and confirms it. It waits for the diagnosis and
 * then its result screen, and expects the chosen name in text_game_name.
 */
package cn.valnetia.gamemaster.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;

import cn.valnetia.gamemaster.AppDriver;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;

/** The game chosen in the network diagnosis' game dialog is the game of the diagnosis and its result screen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowVpnServiceBuilder.class)
public class DiagnoseGameChoiceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    @Test
    public void theGameChosenInTheDialogIsNamedOnTheResultScreen() throws Exception {
        // two games of the catalogue installed on the device
        String[] games = {"com.stubgames.starfall", "com.stubgames.riverkart"};
        // Each package gets a different uid, 10123 and 10124.
        for (int i = 0; i < games.length; i++) {
            PackageInfo info = new PackageInfo();
            info.packageName = games[i];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = games[i];
            info.applicationInfo.uid = 10123 + i;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        AppDriver driver = StartedApp.start();
        // Gives the started app time to take in the installed games before the ready screen opens.
        driver.run(3000);
        // driver.start returns the activity it started, so its method can be called directly.
        ActivityGameSpeedDiagnoseReady ready =
                (ActivityGameSpeedDiagnoseReady) driver.start(StartedApp.intentFor(ActivityGameSpeedDiagnoseReady.class));
        // what the ready screen does once its steps have run
        ready.showGameList();
        // Lets the game dialog open and lay out its rows.
        driver.run(3000);

        // the first game row of the dialog's wheel (blank rows pad its ends), tapped and confirmed
        RecyclerView rows = (RecyclerView) driver.find("dialog_problem_game_select_rv");
        // The loop has no upper bound: if no row has a name, getChildAt returns null and the test
        // fails with an exception instead of looping.
        View row = rows.getChildAt(0);
        for (int i = 1; ((TextView) row.findViewById(R.id.game_name)).getText().length() == 0; i++) {
            row = rows.getChildAt(i);
        }
        // The name is read before the tap so the result screen can be compared with what was
        // chosen.
        String game = ((TextView) row.findViewById(R.id.game_name)).getText().toString();
        row.performClick();
        driver.run(1000);
        driver.step("tap:dialog_problem_game_select_confirm_button");

        // The diagnosis screen must appear within five seconds, and the result may take up to
        // sixty seconds.
        driver.runUntil(ActivityGameSpeedDiagnosis.class, 5000);
        driver.runUntil(ActivityGameSpeedDiagnoseResult.class, 60000);
        assertEquals(game, ((TextView) driver.find("text_game_name")).getText().toString());
    }
}
