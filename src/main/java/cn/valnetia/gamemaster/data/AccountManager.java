/*
 * Holds the signed-in account as one process-wide object: a SessionInfo token and a UserProfile,
 * both read from storage when the class loads. Login and profile refreshes replace the held value
 * only when it differs. Each change is then announced to every registered AccountListener before
 * the new value is written to disk. Logout clears the stored data first and then pushes null
 * through the same path. isLoggedIn needs both the token and the profile, so a caller that has
 * only applied a token stays logged out until a profile is applied.
 */
package cn.valnetia.gamemaster.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.token.TokenUpdater;
import cn.valnetia.gamemaster.bean.DalvolinUserInfo;
import cn.valnetia.gamemaster.bean.DalvolinUserSession;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.constants.StatReporter.StatEvent;
import cn.valnetia.gamemaster.login.LoginPlatform;
import cn.valnetia.gamemaster.security.ActivityHooks;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;

import com.dalvolin.common.SynchronizedSet;

import java.util.List;

public class AccountManager {

    /**
     * Created eagerly, so the constructor's disk reads run on first use of the class.
     */
    private static final AccountManager INSTANCE = new AccountManager();

    private SessionInfo token;
    private UserProfile userSession;
    /**
     * Listener registry; token, profile and score changes below all fan out through it.
     */
    private final AccountListenerList listeners = new AccountListenerList();


    /**
     * 登出原因
     */
    public enum LogoutReason {
        /**
         * 用户点击退出
         */
        USER_CLICK_EXIT(0),
        /**
         * 该账号已在其它设备中登录
         */
        LOGIN_ON_OTHER_DEVICE(1),
        /**
         * 更新前 token 为空
         */
        BEFORE_UPDATE_TOKEN_NULL(2),
        /**
         * 服务器返回错误
         */
        SERVICE_ERROR(3),
        /**
         * 网络异常
         */
        NET_ERROR(4),
        /**
         * 其他原因
         */
        OTHER_REASON(5),
        /**
         * 注销账号之后
         */
        AFTER_CANCEL_ACCOUNT(6);


        /**
         * Sent as the statistics label when logout reports a reason, e.g. NET_ERROR becomes "4".
         */
        int errorCode;

        LogoutReason(int errorCode) {
            this.errorCode = errorCode;
        }
    }

    /**
     * Callbacks have empty bodies so a subclass overrides only the events it needs.
     */
    public abstract static class AccountListener {

        public void onError(int errorCode) {
        }

        public void onUserChanged(UserProfile userProfile) {
        }

        public void onTokenChanged(SessionInfo token) {
        }
    }

    /**
     * Restores the persisted token and profile through the plain setters, so no listener is told
     * and nothing is written back.
     */
    private AccountManager() {
        setToken(SessionInfo.load());
        setUserSession(UserProfile.load());
    }

    @NonNull
    public static AccountManager getInstance() {
        return INSTANCE;
    }

    /**
     * Both halves must be present; a token without a profile, or the reverse, counts as logged
     * out.
     */
    public static boolean isLoggedIn() {
        return (INSTANCE.token != null)
                && (INSTANCE.userSession != null)
                ;
    }

    /**
     * 注销
     */
    public static void logout(@Nullable LogoutReason logoutReason) {
        // SessionInfo.delete and UserProfile.clear run before any listener hears of the logout.
        Context context = AppMain.getContext();
        ActivityHooks.prepareContext(context);
        // A null reason logs out without a statistics event.
        if (logoutReason != null) {
            reportSignOutError(context, logoutReason.errorCode);
        }
        SessionInfo.delete();
        UserProfile.clear();
        // The profile goes null before the token, so onUserChanged listeners already see
        // isLoggedIn false while the token is still set; neither path writes anything to disk for
        // null.
        INSTANCE.saveUserInfo(null);
        INSTANCE.applyToken(null);
        TokenUpdater.stop();
        TimedCache.getImportCache().clear();
        UserIdentifier.getInstance().resetAndRefresh();
    }

    private static void reportSignOutError(Context context, int errorCode) {
        StatReporter.reportEventWithLabel(context, StatEvent.ACCOUNT_SIGN_OUT_ABNORMAL, errorCode + "");
    }

    public SessionInfo getToken() {
        return this.token;
    }

    public UserProfile getUserSession() {
        return this.userSession;
    }

    @NonNull
    public String getUserId() {
        // Returns an empty string rather than null when no profile is held.
        return this.userSession == null ? "" : this.userSession.getUserId();
    }

    private void setToken(SessionInfo val) {
        this.token = val;
    }

    private void setUserSession(UserProfile userProfile) {
        this.userSession = userProfile;
    }

    /**
     * 登录
     *
     * @param session 解析出来的 Token 数据
     */
    public void login(DalvolinUserSession session) {
        // Builds a token from the parsed session and lets updateToken decide whether it differs
        // from the current one.
        SessionInfo tokenBox = new SessionInfo(
                session.userId, session.accessToken, session.refreshToken,
                session.expiresIn, session.sessionId
        );
        updateToken(tokenBox);
    }

    private void updateToken(SessionInfo newBox) {
        // A null on either side is always applied; two non-null tokens are applied only when
        // equals reports a difference, so logging in again with identical data fires no
        // onTokenChanged.
        if (this.token == null || newBox == null) {
            applyToken(newBox);    // 从 1 变 0 或者 从 0 变 1

        } else if (!this.token.equals(newBox)) {
            applyToken(newBox);
        }
    }

