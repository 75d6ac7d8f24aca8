package cn.valnetia.gamemaster.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;

import java.util.List;

import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;
import cn.valnetia.gamemaster.ui.store.SignedIn;

/** The task centre and the points history against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = {ShadowVpnServiceBuilder.class, ShadowInstantScroller.class})
public class TaskCenterPointsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    @Test
    public void claimingTheSignInTaskAddsPoints() throws Exception {
        SignedIn s = SignedIn.start();
        s.driver.start(new Intent(RuntimeEnvironment.getApplication(), ActivityTaskCenter.class));
        s.runUntil("tasks listed", () -> s.rowTexts("text_name").contains("每日签到"), 15000);
        List<String> names = s.rowTexts("text_name");

        s.row(names.indexOf("每日签到")).findViewById(cn.valnetia.gamemaster.R.id.text_action).performClick();
        s.runUntil("points added", () -> StubServer.get().points(s.userId) == 10, 10000);
    }

    @Test
    public void pointsHistoryPagesToItsEnd() throws Exception {
        SignedIn s = SignedIn.start();
        s.finishTask("sign_in");
        s.finishTask("watch_video");
        s.driver.start(new Intent(RuntimeEnvironment.getApplication(), ActivityUserPointsHistory.class));
        s.runUntil("records listed", () -> s.rowTexts("text_title").size() == 2, 15000);
        List<String> titles = s.rowTexts("text_title");
        assertEquals("newest first", "看视频", titles.get(0));
        assertEquals("每日签到", titles.get(1));

        // the next page (before the oldest record) is empty: the list says there is no more
        s.scrollToEnd();
        s.driver.run(2000);
        assertEquals(2, s.rowTexts("text_title").size());
        assertTrue(s.driver.find("list").isShown());
    }
}
