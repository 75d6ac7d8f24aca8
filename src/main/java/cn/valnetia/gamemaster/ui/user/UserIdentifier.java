/*
 * Keeps the process-wide identity and VIP state of the current user, as a singleton with static
 * shared state. identify picks an id and a token, checks that GameServiceClient is available,
 * registers an IdentifyRequest with ListenerBroadcaster and asks the game service to authenticate.
 * The broadcast result arrives in IdentifyRequest.onAuthResult, which updates the shared
 * VipStatus, routes the result code through IdentifyCallback.handleResult and notifies the
 * registered StatusListeners. The static getters read that one VipStatus and fall back to fixed
 * defaults until a successful result has been stored.
 */
package cn.valnetia.gamemaster.ui.user;

import android.app.Activity;
import android.content.Context;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.valnetia.gamemaster.AccelSettings;
import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.event2.ListenerBroadcaster;
import cn.valnetia.gamemaster.event2.ProxyListener;
import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.data.SessionInfo;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.dialog.IdentifyWaitDialog;
import cn.valnetia.gamemaster.event.VipStateManager;
import cn.valnetia.gamemaster.location.LocationProcessor;
import cn.valnetia.gamemaster.security.ActivityHooks;
import cn.valnetia.gamemaster.security.DataReporter;
import cn.valnetia.gamemaster.security.DateUtil;
import cn.valnetia.gamemaster.security.GameServiceClient;

import com.dalvolin.common.Logger;
import com.dalvolin.common.SynchronizedSet;
import com.dalvolin.common.auth.JWTTokenResp;

import java.util.List;
import java.util.UUID;

/**
 * 用户身份验证器
 */
public class UserIdentifier {

    /**
     * In this class only StateCallback writes it: SUCCESS after a 201 result, FAILED on a web
     * error, timeout or other failure; nothing here sets it back to INIT.
     */
    public static IdentifyState identifyState = IdentifyState.IDENTIFY_INIT; //默认初始化的状态

    /**
     * 当前用户身份验证状态
     */
    public enum IdentifyState {
        IDENTIFY_INIT,
        IDENTIFY_SUCCESS,
        IDENTIFY_FAILED
    }

    /**
     * 当前用户VIP状态标志
     */
    public enum VipState {
        VIP_NO_ACTIVATED, VIP_FREE, VIP_VALID, VIP_EXPIRED, USER_NOT_LOGIN
    }

    /**
     * Set to true when a successful result carries a user id equal to the stored tourist id;
     * nothing in this class sets it back to false.
     */
    private static boolean userIdMatched = false;

    private final static UserIdentifier instance;
    /**
     * Created once in the static block; this is the one VipStatus object that all getters,
     * listeners and callbacks see, changed in place by update and clear.
     */
    private final static VipStatus vipStatus;
    private final static StateCallback stateCallback;
    private final ListenerList listeners;

    static {
        instance = new UserIdentifier();
        vipStatus = new VipStatus();
        stateCallback = new StateCallback();
    }

    /**
     * Default callback used by refreshIdentity, resetAndRefresh and refreshWithActivity; it only
     * records identifyState and, on success, asks VipStateManager to check the VIP status.
     */
    public static class StateCallback extends IdentifyCallback {

        private void markFailed() {
            identifyState = IdentifyState.IDENTIFY_FAILED;
        }

        @Override
        public void onSuccess3(VipStatus status) {
            identifyState = IdentifyState.IDENTIFY_SUCCESS;
            // The check runs only when a status object is present and an account is logged in; the
            // boolean tells VipStateManager whether the stored state is VIP_EXPIRED.
            if (status != null && AccountManager.isLoggedIn()) {
                VipStateManager.getInstance().checkVipStatus(
                    AccountManager.getInstance().getUserId(),
                    getAccelExpiredTime(),
                    VipState.VIP_EXPIRED.equals(status.getState()));
            }
        }

        @Override
        public void onWebError(int netError) {
            markFailed();
        }

        @Override
        public void onTimeout() {
            markFailed();
        }

