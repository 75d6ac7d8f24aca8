/*
 * Pages through order history against the stub server, starting from a signed-in user with no
 * orders. The test first checks the empty state, then creates 23 orders through the app's own
 * PayOrdersApi and reopens the history. The first load must show 20 rows, and scrolling to the end
 * must bring in the other 3. SignedIn supplies the login, the paused-looper driving and the row
 * reading; the server is started once for the class before that.
 */
package cn.valnetia.gamemaster.ui.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.pay.order.PayOrdersApi;
import cn.valnetia.gamemaster.AppProcessRunner;
import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;

import com.dalvolin.common.network2.HttpResponseHandler;

@RunWith(AppProcessRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class OrderHistoryTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before any test, so every SignedIn.start in this class signs in against this
        // same server.
        StubServer.start(0);
    }

    @Test
    public void historyPagesTwentyOrdersAtATime() throws Exception {
        SignedIn s = SignedIn.start();
        // no orders yet: once the server's empty list is in, the empty view says so
        ShadowToast.reset();
        s.driver.start(new Intent(RuntimeEnvironment.getApplication(), ActivityHistoryOrders.class));
        String refreshed = RuntimeEnvironment.getApplication().getString(R.string.toast_text_refresh_succeed);
        // The success toast is the only signal that the server's empty answer has been applied;
        // the empty view is checked only after it.
        s.runUntil("empty list loaded", () -> refreshed.equals(ShadowToast.getTextOfLatestToast()), 15000);
        TextView empty = (TextView) s.driver.find("empty_view");
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.order_history_empty), empty.getText().toString());
        // Leaves the history screen so that the later start builds a new screen that loads the
        // list again.
        s.driver.step("back");

        // A one-element array so that the anonymous handler can count successes; its count is read
        // by the wait below.
        final int[] created = new int[1];
        // 23 is one full page of 20 plus 3, so the second page is partial and shows whether paging
        // stops at the end.
        for (int i = 0; i < 23; i++) {
            PayOrdersApi.submitOrders("vip_month", 1, false, UserIdentifier.getAccelToken(), new HttpResponseHandler(null, 0, 0) {
                @Override
                protected String getRequestTag() {
                    return null;
                }

                @Override
                protected void onSuccess(int code, byte[] body) {
                    created[0]++;
                }

                @Override
                protected void onComplete(int code, byte[] body) {
                    // Any call to onComplete is taken as a failed order and fails the test with
                    // the code it got.
                    throw new AssertionError("order not created: " + code);
                }
            });
        }
        s.runUntil("23 orders", () -> created[0] == 23, 20000);

        s.driver.start(new Intent(RuntimeEnvironment.getApplication(), ActivityHistoryOrders.class));
        // The first request must bring exactly 20 rows, which is the page size this test checks.
        s.runUntil("first page", () -> s.rowTexts("text_state").size() == 20, 15000);
        s.scrollToEnd();
        // Only reaching the list's end triggers the next request, which adds the remaining 3.
        s.runUntil("second page", () -> s.rowTexts("text_state").size() == 23, 15000);

        String unpaid = RuntimeEnvironment.getApplication().getString(R.string.order_state_unpaid);
        List<String> states = s.rowTexts("text_state");
        for (String state : states) {
            // The check is on the suffix, so a row may put other text before the unpaid state
            // name.
            assertTrue(state, state.endsWith(unpaid));
        }
        assertEquals(23, states.size());
        // each row's number (an id's first characters) tells its order apart
        assertEquals(23, new HashSet<>(s.rowTexts("text_order_id")).size());
    }
}
