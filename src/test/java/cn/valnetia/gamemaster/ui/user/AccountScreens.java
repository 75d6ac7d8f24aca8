/*
 * Steps shared by the account tests, all run on one AppDriver against the stub server. start()
 * must come first: it sets driver and main, which every other step uses. Code requests share one
 * rule: reset the toasts, tap the button, then wait for the code-sent toast. That wait also stamps
 * codeSentAt, and waitResend uses the stamp to keep to one code a minute per phone. smsLogin
 * builds the code steps into a full login through to the free-trial dialog, and logout undoes it
 * from the settings screen.
 */
package cn.valnetia.gamemaster.ui.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.shadows.ShadowToast;

import cn.valnetia.gamemaster.AppDriver;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.guidedialog.VipFreeUseDialog;
import cn.valnetia.gamemaster.security.AccountGate;
import cn.valnetia.gamemaster.stubserver.StubServer;
import cn.valnetia.gamemaster.ui.ActivityMain;
import cn.valnetia.gamemaster.ui.ActivityMore;
import cn.valnetia.gamemaster.ui.ActivityUserAccount;

/** Steps the account tests share: the app started as a user starts it, the login screens driven by hand. */
final class AccountScreens {
    AppDriver driver;
    ActivityMain main;
    /**
     * Stays 0 until the first code is sent, so a first waitResend returns at once.
     */
    private long codeSentAt;

    /** Launcher, consent, main screen (the VPN service bound). */
    AccountScreens start() throws Exception {
        driver = AppDriver.startApp();
        main = (ActivityMain) driver.current();
        return this;
    }

    /** The account screen as the "log in" entries open it, then the phone typed and a code asked for. */
    ActivityUserAccount askCode(String phone) throws Exception {
        // Opens the account screen the same way the log-in entries do; the wait below then picks
        // it up as the current screen.
        AccountGate.resetPrompt(main);
        ActivityUserAccount account = (ActivityUserAccount) driver.runUntil(ActivityUserAccount.class, 5000);
        driver.step("type:edit_phone_number=" + phone);
        // The privacy box is ticked before asking, ahead of the code button tap.
        driver.step("tap:privacy_checkbox");
        ShadowToast.reset();
        driver.step("tap:text_button");
        waitCodeSent();
        return account;
    }

    /** The form screens (reset, set password): phone typed unless locked, code asked for and typed from the outbox. */
    void formCode(String phone, boolean typePhone) throws Exception {
        // A second code for the same phone within the minute would otherwise be refused.
        waitResend();
        if (typePhone) {
            driver.step("type:edit_phone_number=" + phone);
        }
        ShadowToast.reset();
        driver.step("tap:text_button_get_verifycode");
        waitCodeSent();
        // Reads the code the server just sent to this phone from its outbox.
        driver.step("type:edit_verify_code=" + StubServer.get().lastCode(phone));
    }

    /** Runs until the app tells that the server sent the code asked for (the toasts before the ask reset). */
    void waitCodeSent() throws Exception {
        String sent = main.getString(R.string.login_verify_code_send);
        // Only the code-sent toast ends the wait; the callers reset the toasts just before asking,
        // so an older toast cannot match.
        driver.runUntil("code sent", () -> sent.equals(ShadowToast.getTextOfLatestToast()), 15000);
        codeSentAt = System.currentTimeMillis();
    }

    /** The server sends one code a minute per phone (as SMS gateways do): waits out the minute since the last. */
    void waitResend() throws Exception {
        // 61 s leaves one second of margin over the minute.
        while (System.currentTimeMillis() - codeSentAt < 61000) {
            driver.run(500);
        }
    }

    /** The settings screen ("more"), where the nickname, the account settings and the logout button are. */
    ActivityMore openMore() throws Exception {
        driver.start(new Intent(main, ActivityMore.class));
        // One second lets the settings screen load before it is read as the current screen.
        driver.run(1000);
        return (ActivityMore) current();
    }

    /** Types the four digits into the code boxes of the screen in front. */
    void typeCode(String idName, String code) throws Exception {
        ViewGroup boxes = (ViewGroup) driver.find(idName);
        for (int i = 0; i < code.length(); i++) {
            ((EditText) boxes.getChildAt(i)).setText(code.substring(i, i + 1));
        }
        // Gives the screen time to act on the full code.
        driver.run(1500);
    }

    /** The code login of LoginFragment2 and VerifyCodeFragment of a new phone, up to the free trial the VIP check grants. */
    void smsLogin(String phone) throws Exception {
        askCode(phone);
        typeCode("verify_code_edittext", StubServer.get().lastCode(phone));
        // Returns without failing on timeout; the dialog wait below is what fails.
        waitLoggedIn(8000);
        waitDialog(VipFreeUseDialog.class, 10000);
        driver.step("tap:dialog_i_know");
        driver.runUntil("the account screen closed", () -> !(current() instanceof ActivityUserAccount), 15000);
    }

    /** The logout button of the settings screen, confirmed. */
    void logout() throws Exception {
        openMore();
        driver.step("tap:button_logout");
        driver.step("tap:dialog_base_positive");
        // Both must hold: logged out, and the settings screen gone.
        driver.runUntil("logged out", () -> !AccountManager.isLoggedIn() && !(current() instanceof ActivityMore), 15000);
    }

    void waitLoggedIn(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 200 ms and returns silently when time runs out.
        while (!AccountManager.isLoggedIn() && System.currentTimeMillis() < end) {
            driver.run(200);
        }
    }

    /** Runs until a dialog of this class shows, or fails. */
    void waitDialog(Class<? extends Dialog> cls, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!cls.isInstance(driver.showingDialog()) && System.currentTimeMillis() < end) {
            driver.run(200);
        }
        // Checks once more after the loop so that a timeout fails with the dialog actually
        // showing.
        if (!cls.isInstance(driver.showingDialog())) {
            throw new AssertionError("no " + cls.getSimpleName() + ", showing: " + driver.showingDialog());
        }
    }

    Activity current() {
        return driver.current();
    }
}