        @Override
        public void onFailed(int errorCode) {
            markFailed();
        }

    }

    /**
     * 什么都不执行的Dummy Callback
     */
    public static class NoOpCallback extends IdentifyCallback {

        @Override
        public void onTimeout() {

        }

        @Override
        public void onWebError(int netError) {
        }

        @Override
        public void onSuccess3(VipStatus status) {
        }

        @Override
        public void onFailed(int errorCode) {
        }

    }

    /**
     * Receives the shared VipStatus after each identify result and after resetAndRefresh clears
     * it.
     */
    public interface StatusListener {

        void onStatusChanged(VipStatus vipStatus);

    }


    private UserIdentifier() {
        listeners = new ListenerList();
    }

    public void addListener(StatusListener l) {
        listeners.addItem(l);
    }

    public void removeListener(StatusListener l) {
        listeners.removeItem(l);
    }

    public static UserIdentifier getInstance() {
        return instance;
    }

    /**
     * 异步执行用户身份验证。
     * 如果GameService服务不可用，转而回调callback.onFailed()
     *
     * @param callback 身份验证结果回调
     */
    public void identify(IdentifyCallback callback) {
        // A logged-in user is identified by the account id and stored access token; anyone else
        // gets the tourist or fixed key from getIdentifyKey and a freshly generated random UUID as
        // token.
        String id = getIdentifyKey();
        String accessToken = AccountManager.isLoggedIn() ? getAccountInfo().getAccessToken() : generateUuid();
        if (!canStartIdentify(callback)) {
            return;
        }
        // The request is registered before authenticate is called, so it is already listening when
        // the result is broadcast; its constructor also arms the 10-second timeout, which also
        // covers a start call that throws.
        ListenerBroadcaster.getInstance().addItem(new IdentifyRequest(callback));
        authenticate(id, accessToken);
    }

    private static String generateUuid() {
        return UUID.randomUUID().toString();

    }

    /**
     * 确保VPN服务可用
     */
    public boolean canStartIdentify(IdentifyCallback callback) {
        return checkVpnService(callback);
    }


    private SessionInfo getAccountInfo() {
        return AccountManager.getInstance().getToken();
    }


    /**
     * 检测VPN服务是否好用
     */
    private boolean checkVpnService(IdentifyCallback callback) {
        // When the service is unavailable the callback is answered at once with -100, which
        // handleResult turns into onFailed(-1); no request is registered, so no timeout follows.
        if (!GameServiceClient.isServiceAvailable()) {
            Logger.logInfo("Identify", "vpnGameService has problem , can not start accel!");
            dispatchResult(callback, vipStatus, -100);
            return false;
        }
        return true;
    }

    private static void dispatchResult(@NonNull IdentifyCallback callback, VipStatus vipStatus, int resultCode) {
        callback.handleResult(vipStatus, resultCode);
    }

    /**
     * 清空用户VIP信息，通知监听者后重新验证
     */
    public void resetAndRefresh() {
        // Clearing first means listeners see USER_NOT_LOGIN with no response until the new
        // identify result arrives.
        vipStatus.clear();
        notifyListeners(vipStatus);
        identifyWithDefault();
    }

    public static String getAccelToken() {
        return vipStatus.getAccelToken();
    }

    public static Long getCurrentTime() {
        // Without a stored response, or with no time in it, the device clock is used instead.
        if (vipStatus.getCurrentTime() == null) {
            return System.currentTimeMillis();
        }
        return vipStatus.getCurrentTime();
    }

    public static String getShortId() {
        return vipStatus.getShortId();
    }

    /*
     * 当前用户vip状态
     */
    public static VipState getVipStatus() {
        return vipStatus.getState();
    }

    /**
     * 用时间戳的方式，判断vip状态
     */
    public static VipState getVipStatusFromExpiry() {
        // VIP_VALID only when getPcInternationalExpiry yields a formatted time, which needs scopes
        // with a pcInternational timestamp later than now; an empty result, or "0", gives
        // VIP_EXPIRED, even for a user who is not logged in.
        String time = getPcInternationalExpiry();
        if (!TextUtils.isEmpty(time) && !time.equals("0")) {
            return VipState.VIP_VALID;
        }
        return VipState.VIP_EXPIRED;
    }

