/*
 * Tracks VIP expiry notices and dispatches them to registered VipStateListener objects.
 * checkVipStatus compares an order's expiry time with now, and with now plus one and two days. It
 * consults ConfigManager records so that a notice already matched is not raised again.
 * notifyExpired and notifyWillExpire call each listener from a snapshot; when the snapshot is null
 * they set the expired or willExpire flag instead. A later reader can poll those flags through
 * isExpired or isWillExpire and reset them with the clear methods.
 */
package cn.valnetia.gamemaster.event;

import android.text.TextUtils;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.gamelist.MiscHelper;
import cn.valnetia.gamemaster.security.DateUtil;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;

import com.dalvolin.common.SynchronizedSet;

import java.util.List;

/**
 * 用户Vip过期状况的事件分发器
 *
 */

public class VipStateManager extends SynchronizedSet<VipStateManager.VipStateListener> {

    private static final VipStateManager instance = new VipStateManager();

    public static VipStateManager getInstance() {
        return instance;
    }

    /**
     * Set only when an expiry notice found no listener snapshot; cleared at the start of each
     * checkVipStatus call.
     */
    private boolean expired;
    private boolean willExpire;

    private VipStateManager() {
    }

    /**
     * 用户Vip过期的监听器
     */
    public interface VipStateListener {
        /**
         * 用户Vip已经过期
         */
        void onExpired();

        /**
         * 用户Vip（即将）过期
         */
        void onWillExpire();

        /**
         * 用户Vip已经续期
         */
        void onRenewed();
    }

    public void notifyExpired() {
        List<VipStateListener> snapshot = snapshot();
        if (snapshot != null) {
            for (VipStateListener listener : snapshot) {
                listener.onExpired();
            }
        } else {
            // With nothing to call, the notice is kept as a flag so it can be picked up later.
            markExpired();
        }
    }

    public void notifyWillExpire() {
        List<VipStateListener> snapshot = snapshot();
        if (snapshot != null) {
            for (VipStateListener listener : snapshot) {
                listener.onWillExpire();
            }
        } else {
            markWillExpire();
        }
    }

    public void notifyRenewed() {
        // Runs before the listener loop, so MiscHelper and ConfigManager are updated even when no
        // listener is registered.
        MiscHelper.resetAccel();
        ConfigManager.getInstance().updateTwoDayVipExpiredNotify(AccountManager.getInstance().getUserId(),
                UserIdentifier.getAccelExpiredTime());
        List<VipStateListener> snapshot = snapshot();
        if (snapshot != null) {
            for (VipStateListener listener : snapshot) {
                listener.onRenewed();
            }
        }
    }

    /**
     * With advise set, the only possible outcome is an expired notice, raised when ConfigManager
     * does not match this order and expiry; the time checks below are skipped. Otherwise an empty
     * order id or expiry ends the call early.
     */
    public void checkVipStatus(String orderId, String expiredTime, boolean advise) {
        // Both flags are reset first, so flags left from an earlier call do not carry into a new
        // check.
        expired = false;
        willExpire = false;
        if (advise) {
            if (!ConfigManager.getInstance().matchesVipExpiredNotify(orderId, expiredTime)) {
                notifyExpired();
            }
            return;
        }

        if (TextUtils.isEmpty(expiredTime) || TextUtils.isEmpty(orderId)) {
            return;
        }
        long expiredDate = DateUtil.parseTime(expiredTime, "yyyy-MM-dd HH:mm:ss");
        long currentTime = System.currentTimeMillis();
        if (expiredDate <= currentTime) {
            // 已经是过期状态了，不必提醒
            return;
        }
        // Example: if expiry is 20 hours away, now plus one day is past it and the will-expire
        // branch runs; if it is 36 hours away, only the two-day branch below runs. When expiry is
        // under a day away, both branches can fire in the same call.
        long oneDayAfterCurrentTime = DateUtil.addDays(currentTime, 1);
        if (oneDayAfterCurrentTime > expiredDate) {
            if (!ConfigManager.getInstance().matchesOneDayVipExpiredNotify(orderId, expiredTime)) {
                // 通知发现24小时内要到期的信息
                notifyWillExpire();
            }
        }
        long twoDayAfterCurrentTime = DateUtil.addDays(currentTime, 2);
        if (twoDayAfterCurrentTime > expiredDate) {
            // Runs only when ConfigManager has no matching two-day record for this order and
            // expiry; it reports the SERVICE_VIPWILLEXPIRED stat event and then goes through
            // notifyRenewed.
            if (!ConfigManager.getInstance().matchesTwoDayVipExpiredNotify(orderId, expiredTime)) {
                // 广播VIP过期，应用通知用户续费
                StatReporter.reportEvent(AppMain.getContext(), StatReporter.StatEvent.SERVICE_VIPWILLEXPIRED);
                notifyRenewed();
            }
        }
    }

    public boolean isExpired() {
        return expired;
    }

    public void markExpired() {
        expired = true;
    }

    public void clearExpired() {
        expired = false;
    }

    public boolean isWillExpire() {
        return willExpire;
    }

    public void markWillExpire() {
        willExpire = true;
    }

    public void clearWillExpire() {
        willExpire = false;
    }
}
