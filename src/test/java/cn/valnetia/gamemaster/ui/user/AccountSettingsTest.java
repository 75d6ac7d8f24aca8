/*
 * Covers account changes on the settings screens for a user logged in by SMS through
 * AccountScreens. One test saves a nickname and expects the second change to be refused. The other
 * moves an account from one phone to another with codes sent to both phones. Each test uses its
 * own fixed phone numbers against the stub server, which is started once for the class.
 */
package cn.valnetia.gamemaster.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import cn.valnetia.gamemaster.AppProcessRunner;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;
import cn.valnetia.gamemaster.ui.ActivityMore;
import cn.valnetia.gamemaster.ui.ActivitySetNickName;
import cn.valnetia.gamemaster.ui.ActivityUserAccount;
import cn.valnetia.gamemaster.usersetting.ActivityUserSetting;

@RunWith(AppProcessRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class AccountSettingsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    /** ActivitySetNickName saves the nickname to the account; the row then opens it again and a second change is refused. */
    @Test
    public void nicknameIsSavedThenASecondChangeIsRefused() throws Exception {
        AccountScreens app = new AccountScreens().start();
        // The full SMS login, ending with the free-trial dialog dismissed.
        app.smsLogin("13600136001");
        ActivityMore more = app.openMore();
        // a phone account without a nickname: the row does not open the screen yet, the intent it sends does
        app.driver.start(new Intent(more, ActivitySetNickName.class));
        app.driver.step("type:nickname_input=Rover");
        app.driver.step("tap:save_nickname");
        app.driver.runUntil(ActivityMore.class, 5000);
        // The saved nickname is read back through UserProfile.getToken().
        assertEquals("Rover", UserProfile.getToken());

        app.driver.step("tap:user_nickname_settings_layout");
        app.driver.runUntil(ActivitySetNickName.class, 3000);
        app.driver.step("type:nickname_input=Rover2");
        app.driver.step("tap:save_nickname");
        app.driver.runUntil("the date of the next change",
                () -> app.driver.find("before_time_remind").isShown(), 15000);
        // The value is still the first one, so the refused change was not stored.
        assertEquals("Rover", UserProfile.getToken());
    }

    /** ActivityUserSetting's phone item: the old phone's code, then the new phone's; the account moves to the new phone. */
    @Test
    public void changePhoneMovesTheAccount() throws Exception {
        String oldPhone = "13600136002";
        String newPhone = "13600136003";
        AccountScreens app = new AccountScreens().start();
        app.smsLogin(oldPhone);
        // Kept so that after the move the new phone can be checked against the same account.
        String userId = AccountManager.getInstance().getUserId();
        app.openMore();
        app.driver.step("tap:user_account_settings_layout");
        app.driver.runUntil(ActivityUserSetting.class, 3000);
        app.driver.step("tap:item_phone_number");
        app.driver.step("tap:dialog_base_positive");
        app.driver.runUntil(ActivityUserAccount.class, 3000);

        // smsLogin sent a code to the old phone less than a minute ago, so the next request must
        // wait out the minute.
        app.waitResend();
        View stepOne = app.driver.find("phone_and_password_login");
        ShadowToast.reset();
        // The first step requests the old phone's code, and its toast must arrive before the
        // second request.
        stepOne.findViewById(R.id.text_button_get_verifycode).performClick();
        app.waitCodeSent();
        View stepTwo = app.driver.find("phone_and_password_step_02");
        ((TextView) stepTwo.findViewById(R.id.edit_phone_number)).setText(newPhone);
        ShadowToast.reset();
        stepTwo.findViewById(R.id.text_button_get_verifycode).performClick();
        app.waitCodeSent();
        ((TextView) stepOne.findViewById(R.id.edit_verify_code)).setText(StubServer.get().lastCode(oldPhone));
        ((TextView) stepTwo.findViewById(R.id.edit_verify_code)).setText(StubServer.get().lastCode(newPhone));
        // Both codes are filled in before the single submit.
        app.driver.step("tap:text_button");
        app.driver.runUntil("the account screen closed", () -> !(app.current() instanceof ActivityUserAccount), 15000);

        assertEquals(userId, StubServer.get().userIdOf(newPhone));
        // The old phone no longer maps to any user on the server.
        assertNull(StubServer.get().userIdOf(oldPhone));
        assertEquals(newPhone, AccountManager.getInstance().getUserSession().getPhoneNumber());
        // The move must not log the user out.
        assertTrue(AccountManager.isLoggedIn());
    }
}
