/*
 * Runs the message centre's list and its swipe-to-delete. Two type-6 messages are recorded through
 * NoticeManager before ActivityMessage opens. The test waits for the refresh toast and for rows to
 * appear. It then drags the first row left with raw touch events and expects the row to scroll.
 * Clicking the first child of the row's last child must leave one row in the list and one item in
 * the manager.
 */
package cn.valnetia.gamemaster.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import cn.valnetia.gamemaster.AppDriver;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.notice.NoticeManager;
import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;

/** The message centre lists the messages the app recorded; a swipe reveals a row's delete item, which deletes it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowVpnServiceBuilder.class)
public class MessageCentreTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    @Test
    public void messageCentreListsMessagesAndASwipeRevealsTheDeleteItem() throws Exception {
        AppDriver driver = StartedApp.start();
        // two day-report messages, as the report alarm records them
        NoticeManager.getInstance().addMessage(RuntimeEnvironment.getApplication(), 6, "report 1", "", "1");
        NoticeManager.getInstance().addMessage(RuntimeEnvironment.getApplication(), 6, "report 2", "", "2");
        driver.start(StartedApp.intentFor(ActivityMessage.class));
        // the list is loaded again once the server's notices are in: the swipe waits for it
        String refreshed = RuntimeEnvironment.getApplication().getString(R.string.toast_text_refresh_succeed);
        // The toast alone is not enough: the rows must also be laid out before the swipe can
        // target one.
        driver.runUntil("the refresh", () -> refreshed.equals(ShadowToast.getTextOfLatestToast())
                && ((ListView) driver.find("list_others_records")).getChildCount() > 0, 15000);
        ListView list = (ListView) driver.find("list_others_records");
        assertEquals(2, list.getAdapter().getCount());

        // swipe the first row to the left: its delete item slides in
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        // The drag starts 20 px inside the right edge at the vertical middle of the first row.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 20;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 10 ms apart, 40 px each, carry the finger 400 px left. The up event then lands
        // at x - 400 at 120 ms.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 40, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 400, y, 0));
        driver.run(200);
        // A positive scrollX means the row content has moved aside to show the delete item.
        assertTrue("the row slid open", row.getScrollX() > 0);

        // The delete item is taken from the row's last child, where the swipe revealed it.
        View delete = ((ViewGroup) row.getChildAt(row.getChildCount() - 1)).getChildAt(0);
        delete.performClick();
        driver.run(500);
        // The list is looked up again after the delete, in case the view has been replaced.
        list = (ListView) driver.find("list_others_records");
        assertEquals(1, list.getAdapter().getCount());
        // Items of type 7 are left out of the count, so the two type-6 messages minus the deleted
        // one leave 1.
        assertEquals(1, NoticeManager.getInstance().getItems().withoutType(7).size());
    }
}