    private void applyToken(SessionInfo val) {
        setToken(val);

        // Listeners are told before the token is saved, and null is never saved, so clearing the
        // stored token depends on SessionInfo.delete in logout.
        listeners.dispatchTokenChanged(this.token);
        if (this.token != null) {
            this.token.save();
        }
    }


    /**
     * 刷新用户信息
     */
    public void refreshUserInfo(@NonNull DalvolinUserInfo userInfo) {
        UserProfile userProfile = this.getUserSession();
        // Keeps the third-party nickname, type and avatar from the current profile when it has a
        // third-party nickname; otherwise all three become null. The score passed is always 0.
        if (userProfile != null && userProfile.hasThirdPartNickName()) {
            updateUserInfo(userInfo,
                    userProfile.getThirdPartNickName(),
                    0,
                    userProfile.getThirdPartType(),
                    userProfile.getAvatarBitmap());
        } else {
            updateUserInfo(userInfo, null, 0, null, null);
        }
    }

    /**
     * 更新用户信息
     *
     * @param userInfo  用户信息对象
     * @param nick      第三方用户昵称
     * @param score     当前积分
     * @param type      第三方类型
     * @param avatarBmp 第三方用户头像对象
     */
    public void updateUserInfo(@NonNull DalvolinUserInfo userInfo, String nick, int score,
                               LoginPlatform type, Bitmap avatarBmp) {

        UserProfile newOne = new UserProfile(userInfo, nick, score, type, avatarBmp);
        applyUserInfo(newOne);
    }

    private void applyUserInfo(UserProfile newOne) {
        // Writes and notifies when either side is null or isSameAs reports a difference; an
        // identical profile is dropped.
        if (this.userSession == null || newOne == null
                || !this.userSession.isSameAs(newOne)) {
            saveUserInfo(newOne);
        }
    }

    private void saveUserInfo(UserProfile newOne) {
        setUserSession(newOne);
        notifyUserChanged();
    }

    private void notifyUserChanged() {
        // Same order as applyToken: callback first, then persist, and a null profile is not saved.
        listeners.dispatchUserChanged(this.userSession);  //回调
        if (this.userSession != null) {
            this.userSession.saveToDisk();  //数据落地
        }
    }

    /**
     * 是否已登录且手机号不为空
     *
     * @return 已登录且手机号不为空时返回true
     */
    public static boolean hasPhoneNumber() {
        if (!isLoggedIn()) return false;
        // isLoggedIn guarantees userSession is non-null here.
        return !TextUtils.isEmpty(INSTANCE.userSession.phoneNumber);
    }

    /**
     * 是否已登录且通过第三方平台（QQ、微信、华为等）登录
     */
    public static boolean isThirdPartyLogin() {
        if (!isLoggedIn()) return false;
        // Third-party login is judged only by a non-null third-party type on the profile.
        return INSTANCE.userSession.getThirdPartType() != null;
    }

    /**
     * 登录令牌是否仍在有效期内：更新时间加有效秒数晚于现在
     */
    public static boolean isTokenValid() {
        SessionInfo sessionInfo = INSTANCE.token;
        if (sessionInfo == null) return false;
        // expiresIn counts seconds; e.g. updated at time T with expiresIn 7200, the token stays
        // valid until T + 7,200,000 ms. The 1000L keeps the product a long.
        return sessionInfo.getUpdateTimeMillis() + sessionInfo.getExpiresIn() * 1000L > System.currentTimeMillis();
    }

    /**
     * set vip state
     * @return set successfully flag
     */
    public boolean setVipState(int vipState) {
        if (userSession == null) {
            return false;
        }
        // Only when setScore returns true is the profile saved and onError dispatched with the
        // profile's updated score; no onUserChanged is sent.
        boolean result = userSession.setScore(vipState);

        if (result) {
            userSession.saveToDisk();
            listeners.dispatchError(userSession.getScore());
        }

        return result;
    }

    public boolean updateMembership(int membership) {
        if (getUserSession() == null) {
            return false;
        }
        // On success the whole profile goes to onUserChanged, unlike setVipState.
        boolean result = userSession.setStatus(membership);
        if (result) {
            userSession.saveToDisk();
            listeners.dispatchUserChanged(userSession);
        }
        return result;
    }

    public static int getUserState() {
        return UserIdentifier.getUserStatus();
    }

    public void addListener(AccountListener listener) {
        listeners.addItem(listener);
    }

    public void removeListener(AccountListener listener) {
        listeners.removeItem(listener);
    }

    private static void clearCaches() {
        Context context = AppMain.getContext();
        ActivityHooks.prepareContext(context);
    }

    public static void reset(){
    }

    /**
     * The set itself stores the listeners; each dispatch walks the list from snapshot() and does
     * nothing when that list is null.
     */
    private static final class AccountListenerList extends SynchronizedSet<AccountListener> {

        private void dispatchError(int errorCode) {
            clearCaches();
            List<AccountListener> listeners = this.snapshot();
            if (listeners != null) {
                for (AccountListener item : listeners) {
                    item.onError(errorCode);
                }
            }
        }

        private void dispatchUserChanged(UserProfile newOne) {
            List<AccountListener> listeners = this.snapshot();
            if (listeners != null) {
                for (AccountListener item : listeners) {
                    item.onUserChanged(newOne);
                }
            }
        }

        private void dispatchTokenChanged(SessionInfo newOne) {
            List<AccountListener> listeners = this.snapshot();
            if (listeners != null) {
                for (AccountListener item : listeners) {
                    item.onTokenChanged(newOne);
                }
            }
        }
    }
}
