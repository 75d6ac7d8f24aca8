/*
 * Robolectric test, run in the app's process against the stub server, of binding a phone to an
 * account that logged in through WeChat and so has no phone. It logs in through the WeChat task
 * and opens the settings phone item. It then fills the code form, closes the VIP trial dialog and
 * waits for the task-finished dialog. Finally it checks that the server maps the phone to the same
 * user id and that the app's session holds the phone.
 */
package cn.valnetia.gamemaster.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;

import com.dalvolin.common.task.TaskExecutors;

import cn.valnetia.gamemaster.AppProcessRunner;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.guidedialog.TaskFinishedDialog;
import cn.valnetia.gamemaster.guidedialog.VipFreeUseDialog;
import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;
import cn.valnetia.gamemaster.ui.ActivityUserAccount;
import cn.valnetia.gamemaster.usersetting.ActivityUserSetting;

@RunWith(AppProcessRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class BindPhoneTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before the tests of the class, so every test of the class talks to the same
        // server.
        StubServer.start(0);
    }

    /**
     * A WeChat account (no phone): ActivityUserSetting's phone item opens BindPhoneFragment, whose code binds the
     * phone to the account on the server and in the app.
     */
    @Test
    public void weixinAccountBindsAPhone() throws Exception {
        String phone = "13500135001";
        AccountScreens app = new AccountScreens().start();
        // what WXEntryActivity.onResp does with the code of a successful WeChat authorization
        new LoginFlow.WxLoginTask(StubServer.get().weixinCode("wx-open-1")).executeOnExecutor(TaskExecutors.getExecutor());
        // Waits up to 8 s for the asynchronous WeChat login to finish before the session is read.
        app.waitLoggedIn(8000);
        assertTrue("logged in through WeChat", AccountManager.isLoggedIn());
        assertTrue("no phone yet", TextUtils.isEmpty(AccountManager.getInstance().getUserSession().getPhoneNumber()));
        // Kept from before the bind so the last checks can prove the phone joined this account and
        // not a newly made one.
        String userId = AccountManager.getInstance().getUserId();
        app.driver.run(3000);

        app.openMore();
        app.driver.step("tap:user_account_settings_layout");
        app.driver.runUntil(ActivityUserSetting.class, 3000);
        app.driver.step("tap:item_phone_number");
        app.driver.runUntil(ActivityUserAccount.class, 3000);
        // The phone is unknown to the server before the bind, so the later equality can only come
        // from this bind.
        assertNull(StubServer.get().userIdOf(phone));
        app.formCode(phone, true);
        app.driver.step("tap:text_button");
        // the VIP check after the bind (FreeVipTrial) offers the free trial; closing it ends the bind
        app.waitDialog(VipFreeUseDialog.class, 10000);
        app.driver.step("tap:dialog_i_know");
        app.waitDialog(TaskFinishedDialog.class, 5000);

        // Both sides are checked: the server maps the phone to the same user, and the app's own
        // session was updated.
        assertEquals(userId, StubServer.get().userIdOf(phone));
        assertEquals(phone, AccountManager.getInstance().getUserSession().getPhoneNumber());
    }
}
