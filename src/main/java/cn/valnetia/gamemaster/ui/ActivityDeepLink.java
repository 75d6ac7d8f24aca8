/*
 * Handles a one-shot deep link whose URI query names a "method", checks it, runs that method and
 * returns the outcome to the caller through setResult before finishing itself. handleIntent
 * applies shared gates in a fixed order (query present, signature fields, feature flag, agreement
 * flag, app init state) and then dispatches; most methods verify an RSA signature over a canonical
 * query string built from their own parameters. Slow work finishes later through callbacks:
 * InitHandler polls AppInitializer, the account and identify callbacks hold the activity weakly,
 * and accelListener receives start and stop events from the shared DeepLinkAccelProgress instance.
 * Every reply goes through setResultAndFinish, carrying "method" and an integer "result" where 1
 * means success.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.valnetia.gamemaster.AppInitializer;
import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.accel.SessionStartHolder;
import cn.valnetia.gamemaster.accel.VpnPermissionHelper;
import cn.valnetia.gamemaster.app.RsaVerifier;
import cn.valnetia.gamemaster.data.AccelGameList;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.data.GameServerItem;
import cn.valnetia.gamemaster.data.SupportedGameManager;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.gamelist.GameItem;
import cn.valnetia.gamemaster.gamelist.GameListManager;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.token.ActivityCallback;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.ui.accel.progress.DeepLinkAccelProgress;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;

import com.google.gson.annotations.SerializedName;
import com.dalvolin.common.WeakHandler;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityDeepLink extends Activity {
    private static final String TAG = "ActivityDeepLink";
    /**
     * Passed as the client id to both AccountApi calls, in bindHwAccount and bindThirdAccount.
     */
    private static final String DS_CLIENT_ID = "YOUR_DS_CLIENT_ID";

    /**
     * Polls AppInitializer after a deep-link-triggered init; every poll message carries the
     * original elapsedRealtime start time as its obj so the wait can be measured against a
     * 10-second budget, and userType is kept for onInitSuccess.
     */
    private static class InitHandler extends WeakHandler<ActivityDeepLink> {

        private static final int MSG_WHAT_INIT_DELAY = 1;
        private final int userType;

        InitHandler(ActivityDeepLink target, int userType) {
            super(target);
            this.userType = userType;
        }

        @Override
        protected void onMessage(ActivityDeepLink target, Message msg) {
            switch (msg.what) {
                case InitHandler.MSG_WHAT_INIT_DELAY:
                    onInitStatus(target, msg.obj);
                    break;
            }
        }

        /**
         * Starts init with the DEEP_LINK start type; if init2 accepts, the first poll is posted
         * with no delay, otherwise the caller gets "net.init" with -3 at once.
         */
        private void startInit(@NonNull ActivityDeepLink activity, @NonNull Object beginTime) {
            boolean beginOk = AppInitializer.instance.init2(AppInitializer.StartType.DEEP_LINK, activity);
            if (beginOk) {
                InitHandler.this.sendDelayed(beginTime, 0L);
            } else {
                activity.sendErrorResult("net.init", -3);
            }
        }

        private void onInitStatus(@NonNull ActivityDeepLink activity, @NonNull Object beginTimeObj) {
            // Pending poll messages are dropped first so at most one stays queued, since
            // waitForInit posts a fresh one.
            InitHandler.this.removeMessages(InitHandler.MSG_WHAT_INIT_DELAY);
            // obj is the boxed Long from elapsedRealtime, so this unboxing cast depends on that
            // exact type.
            long beginTime = (long) beginTimeObj;
            long diff = elapsedRealtime() - beginTime;
            AppInitializer.InitState initState = AppInitializer.instance.getInitState();
            switch (initState) {
                // Only this state counts as ready and produces a success reply.
                case INIT_COMPLETED_AFTER_SERVICE_CONNECTED: {
                    Log.d(TAG, "DeepLinkActivity init ok");
                    activity.onInitSuccess(userType);
                    break;
                }
                // States still in progress keep polling until the budget runs out.
                case INIT_BEGIN_BEFORE_SERVICE_CONNECTED:
                case INIT_COMPLETED_BEFORE_SERVICE_CONNECTED:
                case INIT_EXECUTING_FOR_SOCKET_PORT_TRY:
                case INIT_BEGIN_AFTER_SERVICE_CONNECTED: {
                    waitForInit(activity, beginTimeObj, diff, initState);
                    break;
                }
                // A failed init ends the wait at once with -3.
                case INIT_FAILED_BEFORE_SERVICE_CONNECTED:
                case INIT_FAILED_AFTER_SERVICE_CONNECTED: {
                    activity.sendErrorResult("net.init", -3);
                    break;
                }
            }
        }

        /**
         * Picks the code reported if the wait has run out: -5 while init is beginning or completed
         * before the service connects, or beginning after it, -4 while trying socket ports, -3 for
         * anything else.
         */
        private void waitForInit(@NonNull ActivityDeepLink activity, @NonNull Object beginTime,
                long diff, AppInitializer.InitState initState) {
            int errorCode;
            switch (initState) {
                case INIT_BEGIN_BEFORE_SERVICE_CONNECTED:
                case INIT_COMPLETED_BEFORE_SERVICE_CONNECTED:
                case INIT_BEGIN_AFTER_SERVICE_CONNECTED: {
                    errorCode = -5;
                    break;
                }
                case INIT_EXECUTING_FOR_SOCKET_PORT_TRY: {
                    errorCode = -4;
                    break;
                }
                case INIT_FAILED_BEFORE_SERVICE_CONNECTED:
                case INIT_FAILED_AFTER_SERVICE_CONNECTED:
                case INIT_COMPLETED_AFTER_SERVICE_CONNECTED: {
                    errorCode = -3;
                    break;
                }
                default: {
                    errorCode = -3;
                    break;
                }
            }
            // Example: a poll at 9,800 ms elapsed reposts after 200 ms, while a poll at 10,000 ms
            // or later reports the code, so a stuck init gets roughly 50 polls before failing.
            if (diff >= 10_000) {
                activity.sendErrorResult("net.init", errorCode);
                return;
            }
            InitHandler.this.sendDelayed(beginTime, 200L);
        }

        /**
         * The same start-time object is passed on through every poll, so elapsed time is measured
         * from the first start, not from the previous poll.
         */
        void sendDelayed(@NonNull Object beginTime, long delay) {
            sendMessageDelayed(obtainMessage(InitHandler.MSG_WHAT_INIT_DELAY, beginTime), delay);
        }
    }

    /**
     * Receives the outcome of UserIdentifier.restartIdentify; all four callbacks call
     * dispatchByMode, so success, web error, failure and timeout give the same reply, built from
     * the session and expire time held when it runs. Mode 0 answers net.getUserExpireDate and mode
     * 1 finishes net.bindAccount.
     */
    private static class ExpireDateCallback extends UserIdentifier.IdentifyCallback {

        @NonNull
        private final WeakReference<ActivityDeepLink> activityRef;
        private final int mode;

        private ExpireDateCallback(@Nullable ActivityDeepLink activity, int mode) {
            activityRef = new WeakReference<>(activity);
            this.mode = mode;
        }

        private void dispatchByMode() {
            ActivityDeepLink activity = activityRef.get();
            // The activity is held weakly; once it has been collected no result is sent.
            if (activity == null) {
                return;
            }
            switch (mode) {
                // The session and its uid are checked again after the identify request, and -5 is
                // reported if either is now missing.
                case 0: {
                    UserProfile user = AccountManager.getInstance().getUserSession();
                    Log.d(TAG, "DeepLinkActivity user OpenId " + (user == null ? "null" : user.getHuaweiUid()));
                    if (user == null) {
                        activity.sendErrorResult("net.getUserExpireDate", -5);
                        return;
                    }
                    String hwOpenId = user.getHuaweiUid();
                    if (TextUtils.isEmpty(hwOpenId)) {
                        activity.sendErrorResult("net.getUserExpireDate", -5);
                        return;
                    }
                    activity.onGetAppUserInfo(hwOpenId, UserIdentifier.getAccelExpiredTime());
                    break;
                }
                case 1: {
                    activity.sendBindResult();
                    break;
                }
            }
        }

        @Override
        public void onSuccess3(UserIdentifier.VipStatus status) {
            dispatchByMode();
        }

        @Override
        public void onWebError(int errorCode) {
            dispatchByMode();
        }

        @Override
        public void onFailed(int i) {
            dispatchByMode();
        }

        @Override
        public void onTimeout() {
            dispatchByMode();
        }
    }

    /**
     * Maps the fetchAccountReference reply onto onGetSdkUserInfo: HTTP 200 with a parsable body
     * passes the parsed status and expiredTime with result 1, 404 passes status -1 with result 1,
     * and any other status, a null or unparsable body or no network passes status -1 with result
     * 0.
     */
    private static class SdkUserInfoCallback extends ActivityCallback {

        @NonNull
        private final WeakReference<ActivityDeepLink> activityRef;

        public SdkUserInfoCallback(@Nullable ActivityDeepLink activity) {
            super(activity, null);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onSuccess(@NonNull HttpResponse response) {
            switch (response.statusCode) {
                case HttpURLConnection.HTTP_OK: {
                    parseUserInfo(response.body);
                    break;
                }
                case HttpURLConnection.HTTP_NOT_FOUND: {
                    reportNoUserInfo();
                    break;
                }
                default: {
                    onFailure();
                    break;
                }
            }
        }

        private void parseUserInfo(byte[] body) {
            if (body == null) {
                onFailure();
                return;
            }
            try {
                // The body is read as UTF-8 JSON into UserExpireInfo; Gson returns null for empty
                // input, which is handled as a failure.
                UserExpireInfo info = new com.google.gson.Gson()
                        .fromJson(new String(body, "UTF-8"), UserExpireInfo.class);
                if (info == null) {
                    onFailure();
                    return;
                }
                ActivityDeepLink activity = activityRef.get();
                if (activity == null) {
                    return;
                }
                // An activity that is already gone gets no reply, even though parsing succeeded.
                activity.onGetSdkUserInfo(info.status, info.expiredTime, 1);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                onFailure();
            } catch (com.google.gson.JsonParseException e) {
                e.printStackTrace();
                onFailure();
            }
        }

        private void reportNoUserInfo() {
            ActivityDeepLink activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // A 404 still reports result 1, but with status -1, so isOldUser comes out 0.
            activity.onGetSdkUserInfo(-1, null, 1);
        }

        @Override
        protected void onFailure() {
            ActivityDeepLink activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.onGetSdkUserInfo(-1, null, 0);
        }

        @Override
        public void onNetworkUnavailable() {
            onFailure();
        }

        @Override
        protected CharSequence getToastText_RequestFail() {
            return null;
        }

        @Override
        public void start() {

        }
    }

    /**
     * Handles the consolidateAccounts reply: only HTTP 201 counts as success and goes on to
     * refreshVipInfo, which re-runs identify before replying, while 404, any other status and no
     * network all reply "net.bindAccount" with 0.
     */
    private static class BindAccountCallback extends ActivityCallback {

        @NonNull
        private final WeakReference<ActivityDeepLink> activityRef;

        public BindAccountCallback(@Nullable ActivityDeepLink activity) {
            super(activity, null);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onSuccess(@NonNull HttpResponse response) {
            switch (response.statusCode) {
                case HttpURLConnection.HTTP_CREATED: {
                    notifySuccess();
                    break;
                }
                case HttpURLConnection.HTTP_NOT_FOUND: {
                    onNotFound();
                    break;
                }
                default: {
                    onFailure();
                    break;
                }
            }
        }

        private void notifySuccess() {
            ActivityDeepLink activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.refreshVipInfo();
        }

        private void onNotFound() {
            onFailure();
        }

        @Override
        protected void onFailure() {
            ActivityDeepLink activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.sendErrorResult("net.bindAccount", 0);
        }

        @Override
        public void onNetworkUnavailable() {
            onFailure();
        }

        @Override
        protected CharSequence getToastText_RequestFail() {
            return null;
        }

        @Override
        public void start() {

        }
    }

    /**
     * Set when a start or stop request uses DeepLinkAccelProgress; onDestroy uses it to unregister
     * accelListener and onActivityResult to forward VPN permission results.
     */
    private DeepLinkAccelProgress accelManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "DeepLinkActivity onCreate start " + AppInitializer.instance.getInitState());
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {
        // With no intent the activity finishes without setting any result.
        if (intent == null) {
            finish();
            return;
        }
        Uri uri = intent.getData();
        // The early errors use an empty method name because no method has been read yet.
        if (uri == null) {
            Log.w(TAG, "Intent data is null.");
            sendErrorResult("", 0);
            return;
        }
        String method = uri.getQueryParameter("method");
        String sign = uri.getQueryParameter("sign");
        String ts = uri.getQueryParameter("ts");
        if (method == null) {
            Log.w(TAG, "Intent method is null.");
            sendErrorResult("", 0);
            return;
        }
        // net.goPurchase is the only method allowed to arrive without both sign and ts.
        if (!TextUtils.equals(method, "net.goPurchase") && (sign == null || ts == null)) {
            Log.w(TAG, "Intent sign is null.");
            sendErrorResult(method, 0);
            return;
        }
        // Query decoding turns '+' into a space, so spaces are turned back into '+' before the
        // signature is verified.
        if (sign != null) {
            sign = sign.replace(" ", "+");
        }
        // Rejects with -11 when UiUtils.isFeatureOneOn is false, before any method-specific work.
        if (!UiUtils.isFeatureOneOn()) {
            Log.w(TAG, "Not hw channel.");
            sendErrorResult(method, -11);
            return;
        }
        // When common flag bit 59 is unset, every method except net.goPurchase gets -1, and the
        // app exits after the result is set.
        if (!ConfigManager.getInstance().hasCommonFlagBit59()) {
            if (!TextUtils.equals(method, "net.goPurchase")) {
                Log.w(TAG, "User rejected agreement.");
                sendErrorResult(method, -1);
                AppMain.exit();
                return;
            }
        }
        // Methods other than init and goPurchase need init already completed after the service
        // connected, otherwise -10; net.init is the method that brings the app to that state.
        if (!TextUtils.equals(method, "net.init") && !TextUtils.equals(method, "net.goPurchase")) {
            if (AppInitializer.instance.getInitState() != AppInitializer.InitState.INIT_COMPLETED_AFTER_SERVICE_CONNECTED) {
                Log.w(TAG, "App do not init.");
                sendErrorResult(method, -10);
                return;
            }
        }
        switch (method) {
            case "net.init":
                doInit(uri, sign, ts);
                break;
            case "net.getUserExpireDate":
                getUserExpireDate(sign, ts);
                break;
            case "net.bindAccount":
                bindAccount(uri, sign, ts);
                break;
            case "net.startService":
                startService(uri, sign, ts);
                break;
            case "net.stopService":
                stopService(uri, sign, ts);
                break;
            case "net.openApp":
                openApp();
                break;
            case "net.goPurchase":
                goPurchase();
                break;
            default:
                Log.w(TAG, "No such method.");
                sendErrorResult(method, 0);
                break;
        }
    }

    /**
     * Hands off to ActivityStart in a new task with the method named in extras, then finishes
     * without setting a result.
     */
    private void openApp() {
        Intent intent = new Intent(this, ActivityStart.class);
        intent.putExtra("deeplink_activity", "net.openApp");
        intent.putExtra("offline_push_activity", "deeplink_activity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Opens ActivityStart with the "vip_center" extra in the current task, since no new-task flag
     * is added, and finishes without a result.
     */
    private void goPurchase() {
        Intent intent = new Intent(this, ActivityStart.class);
        intent.putExtra("deeplink_activity", "net.goPurchase");
        intent.putExtra("offline_push_activity", "vip_center");
        startActivity(intent);
        finish();
    }

    /**
     * Checks run in a fixed order, each ending with its own code through reportBoostResult: no
     * session -5, missing or mismatched thirdOpenId -4, missing appPackage -6, bad signature 0,
     * user state other than 2 or 4 -2, package unknown to GameListManager -6.
     */
    private void startService(Uri uri, @Nullable String sign, @Nullable String ts) {
        String thirdOpenId = uri.getQueryParameter("thirdOpenId");
        String appPackage = uri.getQueryParameter("appPackage");
        Log.d(TAG, "DeepLinkActivity doStartAcc thirdOpenId " + thirdOpenId + " appPackage " + appPackage);

        UserProfile user = AccountManager.getInstance().getUserSession();
        if (user == null) {
            reportBoostResult(-5);
            return;
        }

        // An empty thirdOpenId fails even if the session uid is empty too.
        if (TextUtils.isEmpty(thirdOpenId) || !TextUtils.equals(thirdOpenId, user.getHuaweiUid())) {
            reportBoostResult(-4);
            return;
        }

        if (appPackage == null) {
            reportBoostResult(-6);
            return;
        }

        //sign格式：appPackage=com.tencent.game&method=net.startService&thirdOpenId=UserID&ts=xxxx
        String signedContent = String.format("appPackage=%s&method=%s&thirdOpenId=%s&ts=%s",
                appPackage, "net.startService", thirdOpenId, ts);

        // Example: appPackage=a.b, thirdOpenId=U1, ts=100 gives
        // "appPackage=a.b&method=net.startService&thirdOpenId=U1&ts=100"; the signature must cover
        // exactly this string, keys in alphabetical order, with the method fixed by the code
        // rather than taken from the query.
        boolean isAllowed = RsaVerifier.verify(signedContent, sign);
        if (!isAllowed) {
            reportBoostResult(0);
            return;
        }
        int state = AccountManager.getUserState();
        boolean isVipUser = state == 2
                || state == 4;
        if (!isVipUser) {
            reportBoostResult(-2);
            return;
        }

        GameItem game = GameListManager.getInstance().getGameByPackage(appPackage);
        if (game == null) {
            reportBoostResult(-6);
            return;
        }

        // A zero accel duration makes updateGameState run before findGame is called.
        if (SupportedGameManager.getInstance().getAccelDuration(game.getPackageName()) == 0) {
            SupportedGameManager.getInstance().updateGameState(this, game);
        }

        GameServerItem accelGame = SupportedGameManager.getInstance().findGame(appPackage);
        launchProgress(accelGame, game.getAppId());
    }

    /**
     * accelListener is registered before any check, so a started run reports through it; a current
     * state already in progress gives -9, a missing server item -6, and a game already selected
     * replies 1 at once.
     */
    private void launchProgress(@Nullable GameServerItem accelGame, int gameId) {
        accelManager = DeepLinkAccelProgress.getInstance();
        accelManager.addItem(accelListener);
        if (accelManager.hasCurrentState()) {
            reportBoostResult(-9);
            return;
        }
        if (accelGame == null) {
            reportBoostResult(-6);
            return;
        }
        Log.d(TAG, "launchProgress " + accelGame.getDefaultName() + " isAcc " + accelGame.isSelected());
        if (accelGame.isSelected()) {
            reportBoostResult(1);
            return;
        } else {
            List<GameServerItem> accelingGames = SupportedGameManager.getInstance().getRunningGames();
            Log.d(TAG, "accelingGames " + accelingGames.size());
            if (!accelingGames.isEmpty()) {
                // Every game listed by getRunningGames is stopped before the requested one
                // starts.
                for (GameServerItem tempGame : accelingGames) {
                    Log.d(TAG, "accelingGame " + tempGame.getDefaultName());
                    // These stops pass true, unlike stopService, which passes false;
                    // onAccelStopped sends a stop result only when its isStopForUpdate argument is
                    // false.
                    DeepLinkAccelProgress.getInstance().stopAccel(tempGame, true);
                }
            }
        }
        // Region is null when the item has no location, and start receives it as is.
        String region = accelGame.getLocation() != null ? accelGame.getLocation().getRegion() : null;
        accelManager.start(this, accelGame, gameId, region, accelGame.getSettings());
    }

    /**
     * Shared observer for start and stop requests: a started run replies 1, a failed one replies
     * with the reason code, and a stop not flagged isStopForUpdate replies "net.stopService" with
     * 1.
     */
    DeepLinkAccelProgress.AccelObserver accelListener =  new DeepLinkAccelProgress.AccelObserver() {

        @Override
        public void onAccelStarted(GameServerItem gameServerItem) {
            // setValueIfUnset keeps any session start time already stored, so only the first start
            // is recorded.
            SessionStartHolder.getInstance().setValueIfUnset(System.currentTimeMillis());
            reportBoostResult(1);

        }

        @Override
        public void onAccelFailed(int reason) {
            reportBoostResult(reason);
        }

        @Override
        public void onAccelStopped(GameServerItem gameServerItem, boolean isStopForUpdate) {
            if (isStopForUpdate) return;
            sendStopResult(1);
        }
    };

    /**
     * Reply for net.startService, where any value other than 1 is a failure. Example: -6 sends
     * stats boost=fail and boost_fail=-6 with no toast, while 1 sends boost=success and shows the
     * accelerating toast; stats go out before the result is set.
     */
    private void reportBoostResult(int result) {
        boolean isFail = result != 1;
        Map<String, String> params = new HashMap<>();
        params.put("boost", isFail ? "fail" : "success");
        if (isFail) {
            params.put("boost_fail", String.valueOf(result));
        } else {
            UiUtils.showToastString(getString(R.string.toast_accelerating), Toast.LENGTH_SHORT);
        }
        StatReporter.reportEventWithMap(this, StatReporter.StatEvent.HUAWEI_BOOST, params);

        Intent intent = new Intent();
        intent.putExtra("method", "net.startService");
        intent.putExtra("result", result);
        setResultAndFinish(intent);
    }

    /**
     * Checks in order: missing thirdOpenId -4, missing appPackage -6, bad signature 0, unknown
     * game -6, run in progress -9, game not selected 1.
     */
    private void stopService(Uri uri, @Nullable String sign, @Nullable String ts) {
        String thirdOpenId = uri.getQueryParameter("thirdOpenId");
        String appPackage = uri.getQueryParameter("appPackage");

        if (thirdOpenId == null) {
            sendStopResult(-4);
            return;
        }

        if (appPackage == null) {
            sendStopResult(-6);
            return;
        }

        //sign格式：appPackage=com.tencent.game&method=net.stopService&thirdOpenId=UserID&ts=xxxx
        String signedContent = String.format("appPackage=%s&method=%s&thirdOpenId=%s&ts=%s",
                appPackage, "net.stopService", thirdOpenId, ts);

        boolean isAllowed = RsaVerifier.verify(signedContent, sign);
        if (!isAllowed) {
            sendStopResult(0);
            return;
        }

        GameServerItem accelGame = SupportedGameManager.getInstance().findGame(appPackage);
        if (accelGame == null) {
            sendStopResult(-6);
            return;
        }

        accelManager = DeepLinkAccelProgress.getInstance();
        if (accelManager.hasCurrentState()) {
            sendStopResult(-9);
            return;
        }
        // A game that is not being accelerated counts as already stopped and replies 1 at once.
        if (!accelGame.isSelected()) {
            sendStopResult(1);
            return;
        }

        // The listener is added only here, so the reply comes from onAccelStopped once the stop
        // completes.
        accelManager.addItem(accelListener);
        accelManager.stopAccel(accelGame, false);
        Log.d(TAG, "DeepLinkActivity doStopAcc thirdOpenId " + thirdOpenId + " appPackage " + appPackage);
    }

    private void sendStopResult(int result) {
        Intent intent = new Intent();
        intent.putExtra("method", "net.stopService");
        intent.putExtra("result", result);
        setResultAndFinish(intent);
    }

    /**
     * All three query values must be non-empty. Example: bindType=0, thirdOpenId=U1, ts=100,
     * xyOpenIdHash=H gives the signed string
     * "bindType=0&method=net.bindAccount&thirdOpenId=U1&ts=100&xyOpenIdHash=H".
     */
    private void bindAccount(@NonNull Uri uri, @Nullable String sign, @Nullable String ts) {
        String bindType = uri.getQueryParameter("bindType");
        String thirdOpenId = uri.getQueryParameter("thirdOpenId");
        String extraId = uri.getQueryParameter("xyOpenIdHash");

        Log.d(TAG, "DeepLinkActivity doBindAccount bindType " + bindType + " thirdOpenId " + thirdOpenId + " xyOpenIdHash " + extraId);
        if (TextUtils.isEmpty(bindType) || TextUtils.isEmpty(thirdOpenId) || TextUtils.isEmpty(extraId)) {
            sendErrorResult("net.bindAccount", 0);
            return;
        }
        //验签格式：bindType={}&method=net.bindAccount&thirdOpenId={}&ts={}&xyOpenIdHash={}
        String signString = String.format("bindType=%s&method=%s&thirdOpenId=%s&ts=%s&xyOpenIdHash=%s",
                bindType, "net.bindAccount", thirdOpenId, ts, extraId);

        boolean isValid = RsaVerifier.verify(signString, sign);
        if (!isValid) {
            sendErrorResult("net.bindAccount", 0);
            return;
        }

        UserProfile user = AccountManager.getInstance().getUserSession();
        if (user == null) {
            sendErrorResult("net.bindAccount", -5);
            return;
        }
        if (!TextUtils.equals(thirdOpenId, user.getHuaweiUid())) {
            sendErrorResult("net.bindAccount", -4);
            return;
        }
        // A bindType that does not parse as an int becomes 0, so "x" takes the bindThirdAccount
        // path, while the signed string keeps the raw text; 1 goes to bindHwAccount.
        int type;
        try {
            type = Integer.parseInt(bindType);
        } catch (NumberFormatException ignored) {
            type = 0;
        }
        switch(type) {
            case 0: {
                bindThirdAccount(extraId, user);
                break;
            }
            case 1: {
                bindHwAccount(extraId, user);
                break;
            }
        }
    }

    /**
     * Sends the session user id with the xyOpenIdHash value; BindAccountCallback produces the
     * reply.
     */
    private void bindHwAccount(String extraId, UserProfile user) {
        AccountApi.consolidateAccounts(user.getUserId(), DS_CLIENT_ID, extraId, new BindAccountCallback(this));
    }

    /**
     * Called with the xyOpenIdHash value; SdkUserInfoCallback produces the reply.
     */
    private void bindThirdAccount(String thirdOpenId, @NonNull UserProfile user) {
        AccountApi.fetchAccountReference(user.getUserId(), DS_CLIENT_ID, thirdOpenId, new SdkUserInfoCallback(this));
    }

    /**
     * The signed string is "method=net.getUserExpireDate&ts=<ts>", for example
     * "method=net.getUserExpireDate&ts=100". After a valid signature and a session with a
     * non-empty uid, identify is restarted and ExpireDateCallback in mode 0 sends the reply.
     */
    private void getUserExpireDate(@Nullable String sign, @Nullable String ts) {

        String signString = String.format("method=%s&ts=%s", "net.getUserExpireDate", ts);

        boolean isValid = RsaVerifier.verify(signString, sign);
        if (!isValid) {
            sendErrorResult("net.getUserExpireDate", 0);
            return;
        }

        UserProfile user = AccountManager.getInstance().getUserSession();
        Log.d(TAG, "DeepLinkActivity doGetAppUserInfo user OpenId " + (user == null? "null" : user.getHuaweiUid()));
        if (user == null) {
            sendErrorResult("net.getUserExpireDate", -5);
            return;
        }
        String hwOpenId = user.getHuaweiUid();
        if (TextUtils.isEmpty(hwOpenId)) {
            sendErrorResult("net.getUserExpireDate", -5);
            return;
        }

        UserIdentifier.getInstance().restartIdentify(new ExpireDateCallback(this, 0));
    }

    /**
     * Example: userType "1" parses to 1, while a missing or non-numeric value becomes 0. The
     * signed string includes userType only when the parameter is present and non-empty, using its
     * raw text.
     */
    private void doInit(@NonNull Uri uri, @Nullable String sign, @Nullable String ts) {
        String userTypeParam = uri.getQueryParameter("userType");
        Log.d(TAG, String.format("DeepLinkActivity doInit type=%s", userTypeParam));
        int userType;
        try {
            userType = Integer.parseInt(userTypeParam);
        } catch (NumberFormatException ignored) {
            userType = 0;
        }
        String signString;
        if (TextUtils.isEmpty(userTypeParam)) {
            signString = String.format("method=%s&ts=%s", "net.init", ts);
        } else {
            signString = String.format("method=%s&ts=%s&userType=%s", "net.init", ts, userTypeParam);
        }

        boolean isValid = RsaVerifier.verify(signString, sign);
        if (!isValid) {
            sendErrorResult("net.init", 0);
            return;
        }

        AppInitializer.InitState  initState = AppInitializer.instance.getInitState();
        // Init starts only from NOT_INIT, an already completed init replies at once, and any state
        // in between replies -9; the stat event is reported in all three cases but not after a
        // signature failure.
        if (initState == AppInitializer.InitState.NOT_INIT) {
            InitHandler handler = new InitHandler(this, userType);
            // Set before startInit so it is already in place while the deep-link init runs.
            AccelGameList.disableUpdate = true;
            handler.startInit(this, elapsedRealtime());
        } else if (initState == AppInitializer.InitState.INIT_COMPLETED_AFTER_SERVICE_CONNECTED) {
            onInitSuccess(userType);
        } else {
            sendErrorResult("net.init", -9);
        }
        StatReporter.reportEvent(this, StatReporter.StatEvent.HUAWEI_BOOST_INIT);
    }

    /**
     * For userType 1 it adds thirdOpenId when the session has a uid, and expireDate only for user
     * state 2 or 4 with a non-empty expire time; any other userType replies result 1 with no user
     * fields.
     */
    private void onInitSuccess(int userType) {
        Intent intent = new Intent();
        if (userType == 1) {
            UserProfile user = AccountManager.getInstance().getUserSession();
            if (user == null || user.getHuaweiUid() == null) {
                Log.d(TAG, String.format("onInitSuccess %s", user == null ? "user info is null." : "hw id is null."));
            } else {
                intent.putExtra("thirdOpenId", user.getHuaweiUid());
                Log.d(TAG, String.format("onInitSuccess thirdOpenId:%s, userStatus:%d, expireTime:%s",
                        user.getHuaweiUid(),
                        AccountManager.getUserState(),
                        UserIdentifier.getAccelExpiredTime()));
                int state = AccountManager.getUserState();
                boolean isUser = state == 2
                        || state == 4;

                if (isUser) {
                    String expireTime = UserIdentifier.getAccelExpiredTime();
                    if (!TextUtils.isEmpty(expireTime)) {
                        intent.putExtra("expireDate", expireTime);
                    }
                }
            }
        } else {
            Log.d(TAG, "onInitSuccess without user info");
        }
        intent.putExtra("result", 1);
        intent.putExtra("method", "net.init");
        setResultAndFinish(intent);
    }

    /**
     * The result is always 1 here; expireDate is added only for user state 2 or 4 with a non-empty
     * time.
     */
    private void onGetAppUserInfo(@NonNull String hwUserId, @Nullable String userExpiredTime) {
        Log.d(TAG, "DeepLinkActivity onGetAppUserInfo hwUserId " + hwUserId + " userExpiredTime " + userExpiredTime);
        Intent intent = new Intent();
        intent.putExtra("result", 1);
        intent.putExtra("method", "net.getUserExpireDate");
        intent.putExtra("thirdOpenId", hwUserId);

        int state = AccountManager.getUserState();
        boolean isVIP = state == 2
                || state == 4;
        if (isVIP && !TextUtils.isEmpty(userExpiredTime)) {
            intent.putExtra("expireDate", userExpiredTime);
        }
        setResultAndFinish(intent);
    }

    /**
     * isOldUser is 1 only when userStatus is 2 or 4, so status -1 from a 404 gives 0; resultCode
     * comes from SdkUserInfoCallback as 1 or 0.
     */
    private void onGetSdkUserInfo(int userStatus, @Nullable String userExpiredTime, int resultCode) {
        Log.d(TAG, "DeepLinkActivity onGetSDKUserInfo status " + userStatus + " userExpiredTime " + userExpiredTime + " resultCode " + resultCode);
        Intent intent = new Intent();
        intent.putExtra("result", resultCode);
        intent.putExtra("method", "net.bindAccount");

        boolean isVIP = userStatus == 2
                || userStatus == 4;
        intent.putExtra("isOldUser", (isVIP) ? 1 : 0);
        if (isVIP && !TextUtils.isEmpty(userExpiredTime)) {
            intent.putExtra("expireDate", userExpiredTime);
        }
        setResultAndFinish(intent);
    }

    /**
     * Called after a successful consolidate; identify is re-run, and sendBindResult replies
     * through ExpireDateCallback in mode 1 once it completes.
     */
    private void refreshVipInfo() {
        UserIdentifier.getInstance().restartIdentify(new ExpireDateCallback(this, 1));
    }

    /**
     * isOldUser is always 0 on this path, with expireDate added only for state 2 or 4 and a
     * non-empty expire time.
     */
    private void sendBindResult() {
        Intent intent = new Intent();
        intent.putExtra("result", 1);
        intent.putExtra("method", "net.bindAccount");
        intent.putExtra("isOldUser", 0);

        int state = AccountManager.getUserState();
        boolean isVIP = state == 2
                || state == 4;
        if (isVIP) {
            String expireTime = UserIdentifier.getAccelExpiredTime();
            if (!TextUtils.isEmpty(expireTime)) {
                intent.putExtra("expireDate", expireTime);
            }
        }
        setResultAndFinish(intent);
    }

    /**
     * Shared by every failure path; method may be empty when the URI gave no usable method.
     */
    private void sendErrorResult(String method, int resultCode) {
        Intent intent = new Intent();
        intent.putExtra("method", method);
        intent.putExtra("result", resultCode);
        setResultAndFinish(intent);
    }

    /**
     * Always RESULT_OK, so callers must read the outcome from "result"; 10086 is only the log
     * default when "result" is absent.
     */
    private void setResultAndFinish(@NonNull Intent intent) {
        setResult(RESULT_OK, intent);
        Log.d(TAG, String.format("DeepLinkActivity onIntentResult method=%s  result=%s",
                intent.getStringExtra("method"), intent.getIntExtra("result", 10086)));
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations suppresses the exit transition after finish.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // 不接收手机回退键
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters accelListener so the shared DeepLinkAccelProgress instance no longer calls
        // back into this activity once it is destroyed.
        if (accelManager != null) {
            accelManager.removeItem(accelListener);
            accelManager = null;
        }
        Log.d(TAG, "onDestroy");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request codes VpnPermissionHelper accepts are forwarded, and only after a start or
        // stop has set accelManager.
        if (accelManager != null && VpnPermissionHelper.isValidKindCode(requestCode)) {
            accelManager.setVpnProgress(requestCode, resultCode);
        }
    }

    /**
     * Monotonic clock for the init wait, so wall-clock changes do not stretch or cut the 10-second
     * budget.
     */
    private static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();

    }


    /**
     * Gson target for the fetchAccountReference body, mapped from the JSON keys "status" and
     * "expiredTime"; a missing status stays 0.
     */
    public class UserExpireInfo {
        @SerializedName("status")
        private int status;
        @SerializedName("expiredTime")
        private String expiredTime;
    }
}
