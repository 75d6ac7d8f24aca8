/*
 * Decides whether the active mobile connection goes through a WAP access point. isWapProxy first
 * rules out a missing connectivity service, an unavailable network and non-mobile networks. It
 * then checks the user field of the preferred APN, and finally compares the network's extra info
 * against a fixed list of WAP APN names.
 */
package cn.valnetia.gamemaster.network;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;

/**
 * 判断当前是否通过WAP接入点上网的工具
 *
 */
public class ApnUtils {

    /**
     * Lower-case names, matched exactly against the lower-cased extra info in isWapProxy.
     */
    private static final String[] wapApnNames = {"cmwap", "3gwap", "uniwap", "cnwap", "ctwap"};

    public static boolean isWapProxy(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isAvailable()) {
            return false;
        }
        if (netInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        // 优先判断`设置里选择的接入点(APN)`
        Cursor c = null;
        try {
            c = context.getContentResolver().query(Uri.parse("content://telephony/carriers/preferapn"),
                    null, null, null, null);
            if (c != null) {
                // Any exception from the query or the reads is swallowed by the catch, so the
                // method falls through to the extra-info check instead of failing.
                c.moveToFirst();
                String user = c.getString(c.getColumnIndex("user"));
                if (user != null) {
                    // Only a user value beginning with ctwap counts here; a null or non-matching
                    // user moves on to the extra-info check.
                    if (user.startsWith("ctwap")) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // 获取接入点异常
        } finally {
            // Closed in finally so the cursor is released on the early return as well.
            if (c != null) {
                c.close();
            }
        }
        // 再判断`当前连接的接入点(APN)`
        String extraInfo = netInfo.getExtraInfo();
        if (!TextUtils.isEmpty(extraInfo)) {
            // Locale.US keeps the lower-casing independent of the device language; e.g. "CMWAP"
            // becomes "cmwap" and matches, while "cmwap:foo" does not, since the test is equals.
            extraInfo = extraInfo.toLowerCase(Locale.US);
            // The scan order does not affect the result, since any exact match returns true.
            for (int i = wapApnNames.length - 1; i >= 0; --i) {
                if (extraInfo.equals(wapApnNames[i])) {
                    return true;
                }
            }
        }
        return false;
    }

}
