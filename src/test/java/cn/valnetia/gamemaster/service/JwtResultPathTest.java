/*
 * Follows one user's VIP state through the identify path. A signed-in user without a reward is not
 * activated. Redeeming a CD key with the app's AccountApi makes the next identify report
 * VIP_VALID, and after logout the identify is refused. identify() starts one request and runs the
 * driver in 100 ms slices for up to 12 s, until the Result callback has stored a code.
 */
package cn.valnetia.gamemaster.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;

import cn.valnetia.gamemaster.AppDriver;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.stubserver.StubServer;
import cn.valnetia.gamemaster.token.ActivityCallback;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.ui.store.SignedIn;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;
import cn.valnetia.gamemaster.ui.user.UserIdentifier.VipState;

/**
 * The VIP check: UserIdentifier → GameVpnService.connectGame → engine → server accel status →
 * RemoteCallSender → IPC → MessageDispatcher → GameServiceProxy → the identify callback.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class JwtResultPathTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    /** The result of one identify: the code handleResult dispatched on, and the VIP state at success. */
    private static final class Result extends UserIdentifier.IdentifyCallback {
        /**
         * Stays null until a callback runs; this is how identify() tells an answer apart from its
         * own wait running out.
         */
        Integer code;
        VipState state;

        @Override
        public void onSuccess3(UserIdentifier.VipStatus vipStatus) {
            state = vipStatus.getState();
            // Success stores 201, a value chosen by this class, so every outcome fits the one code
            // field. onTimeout stores 0, and the error callbacks keep the code they were given.
            code = 201;
        }

        @Override
        public void onFailed(int errorCode) {
            code = errorCode;
        }

        @Override
        public void onWebError(int netError) {
            code = netError;
        }

        @Override
        public void onTimeout() {
            code = 0;
        }
    }

    private static Result identify(AppDriver driver) throws Exception {
        Result result = new Result();
        UserIdentifier.getInstance().identify(result);
        long end = System.currentTimeMillis() + 12000;
        while (result.code == null && System.currentTimeMillis() < end) {
            driver.run(100);
        }
        // Returns even when no answer came; a null code then fails the caller's assertEquals.
        return result;
    }

    @Test
    public void grantedOnlyOnceTheServerRecordedARewardAndRefusedToAnUnknownUser() throws Exception {
        SignedIn user = SignedIn.start();

        Result before = identify(user.driver);
        assertEquals(Integer.valueOf(201), before.code);
        assertEquals(VipState.VIP_NO_ACTIVATED, before.state);

        // a reward the server records: a CD key redeemed through the app's own AccountApi
        final boolean[] redeemed = new boolean[1];
        // The access token is read from AccountManager at call time, so the redeem is made as the
        // signed-in user.
        AccountApi.redeemCdKey("STUBVIP7DAYS", user.userId, AccountManager.getInstance().getToken().getAccessToken(),
                new ActivityCallback(user.driver.current()) {
                    @Override
                    protected void onSuccess(HttpResponse response) {
                        redeemed[0] = true;
                    }
                });
        // The redeem callback runs on the paused looper, so the driver is run until the flag is
        // set or 10 s have passed.
        long end = System.currentTimeMillis() + 10000;
        while (!redeemed[0] && System.currentTimeMillis() < end) {
            user.driver.run(100);
        }
        assertTrue("redeemed", redeemed[0]);

        Result granted = identify(user.driver);
        assertEquals(Integer.valueOf(201), granted.code);
        assertEquals(VipState.VIP_VALID, granted.state);
        assertEquals(4, UserIdentifier.getUserStatus());

        // logged out: the tourist id with a fresh token, which the server does not know
        AccountManager.logout(AccountManager.LogoutReason.USER_CLICK_EXIT);
        Result refused = identify(user.driver);
        // The 401 can reach the test through onFailed or onWebError; either way it is the code
        // that gets stored.
        assertEquals(Integer.valueOf(401), refused.code);
    }
}