    public static String getAccelExpiredTime() {
        return vipStatus.getAccelExpiredTime();
    }

    public static String getPcInternationalExpiry() {
        return vipStatus.getPcInternationalExpiry();
    }

    public static int getUserStatus() {
        return vipStatus.getUserStatus();
    }

    public static int getContractStatus() {
        return vipStatus.getContractStatus();
    }

    public static boolean hasContractDiscount() {
        return vipStatus.hasContractDiscount();
    }

    /**
     * 根据服务器返回结果更新用户VIP状态
     */
    private static void applyUserStatus(JWTTokenResp resp) {
        // A null response is treated as status 6, which toVipStatus maps to VIP_FREE or
        // USER_NOT_LOGIN depending on login; the same code is passed to AccountManager.
        int status = ((resp == null) ? 6 : resp.userStatus);
        VipState st = toVipStatus(status);
        vipStatus.update(resp, st);
        AccountManager.getInstance().updateMembership(status);
    }

    /**
     * 派发用户身份验证结果
     *
     * @param status   结果状态码
     * @param m        身份验证相关信息
     * @param callback 回调对象
     */
    private void onIdentifyResult(int status, JWTTokenResp m, IdentifyCallback callback) {
        // Defaults to 6 so that reportExpiryEvent, which reacts only to 3 and 5, reports nothing
        // for results that are not stored.
        int userStatus = 6;
        // Only a 201 result with a payload updates the stored status; on any other code the
        // callback and listeners receive the previous VipStatus unchanged.
        if (status == 201 && m != null) {
            applyUserStatus(m);
            userStatus = m.userStatus;
            checkUserMatched(m);
        }
        dispatchResult(callback, vipStatus, status);
        notifyListeners(vipStatus);
        reportExpiryEvent(userStatus, AccountManager.getInstance().getUserSession());
    }

    /**
     * Called from onAuthResult before onIdentifyResult stores the new state, so getState here is
     * the previous state: userStatus 4 arriving while the old state is VIP_EXPIRED switches the
     * saved acceleration mode to stable and sets flag bit 26, while an old state of VIP_VALID or
     * USER_NOT_LOGIN leaves the settings alone.
     */
    private void applyStableAccelMode(int userStatus) {
        if (userStatus == 4 &&
            !vipStatus.getState().equals(VipState.VIP_VALID)) {
            if (!vipStatus.getState().equals(VipState.USER_NOT_LOGIN)) {
                ConfigManager.getInstance().setUserLastSelectedAccMode(AccelSettings.AccelMode.ACCEL_MODE_STABLE.ordinal());
                ConfigManager.getInstance().setCommonFlagBit26(true);
            }
        }
    }


    private void notifyListeners(VipStatus vipStatus) {
        listeners.dispatch(vipStatus);
    }

    /**
     * 上报统计事件
     *
     * @param userStatus 用户VIP状态
     * @param session    用户登录账号信息
     */
    private static void reportExpiryEvent(int userStatus, UserProfile session) {
        final Context context = AppMain.getContext();
        int score = 0;
        if (session != null) {
            score = session.getScore();
        }
        // The score label is the number for 0 to 100 (57 gives "57"), ">100" above that, and empty
        // for negative scores.
        String scoreStr = "";
        if (score >= 0 && score <= 100) {
            scoreStr = String.format("%d", score);
        } else if (score > 100) {
            scoreStr = ">100";
        }

        ConfigManager configManager = ConfigManager.getInstance();
        // Each expiry event is reported at most once per stored flag: the flag bit is set right
        // after reporting, so later results with the same status skip it.
        if (userStatus == 3 && !configManager.hasCommonFlagBit31()) {
            StatReporter.reportEventWithLabel(context, StatReporter.StatEvent.EVENT_TRY_EXPIRED_INTEGRAL, scoreStr);
            configManager.setCommonFlagBit31();
        } else if (userStatus == 5 && !configManager.hasCommonFlagBit32()) {
            StatReporter.reportEventWithLabel(context, StatReporter.StatEvent.EVENT_PURCHASE_EXPIRED_INTEGRAL, scoreStr);
            configManager.setCommonFlagBit32();
        }
    }

