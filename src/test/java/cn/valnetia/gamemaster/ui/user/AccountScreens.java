package cn.valnetia.gamemaster.ui.user;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.shadows.ShadowVpnService;

import cn.valnetia.gamemaster.AppDriver;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.security.AccountGate;
import cn.valnetia.gamemaster.stubserver.StubServer;
import cn.valnetia.gamemaster.ui.ActivityMain;
import cn.valnetia.gamemaster.ui.ActivityUserAccount;

/** Steps the account tests share: the app started as a user starts it, the login screens driven by hand. */
final class AccountScreens {
    final AppDriver driver = new AppDriver(null);
    ActivityMain main;

    /** Launcher, consent, main screen (the VPN service bound). */
    AccountScreens start() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        AppDriver.registerVpnService();
        driver.startLauncher();
        driver.run(500);
        driver.step("tap:dialog_base_positive");
        main = (ActivityMain) driver.runUntil(ActivityMain.class, 20000);
        return this;
    }

    /** The account screen as the "log in" entries open it, then the phone typed and a code asked for. */
    ActivityUserAccount askCode(String phone) throws Exception {
        AccountGate.resetPrompt(main);
        ActivityUserAccount account = (ActivityUserAccount) driver.runUntil(ActivityUserAccount.class, 5000);
        driver.step("type:edit_phone_number=" + phone);
        driver.step("tap:privacy_checkbox");
        driver.step("tap:text_button");
        driver.run(1500);
        return account;
    }

    /** Types the four digits into the code boxes of the screen in front. */
    void typeCode(String idName, String code) throws Exception {
        ViewGroup boxes = (ViewGroup) driver.find(idName);
        for (int i = 0; i < code.length(); i++) {
            ((EditText) boxes.getChildAt(i)).setText(code.substring(i, i + 1));
        }
        driver.run(1500);
    }

    /** The code login of LoginFragment2 and VerifyCodeFragment, up to the VIP check after it. */
    void smsLogin(String phone) throws Exception {
        askCode(phone);
        typeCode("verify_code_edittext", StubServer.get().lastCode(phone));
        waitLoggedIn(8000);
    }

    void waitLoggedIn(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!AccountManager.isLoggedIn() && System.currentTimeMillis() < end) {
            driver.run(200);
        }
    }

    Activity current() {
        return driver.current();
    }
}
