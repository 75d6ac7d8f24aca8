/*
 * Runs three signed-in flows against the exchange centre, each with a fresh signed-in user.
 * openCentre starts the centre and waits until row names are listed, then returns them so that
 * tests can find coupons by index. One test checks that the server's coupons are listed. Another
 * checks that a redemption with 10 points is refused, succeeds after two video tasks, shows a code
 * and then appears in the history. The last checks that a gift redeemed after viewing the week
 * card keeps its page open.
 */
package cn.valnetia.gamemaster.ui.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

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

@RunWith(AppProcessRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class ExchangeCenterTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    private static List<String> openCentre(SignedIn s) throws Exception {
        s.driver.start(new Intent(RuntimeEnvironment.getApplication(), ActivityExchangeCenter.class));
        // The wait ends on the first non-empty list, and the names are read again for the return,
        // so they match the rows shown at that moment.
        s.runUntil("coupons listed", () -> !s.rowTexts("text_name").isEmpty(), 15000);
        return s.rowTexts("text_name");
    }

    @Test
    public void centreListsTheServersCoupons() throws Exception {
        SignedIn s = SignedIn.start();
        List<String> names = openCentre(s);
        assertTrue(names.toString(), names.contains("VIP 周卡"));
        assertTrue(names.toString(), names.contains("星落礼包"));
        assertTrue(names.toString(), names.contains("游戏下载券"));
    }

    @Test
    public void redeemingNeedsEnoughPoints() throws Exception {
        SignedIn s = SignedIn.start();
        List<String> names = openCentre(s);
        // The row is found by the name's index in the listed names, which relies on rows and names
        // sharing one order.
        s.row(names.indexOf("星落礼包")).performClick();
        s.driver.runUntil(ActivityGoodsDiscription.class, 10000);

        // a new account has only its automatic sign-in's 10 points: the server refuses (140) and the page offers
        // the task centre
        s.runUntil("signed in", () -> StubServer.get().points(s.userId) == 10, 15000);
        s.driver.step("tap:text_button");
        s.runUntil("refusal shown", () -> s.driver.showingDialog() != null, 10000);
        // The points stay at 10 after the refusal, so nothing was deducted.
        assertEquals(10, StubServer.get().points(s.userId));
        s.driver.step("back");

        s.finishTask("watch_video");
        s.finishTask("watch_video");
        // 10 points from the sign-in plus the two tasks make 50, so the tasks add 40 between them.
        assertEquals(50, StubServer.get().points(s.userId));

        s.driver.step("tap:text_button");
        // Falling from 50 back to 10 means the redemption spent 40 points.
        s.runUntil("points spent", () -> StubServer.get().points(s.userId) == 10, 10000);
        TextView code = (TextView) s.driver.find("text_exchange_code");
        // The code is awaited on its own, since it may fill in after the points change.
        s.runUntil("the coupon's code", () -> !code.getText().toString().trim().isEmpty(), 10000);
        assertNotNull(code.getText());
        assertFalse("the coupon's code shows", code.getText().toString().trim().isEmpty());

        // "my coupons" lists it
        s.driver.start(new Intent(RuntimeEnvironment.getApplication(), ActivityExchangeHistory.class));
        s.runUntil("history listed", () -> s.rowTexts("text_name").contains("星落礼包"), 15000);
    }

    @Test
    public void aGiftExchangedAfterViewingTheWeekCardKeepsItsPage() throws Exception {
        SignedIn s = SignedIn.start();
        s.runUntil("signed in", () -> StubServer.get().points(s.userId) == 10, 15000);
        s.finishTask("watch_video");
        s.finishTask("watch_video");
        List<String> names = openCentre(s);
        s.row(names.indexOf("VIP 周卡")).performClick();
        s.driver.runUntil(ActivityGoodsDiscription.class, 10000);
        s.driver.step("back");
        s.runUntil("the centre in front", () -> s.driver.current() instanceof ActivityExchangeCenter, 10000);

        // The names are read again from the rows shown now that the centre is back in front.
        s.row(s.rowTexts("text_name").indexOf("星落礼包")).performClick();
        Activity page = s.driver.runUntil(ActivityGoodsDiscription.class, 10000);
        s.driver.step("tap:text_button");
        s.runUntil("points spent", () -> StubServer.get().points(s.userId) == 10, 10000);
        // The extra 1.5 seconds give the page time to close on its own if it were going to.
        s.driver.run(1500);
        assertFalse("the gift's page stays open with its code", page.isFinishing());
    }
}
