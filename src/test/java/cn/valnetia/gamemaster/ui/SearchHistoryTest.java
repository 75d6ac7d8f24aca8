/*
 * Seeds six search terms into ConfigManager's history, opens the search page and walks the history
 * list's laid-out children in order to check a flowing layout. Each child must end inside the
 * list's padded width. A child lower than the one before starts a new row flush with the left
 * padding; otherwise it sits on the same top, to the right of the one before. At least two rows
 * must result.
 */
package cn.valnetia.gamemaster.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;

import cn.valnetia.gamemaster.AppDriver;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;

/** The search page lays its history tags in wrapping rows. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowVpnServiceBuilder.class)
public class SearchHistoryTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    @Test
    public void searchHistoryTagsWrapIntoRows() throws Exception {
        AppDriver driver = StartedApp.start();
        for (String s : new String[]{"starfall chronicle", "river kart", "moonforge", "tile bloom", "grid legends",
                "星落战记"}) {
            // History is written before the page starts, so the page reads it when it first binds.
            ConfigManager.getInstance().addSearchHistory(s);
        }
        driver.start(StartedApp.intentFor(ActivitySearchGame.class));
        driver.run(500);
        RecyclerView history = (RecyclerView) driver.find("recycler_history_search");
        // More than two children are required so that the walk compares several pairs.
        assertTrue(history.getChildCount() > 2);
        int rows = 1;
        for (int i = 1; i < history.getChildCount(); i++) {
            View prev = history.getChildAt(i - 1);
            View cur = history.getChildAt(i);
            assertTrue("inside the width", cur.getRight() <= history.getWidth() - history.getPaddingRight());
            if (cur.getTop() > prev.getTop()) {
                rows++;
                // The child's left margin is taken off before comparing: with padding 16 and
                // margin 8, a child at left 24 gives 16 and passes.
                assertEquals("a new row starts at the left", history.getPaddingLeft(), cur.getLeft()
                        - ((RecyclerView.LayoutParams) cur.getLayoutParams()).leftMargin);
            } else {
                assertEquals("same row", prev.getTop(), cur.getTop());
                assertTrue("left to right", cur.getLeft() >= prev.getRight());
            }
        }
        assertTrue("tags wrap: " + rows, rows >= 2);
    }
}
