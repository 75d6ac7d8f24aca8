/*
 * Robolectric tests of the task centre and the points history against the stub server, each
 * starting from a fresh signed-in user made by SignedIn.start. Both first wait for the 10 points
 * of the automatic check-in, so that later point totals and record counts are exact. The first
 * watches the reward video from the task list. The second makes two video records through the
 * server and pages the history to its end.
 */
package cn.valnetia.gamemaster.ui.user;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;

import java.util.List;

import cn.valnetia.gamemaster.AppProcessRunner;
import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;
import cn.valnetia.gamemaster.ui.store.SignedIn;

/** The task centre and the points history against the replacement server. */
@RunWith(AppProcessRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class TaskCenterPointsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    @Test
    public void watchingTheRewardVideoAddsItsPoints() throws Exception {
        SignedIn s = SignedIn.start();
        // the app signs in by itself after login (AutoCheckin): 10 points
        s.runUntil("signed in", () -> StubServer.get().points(s.userId) == 10, 15000);
        s.driver.start(new Intent(RuntimeEnvironment.getApplication(), ActivityTaskCenter.class));
        // The row names come from the server; the test waits until the video task's row is shown.
        s.runUntil("tasks listed", () -> s.rowTexts("text_name").contains("看视频"), 15000);
        List<String> names = s.rowTexts("text_name");

        // The row is located by its name's index in the list, so the test does not depend on the
        // order of the tasks.
        s.row(names.indexOf("看视频")).findViewById(cn.valnetia.gamemaster.R.id.text_action).performClick();
        s.driver.run(1000);
        // A dialog may appear after the tap; if one shows, its positive button goes ahead, and
        // otherwise nothing is tapped.
        if (s.driver.showingDialog() != null) {
            s.driver.step("tap:dialog_base_positive");
        }
        // 30 is the 10 check-in points plus 20 for the video; the wait allows 60 s for the video
        // flow.
        s.runUntil("video watched and points added", () -> StubServer.get().points(s.userId) == 30, 60000);
    }

    @Test
    public void pointsHistoryPagesToItsEnd() throws Exception {
        SignedIn s = SignedIn.start();
        // the app signs in by itself after login (AutoCheckin); two videos follow
        s.runUntil("signed in", () -> StubServer.get().points(s.userId) == 10, 15000);
        // Two finished videos on top of the check-in give three history records.
        s.finishTask("watch_video");
        s.finishTask("watch_video");
        s.driver.start(new Intent(RuntimeEnvironment.getApplication(), ActivityUserPointsHistory.class));
        // Waits until all three records are listed: two videos and one check-in.
        s.runUntil("records listed", () -> s.rowTexts("text_title").size() == 3, 15000);
        List<String> titles = s.rowTexts("text_title");
        // Newest first, so a video comes at index 0 and the check-in, the oldest, at index 2.
        assertEquals("newest first", "看视频", titles.get(0));
        assertEquals("每日签到", titles.get(2));

        // the next page (before the oldest record) is empty: the list says there is no more
        s.scrollToEnd();
        android.widget.ListView list = (android.widget.ListView) s.driver.current().findViewById(android.R.id.list);
        // The footer of the list's LoadMoreAdapter shows the loading state of further pages.
        android.view.View footer = ((cn.valnetia.gamemaster.ui.adapter.LoadMoreAdapter<?>) list.getAdapter()).getFooterView();
        String noMore = RuntimeEnvironment.getApplication().getString(cn.valnetia.gamemaster.R.string.points_hirstory_nodata);
        // The footer text turns into the no-data string once the empty page has arrived.
        s.runUntil("no more records", () -> noMore.equals(
                ((android.widget.TextView) footer.findViewById(cn.valnetia.gamemaster.R.id.text)).getText().toString()), 15000);
        // The empty page added no rows.
        assertEquals(3, s.rowTexts("text_title").size());
    }
}
