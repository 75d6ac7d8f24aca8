package cn.valnetia.gamemaster.ui.store;

import android.app.Activity;

import org.robolectric.shadows.ShadowVpnService;

import java.util.concurrent.atomic.AtomicInteger;

import cn.valnetia.gamemaster.AppDriver;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.stubserver.StubServer;
import cn.valnetia.gamemaster.token.ActivityCallback;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.ui.ActivityMain;
import cn.valnetia.gamemaster.ui.user.LoginFragment2;
import cn.valnetia.gamemaster.ui.user.LoginHandler;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;

/**
 * Test set-up: starts the app as a user would (consent, main screen) and logs a new phone in through the app's
 * own AccountApi calls and LoginHandler, with the code the server's SMS outbox holds.
 */
public final class SignedIn {
    private static final AtomicInteger next = new AtomicInteger((int) (System.nanoTime() % 1000000));

    public final AppDriver driver = new AppDriver(null);
    public final String phone = String.format("139%08d", next.incrementAndGet() % 100000000);
    public String userId;

    public static SignedIn start() throws Exception {
        SignedIn s = new SignedIn();
        ShadowVpnService.setPrepareResult(null);
        AppDriver.registerVpnService();
        s.driver.startLauncher();
        s.driver.run(500);
        s.driver.step("tap:dialog_base_positive");
        Activity main = s.driver.runUntil(ActivityMain.class, 20000);
        s.login(main);
        return s;
    }

    private void login(Activity main) throws Exception {
        AccountApi.requestVerificationCode(phone, null, new ActivityCallback(main) {
            @Override
            protected void onSuccess(HttpResponse response) {
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (StubServer.get().lastCode(phone) == null && System.currentTimeMillis() < end) {
            driver.run(100);
        }
        final boolean[] done = new boolean[1];
        AccountApi.login(phone, null, StubServer.get().lastCode(phone), null, null,
                new LoginHandler(main, -1, phone, new LoginFragment2.LoginCallback() {
                    @Override
                    public void onStatusChanged(int status) {
                        throw new AssertionError("login failed: " + status);
                    }

                    @Override
                    public void onLoginResult(int status, UserProfile data, String errorMsg, String phoneCode,
                                              LoginFragment2.AccountStatus accountStatus) {
                        done[0] = true;
                    }
                }));
        end = System.currentTimeMillis() + 20000;
        while (!(done[0] && AccountManager.isLoggedIn() && UserIdentifier.getAccelToken() != null)
                && System.currentTimeMillis() < end) {
            driver.run(100);
        }
        if (!done[0] || UserIdentifier.getAccelToken() == null) {
            throw new AssertionError("not logged in: " + phone);
        }
        userId = StubServer.get().userIdOf(phone);
    }
}
