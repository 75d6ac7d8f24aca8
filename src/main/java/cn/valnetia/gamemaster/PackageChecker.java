/*
 * Groups stateless helpers used across screens. They check whether a package is installed or came
 * from the Play store, tear down a web view, read phone identifiers behind a permission check,
 * pull a host out of an address, and do local-time day and date arithmetic. The lookups turn
 * missing packages, permissions or services into false, an empty string, or the input returned
 * unchanged.
 */
package cn.valnetia.gamemaster;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Package, device and date helpers shared by the screens.
 */
public class PackageChecker {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static final String GOOGLE_PLAY = "com.android.vending";

    public static boolean isPackageInstalled(@NonNull Context context, @Nullable String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    /**
     * An app installed from Google Play gets its updates there, so the app's own update check is
     * blocked.
     */
    public static boolean isBlocked(@NonNull Context context) {
        try {
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // A null installer, as for an app installed outside any store, gives false.
            return GOOGLE_PLAY.equals(installer);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Detaches and destroys a web view; null is ignored.
     */
    public static void destroyWebView(@Nullable WebView webView) {
        if (webView == null) {
            return;
        }
        // The view is taken out of its parent first, then loading is stopped and its children are
        // removed. destroy comes last, because the view cannot be used after it.
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.stopLoading();
        webView.removeAllViews();
        webView.destroy();
    }

    /**
     * The device IMEI, or "" without the phone-state permission or a phone.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    @NonNull
    public static String getImei(@NonNull Context context) {
        TelephonyManager tm = getTelephony(context);
        if (tm == null) {
            return "";
        }
        try {
            // A SecurityException from getDeviceId falls under the RuntimeException catch and
            // gives "".
            String id = tm.getDeviceId();
            return id == null ? "" : id;
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * The SIM's IMSI, or "" without the phone-state permission or a SIM.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    @NonNull
    public static String getImsi(@NonNull Context context) {
        TelephonyManager tm = getTelephony(context);
        if (tm == null) {
            return "";
        }
        try {
            String id = tm.getSubscriberId();
            return id == null ? "" : id;
        } catch (RuntimeException e) {
            return "";
        }
    }

    @Nullable
    private static TelephonyManager getTelephony(@NonNull Context context) {
        // Without READ_PHONE_STATE, both identifier getters stop here and return "" without
        // calling the phone service.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The host of an address given as a URL ("http://host:port/path") or as a bare host.
     */
    @Nullable
    public static String toHostName(@Nullable String address) {
        if (TextUtils.isEmpty(address)) {
            // null and "" are returned as given.
            return address;
        }
        String value = address.trim();
        if (!value.contains("://")) {
            value = "http://" + value;
        }
        String host = Uri.parse(value).getHost();
        // When no host can be found, the original address is returned, untrimmed.
        return TextUtils.isEmpty(host) ? address : host;
    }

    @NonNull
    public static Calendar getCalendar() {
        return Calendar.getInstance();
    }

    @NonNull
    public static Calendar toCalendar(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        return calendar;
    }

    /**
     * Days since 1970-01-01 in the local time zone, so the index changes at local midnight.
     */
    public static int toDayIndex(long timeMillis) {
        // The zone offset at that instant, daylight saving included, is added before dividing. For
        // example, with an offset of +8 h, 16:00 UTC is local midnight of the next day, so the
        // index goes up by one. floor keeps instants before the epoch negative: -1 ms with offset
        // 0 gives -1, not 0.
        long local = timeMillis + TimeZone.getDefault().getOffset(timeMillis);
        return (int) Math.floor(local / (double) DAY_MILLIS);
    }

    @NonNull
    public static String formatDate(@NonNull Calendar calendar) {
        // Locale.US keeps ASCII digits on any device locale. The formatter uses the default time
        // zone, not the calendar's own zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(calendar.getTime());
    }
}
