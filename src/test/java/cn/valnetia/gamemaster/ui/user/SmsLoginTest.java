package cn.valnetia.gamemaster.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;
import cn.valnetia.gamemaster.ui.ActivityUserAccount;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = {ShadowVpnServiceBuilder.class, ShadowInstantScroller.class})
public class SmsLoginTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    @Test
    public void codeFromTheOutboxLogsInAndVipCheckKeepsTheLogin() throws Exception {
        AccountScreens app = new AccountScreens().start();
        app.smsLogin("13800138001");

        assertTrue("logged in", AccountManager.isLoggedIn());
        assertEquals(StubServer.get().userIdOf("13800138001"), AccountManager.getInstance().getUserId());
        // the VIP check through the VPN service and the engine answers within its 10 s: the login stays
        app.driver.run(11000);
        assertTrue("still logged in after the identify timeout", AccountManager.isLoggedIn());
        assertNull("no identify error dialog", app.driver.showingDialog());
        assertFalse("the account screen closed", app.current() instanceof ActivityUserAccount);
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        AccountScreens app = new AccountScreens().start();
        app.askCode("13800138002");
        String code = StubServer.get().lastCode("13800138002");
        assertNotNull("the code went to the outbox", code);
        String wrong = String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
        app.typeCode("verify_code_edittext", wrong);

        assertFalse(AccountManager.isLoggedIn());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.account_message_verify_code_error),
                ShadowToast.getTextOfLatestToast());
        assertTrue("still on the code screen", app.current() instanceof ActivityUserAccount);
    }
}
