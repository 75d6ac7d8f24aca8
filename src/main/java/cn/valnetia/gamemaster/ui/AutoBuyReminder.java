/*
 * Decides after login whether to show the VIP expiry reminder. The expiry time from UserIdentifier
 * is parsed and turned into whole days left, rounded up; the reminder screen starts only when 1 or
 * 2 days are left. A private preferences file keyed by user id stores the date of the last
 * reminder, so each user sees it at most once per calendar day.
 */
package cn.valnetia.gamemaster.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 登录后提醒续费：会员在一两天内到期时，打开到期提醒页（每个用户每天最多一次）
 */
public class AutoBuyReminder {

    private static final String PREFS_NAME = "vip_expire_remind";
    private static final String EXTRA_DAYS = "cn.valnetia.gamemaster.day_befor_vip_expire";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    /** 提前几天提醒 */
    private static final int REMIND_DAYS = 2;

    private AutoBuyReminder() {
    }

    /**
     * Called once a login has been confirmed. Reads the VIP expiry ("yyyy-MM-dd HH:mm:ss") and,
     * when it falls within the next two days, starts ActivityVipExpireRemind with the days left.
     */
    public static void remindIfNeeded(Context context) {
        // Stops for a null context, when no one is logged in, or when the VIP is not valid.
        if (context == null || !AccountManager.isLoggedIn() || !UserIdentifier.isVipValid()) {
            return;
        }
        String expiredTime = UserIdentifier.getAccelExpiredTime();
        if (TextUtils.isEmpty(expiredTime)) {
            return;
        }
        Date expire;
        try {
            // Parsed in the device's default time zone; a malformed value ends the check silently.
            expire = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(expiredTime);
        } catch (ParseException e) {
            return;
        }
        if (expire == null) {
            return;
        }
        // The time left is measured against UserIdentifier's current time, not the device clock.
        long left = expire.getTime() - UserIdentifier.getCurrentTime();
        if (left <= 0) {
            return;
        }
        // Rounds up to whole days. For example, 30 hours left gives (30h + 24h - 1 ms) / 24h = 2,
        // which is within REMIND_DAYS, while 49 hours gives 3 and returns.
        int days = (int) ((left + DAY_MILLIS - 1) / DAY_MILLIS);
        if (days > REMIND_DAYS) {
            return;
        }
        String userId = AccountManager.getInstance().getUserId();
        // The day stamp uses the device clock and default time zone.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (today.equals(prefs.getString(userId, null))) {
            return;
        }
        // Recorded before the start request, so the day counts as reminded even if the screen does
        // not open.
        prefs.edit().putString(userId, today).apply();
        Intent intent = new Intent(context, ActivityVipExpireRemind.class);
        intent.putExtra(EXTRA_DAYS, days);
        // Needed because context may be a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
