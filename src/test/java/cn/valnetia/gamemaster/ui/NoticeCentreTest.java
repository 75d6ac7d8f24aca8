/*
 * Signs in, opens the last tab of the main grid, closes the picture ad over it and opens the
 * message page. It then waits for the refresh toast and for rows in the list before checking which
 * notices the server sent for a user without VIP. Tapping the first row must open the notice page
 * with that notice's content. The server starts once for the class, and every wait steps the
 * paused looper rather than sleeping.
 */
package cn.valnetia.gamemaster.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.notice.NoticeManager;
import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;
import cn.valnetia.gamemaster.ui.store.SignedIn;

/** The message centre lists the server's notices for the user's status; a tapped one opens its detail. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowVpnServiceBuilder.class)
public class NoticeCentreTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    @Test
    public void meTabMessagesListTheServersNoticesForTheUsersStatusAndOpenOne() throws Exception {
        SignedIn app = SignedIn.start();
        GridView tabs = (GridView) app.driver.find("tabs");
        // The last grid position is the me tab: with five tabs, for example, the count is 5 and
        // the index is 4.
        int me = tabs.getAdapter().getCount() - 1;
        tabs.performItemClick(tabs.getChildAt(me), me, 0);
        app.driver.run(1000);
        // the server's picture ad shows over the tab first; the user closes it
        app.driver.runUntil("the picture ad", () -> app.driver.showingDialog() != null, 15000);
        app.driver.step("tap:view_close_button");
        // Clears the toasts shown so far, so the check below sees only the message page's own
        // refresh toast.
        ShadowToast.reset();
        app.driver.step("tap:button_message");
        app.driver.runUntil(ActivityMessage.class, 5000);

        // a user without VIP (status 1): the notices for "1,2,3,4,5" and "1", not the one for VIP members ("2,4")
        ListView list = (ListView) app.driver.find("list_notice_record");
        String refreshed = list.getContext().getString(R.string.toast_text_refresh_succeed);
        // The test waits for both the toast and a laid-out row, so that getChildAt(0) below has a
        // view to read.
        app.runUntil("the server's notices", () -> refreshed.equals(ShadowToast.getTextOfLatestToast())
                && list.getChildCount() > 0, 15000);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getChildAt(0);
        assertEquals("Welcome to the stand-in server", ((TextView) first.findViewById(R.id.text_title)).getText().toString());
        assertEquals("Try VIP free", ((NoticeManager.MessageItem) list.getAdapter().getItem(1)).title);

        // Clicking position 0 with its row view acts as a tap on the welcome notice.
        list.performItemClick(first, 0, 0);
        app.driver.runUntil(ActivityNotice.class, 5000);
        assertEquals("Accounts, points and VIP here come from this machine's server.",
                ((TextView) app.driver.find("text_notice_content")).getText().toString());
    }
}
