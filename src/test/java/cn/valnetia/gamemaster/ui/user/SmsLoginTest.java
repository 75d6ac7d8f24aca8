/*
 * Robolectric tests of SMS-code login against the stub server. The first test asks for a code,
 * reads it from the server's outbox and types a wrong one first. It then types the right one,
 * which registers the new phone, logs in, claims the VIP trial and closes the account screen. The
 * second logs in, deletes the session on the server over plain HTTP, then opens the points history
 * to see the app ask for a new login.
 */
package cn.valnetia.gamemaster.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import cn.valnetia.gamemaster.AppProcessRunner;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.guidedialog.VipFreeUseDialog;
import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;
import cn.valnetia.gamemaster.ui.ActivityUserAccount;

@RunWith(AppProcessRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class SmsLoginTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    /**
     * LoginFragment2 asks for a code, VerifyCodeFragment refuses a wrong one, then registers and logs in the new phone
     * (under the fixed flags every login entry leads here, RegisterFragment is not reached); the VIP check keeps the login.
     */
    @Test
    public void wrongCodeRefusedThenCodeFromOutboxLogsIn() throws Exception {
        String phone = "13800138001";
        AccountScreens app = new AccountScreens().start();
        // A phone with no account proves that the code login itself registers it.
        assertNull("no account yet: the code login registers it", StubServer.get().userIdOf(phone));
        app.askCode(phone);
        // The server keeps the last code sent to each phone, so the test reads it instead of an
        // SMS.
        String code = StubServer.get().lastCode(phone);
        assertNotNull("the code went to the outbox", code);

        // A wrong code of the same four-digit form: the code plus one, wrapped at 10000 and
        // zero-padded, so "0420" gives "0421" and "9999" gives "0000".
        app.typeCode("verify_code_edittext", String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        String refused = RuntimeEnvironment.getApplication().getString(R.string.account_message_verify_code_error);
        // A refusal shows only as a toast, so the wait compares the latest toast text with the
        // resource.
        app.driver.runUntil("the code refused", () -> refused.equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertFalse(AccountManager.isLoggedIn());
        assertTrue("still on the code screen", app.current() instanceof ActivityUserAccount);

        // The same code field is reused; the right code now registers and logs in.
        app.typeCode("verify_code_edittext", code);
        app.waitLoggedIn(8000);
        assertTrue("logged in", AccountManager.isLoggedIn());
        assertEquals(StubServer.get().userIdOf(phone), AccountManager.getInstance().getUserId());
        // the VIP check through the VPN service and the engine found a new account: its free trial is claimed
        app.waitDialog(VipFreeUseDialog.class, 10000);
        app.driver.step("tap:dialog_i_know");
        // Closing the trial dialog ends the flow and the account screen.
        app.driver.runUntil("the account screen closed", () -> !(app.current() instanceof ActivityUserAccount), 15000);
        assertTrue("trial VIP confirmed", UserIdentifier.isVipValid());
        assertFalse("the account screen closed", app.current() instanceof ActivityUserAccount);
        // Runs the app 11 s, past the VIP identify timeout, to prove that the timeout does not log
        // the user out.
        app.driver.run(11000);
        assertTrue("still logged in after the identify timeout", AccountManager.isLoggedIn());
    }

    /** A session request (the points history) whose session the server removed gets 401: the user is asked to log in. */
    @Test
    public void removedSessionAsksToLogInAgain() throws Exception {
        AccountScreens app = new AccountScreens().start();
        app.smsLogin("13800138002");
        // Deletes the session on the server by its access token, leaving the app holding a token
        // the server no longer knows.
        HttpURLConnection delete = (HttpURLConnection) new URL(StubServer.get().plainUrl() + "/api/v2/android/sessions/"
                + AccountManager.getInstance().getToken().getAccessToken()).openConnection();
        delete.setRequestMethod("DELETE");
        // A 200 confirms the server removed the session before the app uses it.
        assertEquals(200, delete.getResponseCode());
        // The points history makes a session request, which the server now answers with 401.
        app.driver.start(new Intent(app.main, ActivityUserPointsHistory.class));
        // Any dialog ends the wait; the next assert checks that it is the login-unavailable
        // message.
        app.driver.runUntil("asked to log in", () -> app.driver.showingDialog() != null, 15000);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_unavailable),
                ((TextView) app.driver.find("dialog_base_message")).getText().toString());
    }
}
