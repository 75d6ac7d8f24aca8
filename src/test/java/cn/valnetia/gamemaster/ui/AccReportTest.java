/*
 * Runs the accel report screen against a session file written by the test. The test writes
 * yesterday's date-keyed file with two sessions of one game into the report directory. It opens
 * ActivityAccReport with the current time as an extra and runs the looper until the game list has
 * an adapter. It then checks that there is one game row and that the chart has two non-empty data
 * sets.
 */
package cn.valnetia.gamemaster.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.format.DateUtils;
import android.support.v7.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileWriter;

import cn.valnetia.gamemaster.AppDriver;
import cn.valnetia.gamemaster.security.AlarmScheduler;
import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;

/** The accel report shows the sessions recorded on the days before and draws their before/after delay lines. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowVpnServiceBuilder.class)
public class AccReportTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the whole class, before any test starts the app.
        StubServer.start(0);
    }

    @Test
    public void weekReportShowsTheRecordedSessionsAndItsChartHasBothLines() throws Exception {
        AppDriver driver = StartedApp.start();
        // yesterday's sessions of one game, in the file and format the effect recorder keeps them
        long now = System.currentTimeMillis();
        // mkdirs is needed because the report directory does not exist in a fresh app files
        // directory.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "acc_effect_report_new");
        dir.mkdirs();
        // Both sessions share one package and differ only in accTime, which is filled in below as
        // 1800 and 1200. They should therefore group into one game row. Each has four after and
        // four before delay values.
        String session = "ReturnCode=0,Packagename=com.stubgames.starfall,appLabel=Starfall,serverName=Asia,"
                + "PCTOfAcce=40,AvgTimeDelay=80,PacketLossRate=2,LagCount=1,AccMode=1,accTime=%d,"
                + "afterDelayArray=60|62|58|61,beforDelayArray=120|130|110|125,avgDelayInterval=60";
        // The file name is formatDateKey of one day before now, and the two records are joined by
        // ";;".
        try (FileWriter out = new FileWriter(new File(dir, AlarmScheduler.formatDateKey(now - DateUtils.DAY_IN_MILLIS)))) {
            out.write(String.format(session, 1800) + ";;" + String.format(session, 1200));
        }
        driver.start(StartedApp.intentFor(ActivityAccReport.class)
                .putExtra("cn.valnetia.gamemaster.intent.from.which", String.valueOf(now)));
        RecyclerView games = (RecyclerView) driver.find("acc_game_recycler_view");
        // The adapter is set only after the report loads, so the looper runs in 200 ms steps for
        // up to ten seconds of wall time; if it never appears, getItemCount below throws on null.
        long end = System.currentTimeMillis() + 10000;
        while (games.getAdapter() == null && System.currentTimeMillis() < end) {
            driver.run(200);
        }
        assertEquals("one game's sessions", 1, games.getAdapter().getItemCount());
        LineChart chart = (LineChart) driver.find("chart1");
        // One set comes from the before-delay values and one from the after-delay values; each
        // must have at least one entry.
        assertEquals("before and after lines", 2, chart.getData().getDataSets().size());
        for (ILineDataSet set : chart.getData().getDataSets()) {
            assertTrue(set.getEntryCount() > 0);
        }
    }
}