    /*
     * vip有效检测
     */
    public static boolean isVipValid() {
        return VipState.VIP_VALID == vipStatus.getState();
    }

    public static boolean isVipValidByExpiry() {
        return VipState.VIP_VALID == getVipStatusFromExpiry();
    }

    /*
     * 付费用户或者限免用户
     */
    public static boolean isVipOrFree() {
        return isVipValid() || VipState.VIP_FREE.equals(vipStatus.getState());
    }

    /*
     * 将用户状态码转换为VIP状态
     */
    private static VipState toVipStatus(int userStatus) {
        // Zero and negative codes mean not logged in; 3 and 5 both map to VIP_EXPIRED, 4 to
        // VIP_VALID, and codes above 6 fall through to USER_NOT_LOGIN.
        if (userStatus <= 0) {
            return VipState.USER_NOT_LOGIN;
        }
        switch (userStatus) {
            case 1:
                return VipState.VIP_NO_ACTIVATED;
            case 2:
                return VipState.VIP_FREE;
            case 3:
            case 5:
                return VipState.VIP_EXPIRED;
            case 4:
                return VipState.VIP_VALID;
            case 6:
                // Code 6, also the default when no response is stored, depends on whether an
                // account is logged in.
                return AccountManager.isLoggedIn() ? VipState.VIP_FREE : VipState.USER_NOT_LOGIN;
            default:
                return VipState.USER_NOT_LOGIN;
        }
    }

    private void identifyWithDefault() {
        identify(stateCallback);
    }

    /**
     * 根据当前用户状态来判断是否可以启动游戏加速
     *
     * @return true：可以启动； false：不能启动
     */
    public static boolean canAccelerate() {
        // A negative purchaseTimes, including the -1 returned when no response is stored, defers
        // to the user status, where only 4 or 5 allow acceleration; otherwise any positive count
        // allows it, so 3 gives true and 0 gives false whatever the status.
        int purchaseTimes = vipStatus.getPurchaseTimes();
        int userStatus = vipStatus.getUserStatus();
        if (purchaseTimes < 0) {
            return (userStatus == 4 || userStatus == 5);
        }
        return purchaseTimes > 0;
    }

    /**
     * 获取可用次数
     *
     * @return 次数字数
     */
    public static int getPurchaseTimes() {
        return vipStatus.getPurchaseTimes();
    }

    /**
     * 重新对用户验证，不带任何回调
     */
    public void refreshIdentity() {
        identifyWithDefault();
    }

    public void refreshWithActivity(Activity activity) {
        identifyWithDefault();
        // identify returns right after starting the request, so the wait dialog appears while the
        // result is still pending.
        IdentifyWaitDialog.show(activity);
    }

