/*
 * Robolectric tests of the password screens against the stub server, each test on its own phone
 * number. Every test logs in by SMS code, sets or resets a password through the two-step
 * code-then-password screen, logs out and logs in with the password. The two private helpers hold
 * the shared steps and need an AccountScreens already started: submitNewPassword finishes step
 * two, and passwordLogin opens the login screen and submits phone and password. The last test
 * drives ActivityUserAccount directly to check that the password login page survives recreation.
 */
package cn.valnetia.gamemaster.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import cn.valnetia.gamemaster.AppProcessRunner;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.security.AccountGate;
import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;
import cn.valnetia.gamemaster.ui.ActivityUserAccount;
import cn.valnetia.gamemaster.usersetting.ActivityUserSetting;

@RunWith(AppProcessRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class PasswordTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    /** Step two of the reset/set password screen: the new password typed and submitted. */
    private static void submitNewPassword(AccountScreens app, String password) throws Exception {
        // Submits step one, the code form that the caller filled with formCode.
        app.driver.step("tap:text_button");
        // Step two is worked inside layout_step_02 because its button shares the id text_button
        // with step one's, which the tap above used.
        View stepTwo = app.driver.find("layout_step_02");
        ((TextView) stepTwo.findViewById(R.id.edit_password)).setText(password);
        stepTwo.findViewById(R.id.text_button).performClick();
        // Leaving ActivityUserAccount is the sign the new password was accepted; the wait gives up
        // after 15 s.
        app.driver.runUntil("the account screen closed", () -> !(app.current() instanceof ActivityUserAccount), 15000);
    }

    /** Password login (PasswordLoginFragment, from the title link of LoginFragment2). */
    private static void passwordLogin(AccountScreens app, String phone, String password) throws Exception {
        // The next line waits for ActivityUserAccount, which is expected to come up after the
        // prompt is reset.
        AccountGate.resetPrompt(app.main);
        app.driver.runUntil(ActivityUserAccount.class, 5000);
        app.driver.step("tap:text_password_login");
        app.driver.step("type:edit_phone_number=" + phone);
        app.driver.step("type:edit_password=" + password);
        app.driver.step("tap:text_button");
        // Waits for the login, but does not fail the caller's later checks by itself; the
        // wrong-password path relies on the toast wait that follows.
        app.waitLoggedIn(6000);
    }

    /**
     * ActivityUserSetting's password item (no password yet: set by code), then logout and password login: a wrong
     * password and a frozen account each show their message.
     */
    @Test
    public void setPasswordThenPasswordLoginRefusesAWrongOne() throws Exception {
        String phone = "13700137001";
        AccountScreens app = new AccountScreens().start();
        app.smsLogin(phone);
        app.openMore();
        app.driver.step("tap:user_account_settings_layout");
        app.driver.runUntil(ActivityUserSetting.class, 3000);
        app.driver.step("tap:item_password");
        app.driver.runUntil(ActivityUserAccount.class, 3000);
        app.formCode(phone, false);
        submitNewPassword(app, "abc12345");

        // After logout the password just set must be used, since the SMS session is gone.
        app.logout();
        assertFalse("logged out", AccountManager.isLoggedIn());
        // abc12346 differs from the password set above only in its last digit.
        passwordLogin(app, phone, "abc12346");
        String wrong = app.main.getString(R.string.account_message_account_password_error);
        // Toasts are the only sign of refusal here, so the latest toast text is compared with the
        // string resource until it matches or 15 s pass.
        app.driver.runUntil("the password refused", () -> wrong.equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertFalse("a wrong password is refused", AccountManager.isLoggedIn());
        // The screen still holds the typed phone, so only the right password is typed and
        // resubmitted against the now frozen account.
        StubServer.get().setFrozen(phone, true);
        app.driver.step("type:edit_password=abc12345");
        app.driver.step("tap:text_button");
        String frozen = app.main.getString(R.string.account_message_be_frozen);
        app.driver.runUntil("the account frozen", () -> frozen.equals(ShadowToast.getTextOfLatestToast()), 15000);
        // Unfrozen again, the same typed phone and password are submitted once more and must log
        // in.
        StubServer.get().setFrozen(phone, false);
        app.driver.step("tap:text_button");
        app.waitLoggedIn(6000);
        assertEquals(StubServer.get().userIdOf(phone), AccountManager.getInstance().getUserId());
        // Runs the app 11 s so the VIP check after login completes; the two asserts then show it
        // neither logged out nor left VIP invalid.
        app.driver.run(11000);
        assertTrue("the VIP check kept the login", AccountManager.isLoggedIn());
        assertTrue(UserIdentifier.isVipValid());
    }

    /** Logged out, "forgot password" on the password login resets it by code and logs in; the new one then works. */
    @Test
    public void forgotPasswordResetsAndLogsIn() throws Exception {
        String phone = "13700137002";
        AccountScreens app = new AccountScreens().start();
        app.smsLogin(phone);
        app.logout();
        // Logged out, the user reaches the password login page and its forgot-password link, which
        // leads to the same code-then-password form as setting a password.
        AccountGate.resetPrompt(app.main);
        app.driver.runUntil(ActivityUserAccount.class, 5000);
        app.driver.step("tap:text_password_login");
        app.driver.step("tap:text_forget_password");
        app.formCode(phone, true);
        submitNewPassword(app, "new12345");
        // Unlike setting a password, the reset also logs the user in.
        app.waitLoggedIn(6000);
        assertEquals(StubServer.get().userIdOf(phone), AccountManager.getInstance().getUserId());

        app.logout();
        // A second login with the reset password proves the server stored it.
        passwordLogin(app, phone, "new12345");
        assertTrue("the reset password logs in", AccountManager.isLoggedIn());
    }

    /** The password login page, reached by the title link of LoginFragment2, stays with its title when the screen is recreated. */
    @Test
    public void passwordLoginPageSurvivesRecreation() throws Exception {
        // The account screen is built directly, not through AccountScreens, with the fragment type
        // extra set to 2.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityUserAccount.class)
                .putExtra(ActivityUserAccount.KEY_FRAGMENT_TYPE, 2);
        ActivityController<ActivityUserAccount> account = Robolectric.buildActivity(ActivityUserAccount.class, intent).setup();
        account.get().findViewById(R.id.text_password_login).performClick();
        // The looper is paused, so the fragment change from the click runs only when the main
        // looper is idled, and this must happen before recreate.
        shadowOf(Looper.getMainLooper()).idle();
        // Destroys and rebuilds the activity, so the fragment and title must come back from saved
        // state.
        account.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(account.get().getCurrentFragment() instanceof PasswordLoginFragment);
        assertEquals(account.get().getString(R.string.account_action_title_login), account.get().getTitle().toString());
    }
}
