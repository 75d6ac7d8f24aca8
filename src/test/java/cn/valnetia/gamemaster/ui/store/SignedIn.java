/*
 * Test helper that brings a fresh user into a signed-in state and then reads and drives the list
 * screens. start() launches the app, accepts the consent dialog and waits for the main screen and
 * a first identify result. It then calls login(), which asks the stub server for an SMS code,
 * reads that code back from the outbox and logs in through AccountApi and LoginHandler. Every wait
 * steps the paused looper through driver.run until a condition holds or its deadline passes. The
 * other methods need start() to have finished, because they use driver.current(), userId and the
 * accel token.
 */
package cn.valnetia.gamemaster.ui.store;

import android.app.Activity;

import org.robolectric.shadows.ShadowVpnService;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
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
    /**
     * Seeded from the clock so that separate test runs begin at different numbers; each instance
     * takes the next value.
     */
    private static final AtomicInteger next = new AtomicInteger((int) (System.nanoTime() % 1000000));

    public final AppDriver driver = new AppDriver(null);
    /**
     * "139" plus the counter modulo 100,000,000, padded to 8 digits. For example, 123457 gives
     * 13900123457, so each SignedIn logs in a phone the server has not seen before.
     */
    public final String phone = String.format("139%08d", next.incrementAndGet() % 100000000);
    /**
     * Set at the end of login from the server's phone-to-user mapping; serverOrders needs it for
     * its path and header.
     */
    public String userId;

    public static SignedIn start() throws Exception {
        SignedIn s = new SignedIn();
        // A null prepare result lets VPN preparation go ahead without the permission screen.
        ShadowVpnService.setPrepareResult(null);
        AppDriver.registerVpnService();
        // identify results reach every pending request: the guest identify of the start-up must answer before login
        final int[] identified = new int[1];
        UserIdentifier.getInstance().addListener(new UserIdentifier.StatusListener() {
            @Override
            public void onStatusChanged(UserIdentifier.VipStatus vipStatus) {
                // Counts every status change; the loop below only waits for the first one.
                identified[0]++;
            }
        });
        s.driver.startLauncher();
        // Gives the launcher time to show the consent dialog before its positive button is tapped.
        s.driver.run(500);
        s.driver.step("tap:dialog_base_positive");
        Activity main = s.driver.runUntil(ActivityMain.class, 20000);
        long end = System.currentTimeMillis() + 15000;
        // Gives up silently after 15 s; login then runs regardless.
        while (identified[0] == 0 && System.currentTimeMillis() < end) {
            s.driver.run(100);
        }
        s.login(main);
        return s;
    }

    private void login(Activity main) throws Exception {
        // The answer is not needed; the code is read from the server's outbox instead.
        AccountApi.requestVerificationCode(phone, null, new ActivityCallback(main) {
            @Override
            protected void onSuccess(HttpResponse response) {
            }
        });
        long end = System.currentTimeMillis() + 10000;
        // Polls up to 10 s until the server has a code for this phone.
        while (StubServer.get().lastCode(phone) == null && System.currentTimeMillis() < end) {
            driver.run(100);
        }
        final boolean[] done = new boolean[1];
        AccountApi.login(phone, null, StubServer.get().lastCode(phone), null, null,
                new LoginHandler(main, -1, phone, new LoginFragment2.LoginCallback() {
                    @Override
                    public void onStatusChanged(int status) {
                        // Any status report to this callback is treated as a failed login.
                        throw new AssertionError("login failed: " + status);
                    }

                    @Override
                    public void onLoginResult(int status, UserProfile data, String errorMsg, String phoneCode,
                                              LoginFragment2.AccountStatus accountStatus) {
                        done[0] = true;
                    }
                }));
        end = System.currentTimeMillis() + 20000;
        // All three must hold together, because the accel token can arrive after the login result
        // and AccountManager's state.
        while (!(done[0] && AccountManager.isLoggedIn() && UserIdentifier.getAccelToken() != null)
                && System.currentTimeMillis() < end) {
            driver.run(100);
        }
        if (!done[0] || UserIdentifier.getAccelToken() == null) {
            throw new AssertionError("not logged in: " + phone);
        }
        userId = StubServer.get().userIdOf(phone);
    }

    /** Runs until the condition holds, or fails after the timeout (as the driver's runUntil). */
    public void runUntil(String what, java.util.concurrent.Callable<Boolean> condition, long timeoutMillis) throws Exception {
        driver.runUntil(what, condition, timeoutMillis);
    }

    /** The texts of the view with this id in each data row of the list on screen. */
    public List<String> rowTexts(String idName) {
        // Looks the list up anew on each call, so the method always reads the current screen's
        // list.
        ListView list = (ListView) driver.current().findViewById(android.R.id.list);
        // Resolves the id name at run time within the app's package.
        int id = list.getResources().getIdentifier(idName, "id", list.getContext().getPackageName());
        ListAdapter adapter = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Positions whose item is null are left out, so only data rows are counted.
            if (adapter.getItem(i) == null) {
                continue;
            }
            TextView v = (TextView) row(i).findViewById(id);
            // A row without that view adds a null, which keeps the output in step with the data
            // rows.
            out.add(v == null ? null : v.getText().toString());
        }
        return out;
    }

    /** The row view the list's adapter gives for this position. */
    public View row(int position) {
        ListView list = (ListView) driver.current().findViewById(android.R.id.list);
        // A null convertView makes the adapter build a fresh row, so the text is what the adapter
        // binds for that position and not what a recycled view holds.
        return list.getAdapter().getView(position, null, list);
    }

    /** Scrolls the list on screen to its last row and lets the scroll settle, as a fling to the end would. */
    public void scrollToEnd() throws Exception {
        ListView list = (ListView) driver.current().findViewById(android.R.id.list);
        // Selecting the last row only moves the position; the settle and the idle report below
        // complete the scroll.
        list.setSelection(list.getAdapter().getCount() - 1);
        driver.run(300);
        // Reads the list's private scroll listener so that it can be told the scroll has stopped;
        // the screen's end-of-list check runs on that report. If no listener is set, the cast
        // value is null and the call throws.
        java.lang.reflect.Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        ((AbsListView.OnScrollListener) f.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The user's orders as the server lists them (GET .../accounts/{uid}/orders), read with the app's accel token. */
    public String serverOrders() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.get().baseUrl() + "/api/v1/android/accounts/"
                + userId + "/orders").openConnection();
        // Sends the same token and user id the app uses, so the server answers as it would for the
        // app.
        c.setRequestProperty("Authorization", "Bearer " + UserIdentifier.getAccelToken());
        c.setRequestProperty("userId", userId);
        // On an error status getInputStream throws, so a rejected request fails the caller's wait.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            // Stops at end of stream (-1); a read of 0 would also stop it.
            while ((n = in.read(b)) > 0) {
                out.write(b, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Reports a finished task through the app's AccountApi (as the task trackers do) and waits for the answer. */
    public void finishTask(String taskId) throws Exception {
        final int[] status = new int[1];
        AccountApi.sendUserRequest(taskId, "{}".getBytes(StandardCharsets.UTF_8), new ActivityCallback(driver.current()) {
            @Override
            protected void onSuccess(HttpResponse response) {
                status[0] = response.statusCode;
            }
        });
        // 0 means no answer yet, because onSuccess is the only place that sets the status.
        runUntil("task " + taskId + " reported", () -> status[0] != 0, 10000);
        // Anything other than 202 counts as a failed report.
        if (status[0] != 202) {
            throw new AssertionError("task " + taskId + ": " + status[0]);
        }
    }
}
