package cn.valnetia.gamemaster.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowVpnService;

import cn.valnetia.gamemaster.AppDriver;
import cn.valnetia.gamemaster.AppProcessRunner;
import cn.valnetia.gamemaster.AccelSettings;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.popup.AccelModeManager;
import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;

/**
 * The screens beside acceleration, reached from the started app: the message centre, the search page's history
 * and the accel mode page.
 */
@RunWith(AppProcessRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowVpnServiceBuilder.class)
public class AccelSideScreensTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    static AppDriver startApp() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        AppDriver.registerVpnService();
        AppDriver driver = new AppDriver(null);
        driver.startLauncher();
        driver.run(500);
        driver.step("tap:dialog_base_positive");
        driver.runUntil(ActivityMain.class, 20000);
        return driver;
    }

    private static Intent intentFor(Class<?> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    @Test
    public void messageCentreListsTheServersMessagesAndASwipeDeletesOne() throws Exception {
        AppDriver driver = startApp();
        driver.start(intentFor(ActivityMessage.class));
        ListView list = (ListView) driver.find("list_others_records");
        long end = System.currentTimeMillis() + 20000;
        while ((list.getAdapter() == null || list.getAdapter().getCount() < 2) && System.currentTimeMillis() < end) {
            driver.run(200);
            list = (ListView) driver.find("list_others_records");
        }
        assertEquals("the server's two messages", 2, list.getAdapter().getCount());
        driver.run(300);

        // swipe the first row to the left: its delete item slides in
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 20;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 40, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 400, y, 0));
        driver.run(200);
        assertTrue("the row slid open", row.getScrollX() > 0);

        View delete = ((ViewGroup) row.getChildAt(row.getChildCount() - 1)).getChildAt(0);
        delete.performClick();
        driver.run(500);
        list = (ListView) driver.find("list_others_records");
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void searchHistoryTagsWrapIntoRows() throws Exception {
        AppDriver driver = startApp();
        for (String s : new String[]{"starfall chronicle", "river kart", "moonforge", "tile bloom", "grid legends",
                "星落战记"}) {
            ConfigManager.getInstance().addSearchHistory(s);
        }
        driver.start(intentFor(ActivitySearchGame.class));
        driver.run(500);
        RecyclerView history = (RecyclerView) driver.find("recycler_history_search");
        assertTrue(history.getChildCount() > 2);
        int rows = 1;
        for (int i = 1; i < history.getChildCount(); i++) {
            View prev = history.getChildAt(i - 1);
            View cur = history.getChildAt(i);
            assertTrue("inside the width", cur.getRight() <= history.getWidth() - history.getPaddingRight());
            if (cur.getTop() > prev.getTop()) {
                rows++;
                assertEquals("a new row starts at the left", history.getPaddingLeft(), cur.getLeft()
                        - ((RecyclerView.LayoutParams) cur.getLayoutParams()).leftMargin);
            } else {
                assertEquals("same row", prev.getTop(), cur.getTop());
                assertTrue("left to right", cur.getLeft() >= prev.getRight());
            }
        }
        assertTrue("tags wrap: " + rows, rows >= 2);
    }

    @Test
    public void advancedModeAsksAGuestToLogInAndStaysOrdinary() throws Exception {
        AppDriver driver = startApp();
        driver.start(intentFor(ActivityAccelMode.class));
        driver.run(500);
        driver.step("tap:using_layout_accel_mode_testb");
        assertNotNull("the login guide shows", driver.showingDialog());
        assertEquals(AccelSettings.AccelMode.ACCEL_MODE_ORDINARY, AccelModeManager.getInstance().getAccelMode());
    }
}