    private static void authenticate(String id, String accessToken) {
        Logger.logInfo("DalvolinUser", "Identify authExcute");
        try {
            // A RemoteException is only printed; no result is dispatched here, so the already
            // registered request ends through its timeout.
            GameServiceClient.startGameAccel(0, id, accessToken);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 重新执行身份验证
     *
     * @param callback 身份验证回调
     */
    public void restartIdentify(@NonNull IdentifyCallback callback) {
        ListenerBroadcaster.getInstance().notifyStart();
        identify(callback);
    }

    public void identifyWithCallback(IdentifyCallback callback) {
        // Registers a request, with its 10-second timeout, without calling authenticate, so the
        // callback is served by whatever result is broadcast next or else times out.
        ListenerBroadcaster.getInstance().addItem(new IdentifyRequest(callback));
    }

    public static String getIdentifyKey() {
        // The key is chosen in order: the logged-in account id, then a tourist id when
        // LocationProcessor allows IP info, otherwise a fixed constant.
        if (AccountManager.isLoggedIn()) {
            return AccountManager.getInstance().getUserId();
        }
        if (LocationProcessor.isIpInfoAllowed()) {
            ConfigManager configManager = ConfigManager.getInstance();
            String touristUid = configManager.getTouristUserId();
            // The tourist id is generated once and persisted, so later calls return the same UUID.
            if (TextUtils.isEmpty(touristUid)) {
                touristUid = generateUuid();
                configManager.setTouristUserId(touristUid);
            }
            return touristUid;
        }
        return "46e5d797-33da-4886" + "9a77";
    }

    /**
     * 检查传入的id，是否为当前设备的用户id
     *
     * @param checkId 待检查的id
     * @return 如果入参checkId，为此设备的用户id，返回true
     */
    public static boolean isCurrentUserId(String checkId) {
        // Empty or null ids never match; any other id is compared with the persisted tourist id.
        if (TextUtils.isEmpty(checkId)) {
            return false;
        }
        ConfigManager configManager = ConfigManager.getInstance();
        String touristUid = configManager.getTouristUserId();
        return checkId.equals(touristUid);
    }

    static void checkUserMatched(@NonNull JWTTokenResp m) {
        if (isCurrentUserId(m.userId)) {
            userIdMatched = true;
        }
    }

    /**
     * 用户身份验证回调基类
     */
    public static abstract class IdentifyCallback {

        public abstract void onTimeout();

        public abstract void onSuccess3(VipStatus vipStatus);

        public abstract void onFailed(int errorCode);

        public abstract void onWebError(int netError);

        /**
         * Empty by default; IdentifyRequest.onStart3 forwards to it.
         */
        public void onStart2() {
        }

        /**
         * Maps a result code to one abstract handler and records an auto-login stat label for
         * each: -4 and -2 go to onWebError with the same code, 201 to onSuccess3, -100 from
         * checkVpnService to onFailed(-1), and any other code, such as 500, to onFailed(500) with
         * the label "failed(500)".
         */
        void handleResult(VipStatus vipStatus, int resultCode) {
            final Context context = AppMain.getContext();
            switch (resultCode) {
                case -4:
                case -2:
                    reportAccountAutoLogin(context, "failed(web)");
                    onWebError(resultCode);
                    break;
                case 201:
                    reportAccountAutoLogin(context, "succeed");
                    onSuccess3(vipStatus);
                    break;
                case -100:
                    reportAccountAutoLogin(context, "failed(-100)");
                    onFailed(-1);
                    break;
                default:
                    reportAccountAutoLogin(context, "failed(" + resultCode + ")");
                    onFailed(resultCode);

            }
        }

        private static void reportAccountAutoLogin(Context context, String label) {
            StatReporter.reportEventWithLabel(context, StatReporter.StatEvent.ACCOUNT_AUTOLOGIN_AUTHENTICATION, label);
        }
    }

    /**
     * 几种常见用户状态
     *
     * @param userStatus 当前用户状态
     * @return true：用户是“未激活” 或 “限免”状态
     */
    public static boolean isNotActivatedOrFree(int userStatus) {
        // True only for codes 1 and 2, which toVipStatus maps to VIP_NO_ACTIVATED and VIP_FREE.
        return userStatus >= 1
            && userStatus <= 2;
    }

    /**
     * 用户VIP相关信息读取封装
     */
    public static class VipStatus {

        /**
         * Until update is called, or after clear, the getters return defaults: user status 6,
         * purchase times -1, contract status 1, empty expiry strings and null tokens.
         */
        private VipState state = VipState.USER_NOT_LOGIN; //用户VIP状态
        private JWTTokenResp response = null; //服务器反馈的用户VIP相关信息

        /**
         * 更新用户VIP信息
         *
         * @param response 服务器反馈结果
         * @param state    新的用户VIP状态
         */
        private void update(JWTTokenResp response, VipState state) {
            this.state = state;
            this.response = response;
        }

        public VipState getState() {
            return state;
        }

        private String getAccelExpiredTime() {
            return hasResponse() ? response.accelExpiredTime : "";
        }

        private String getPcInternationalExpiry() {
            String expiryTime = "";
            if (hasScopes()) {
                long pc = response.scopes.pcInternational;
                // Only a pcInternational timestamp in the future is formatted; a past or zero
                // value leaves the result empty.
                if (pc > System.currentTimeMillis()) {
                    expiryTime = DateUtil.formatTime(pc, "yyyy-MM-dd HH:mm:ss");
                }
            }
            return expiryTime;
        }

        private String getAccelToken() {
            return hasResponse() ? response.accelToken : null;
        }

        private Long getCurrentTime() {
            return hasResponse() ? response.currentTime : null;
        }

        private String getShortId() {
            return hasResponse() ? response.shortId : null;
        }

        private int getUserStatus() {
            return hasResponse() ? response.userStatus : 6;
        }

        private int getPurchaseTimes() {
            return hasResponse() ? response.purchaseTimes : -1;
        }

        /**
         * 清空用户VIP相关信息
         */
        private void clear() {
            response = null;
            state = VipState.USER_NOT_LOGIN;
        }

        /*
         * 是否有读取到用户VIP相关信息
         */
        private boolean hasResponse() {
            return response != null;
        }

        private boolean hasScopes() {
            return response != null && response.scopes != null;
        }

        private int getContractStatus() {
            return hasResponse() ? response.contractStatus : 1;
        }

        private boolean hasContractDiscount() {
            return hasResponse() && response.useContractDiscount;
        }

    }

    /**
     * UserIdentifier的回调超时、监听等功能的实现
     */
    private final class IdentifyRequest implements ProxyListener {

        /**
         * Set after a result is handled so that the timeout task, which stays posted on the main
         * handler, does nothing when it runs later.
         */
        private boolean finished = false;

        private final
        @NonNull
        IdentifyCallback callback;

        /**
         * Runs 10 seconds after construction; if no result has arrived it reports onTimeout and
         * unregisters the request so a late result is not delivered to it.
         */
        private final Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                if (finished) {
                    return;
                }
                callback.onTimeout();
                ListenerBroadcaster.getInstance().removeItem(IdentifyRequest.this);
            }
        };

        IdentifyRequest(@NonNull IdentifyCallback callback) {
            this.callback = callback;
            MainHandler.getInstance().postDelayed(timeoutTask, 10000L);
        }

        @Override
        public void onStart3() {
            callback.onStart2();
        }

        @Override
        public void onAuthResult(int userId, int status, JWTTokenResp m) {
            // A missing payload is logged as userStatus 0, which applyStableAccelMode ignores.
            int userStatus = (m != null ? m.userStatus : 0);
            Logger.logInfo("DalvolinUser", "Identify onGetJWTTokenResult, userStatus = " + userStatus);
            applyStableAccelMode(userStatus);
            onIdentifyResult(status, m, callback);
            // finished is set after the callback has run, and the request then unregisters itself
            // so it handles only one result.
            finished = true;
            ListenerBroadcaster.getInstance().removeItem(this);
            DataReporter.uploadIfLoggedIn();
            ActivityHooks.prepareContext(AppMain.getContext());
        }

        @Override
        public void onStatusChange(String userId, int status, boolean fromMyclient) {
        }

        @Override
        public void onSessionUpdate(String userId, int type, String ip, boolean bind, int port) {
        }

        @Override
        public void onDataReceived(String userId, byte[] data, int rtt, int srcPort, boolean protocol, int dstPort) {
        }
    }

    /**
     * A synchronized set of StatusListeners; dispatch iterates the list returned by snapshot() and
     * calls no listener when that list is null.
     */
    private final static class ListenerList extends SynchronizedSet<StatusListener> {

        void dispatch(VipStatus vipStatus) {
            List<StatusListener> list = snapshot();
            if (list != null) {
                for (StatusListener l : list) {
                    l.onStatusChanged(vipStatus);
                }
            }
        }
    }

}
