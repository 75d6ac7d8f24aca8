/*
 * Opens the free VIP centre and steps the looper in 100 ms slices, for up to 15 seconds, until the
 * task list has two laid-out rows. It then reads each row's reward and checks that they read "4"
 * then "2" and that the second row's progress reads "0/3".
 */
package cn.valnetia.gamemaster.ui.freeVip;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.valnetia.gamemaster.AppDriver;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;

/** The free VIP centre lists the server's watch-ad tasks, one laid-out row each. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class FreeVipCenterTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    @Test
    public void centreListsTheServersWatchAdTasks() throws Exception {
        AppDriver driver = AppDriver.startApp();
        driver.start(new Intent(RuntimeEnvironment.getApplication(), ActivityFreeVipCenter.class));
        ListView list = (ListView) driver.find("task_list");
        long end = System.currentTimeMillis() + 15000;
        // The loop waits on laid-out children rather than the adapter count, so the rows' text
        // views exist to be read.
        while (list.getChildCount() < 2 && System.currentTimeMillis() < end) {
            driver.run(100);
        }
        // rows by descending taskNum: the 4-hour task, then the 2-hour one
        List<String> rewards = new ArrayList<>();
        // Only laid-out children are read, so a row off screen would be missing from the list.
        for (int i = 0; i < list.getChildCount(); i++) {
            rewards.add(((TextView) list.getChildAt(i).findViewById(R.id.text_reward)).getText().toString());
        }
        assertEquals(Arrays.asList("4", "2"), rewards);
        // The second row's progress starts at zero out of three.
        assertEquals("0/3", ((TextView) list.getChildAt(1).findViewById(R.id.text_progress)).getText().toString());
    }
}
