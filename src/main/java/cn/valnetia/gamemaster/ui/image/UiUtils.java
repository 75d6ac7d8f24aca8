/*
 * Static UI helpers: starting activities with an optional origin extra, showing toasts that reach
 * the main thread, building confirm, message and login dialogs, and converting, scaling and
 * rounding bitmaps. The toast helpers pass through showToastWithGravity, which checks the calling
 * thread. On the main thread it shows the toast directly through showToastInContextWithGravity;
 * from other threads it hands the toast to MainHandler. Dialog helpers create a BaseDialog and
 * attach one of the nested click listeners, which dismiss before running the caller's Runnable,
 * while the login dialog classes add their buttons only in show2. The remaining methods are
 * stateless parsing, size and color utilities, plus a click throttle that keeps its state in view
 * tags.
 */
package cn.valnetia.gamemaster.ui.image;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.PackageChecker;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.app.ApkUtil;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AppInfoUtil;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.data.SundryConfig;
import cn.valnetia.gamemaster.dialog.BaseDialog;
import cn.valnetia.gamemaster.security.AccountGate;
import cn.valnetia.gamemaster.ui.ActivityBase;
import cn.valnetia.gamemaster.ui.ActivityMain;
import cn.valnetia.gamemaster.ui.exchange.ActivityExchangeCenter;
import cn.valnetia.gamemaster.ui.pullrefresh.MaterialHeader;
import cn.valnetia.gamemaster.ui.pullrefresh.PtrDalvolinFrameLayout;
import cn.valnetia.gamemaster.ui.user.ActivityTaskCenter;
import cn.valnetia.gamemaster.ui.view.SafeToast;

import com.dalvolin.common.thread.ThreadUtils;

import com.dalvolin.file.DensityUtils;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * 通用工具类
 */
public class UiUtils {

    /**
     * 启动activity
     */
    public static void startActivity(Context context, Class<?> cls) {
        // Delegates with a null origin, so no origin extra is added; createIntent's NEW_TASK rule
        // still applies.
        startActivityWithFrom(context, cls, null);
    }

    /**
     * 启动activity，指明由谁打开
     *
     * @param fromWhat 由谁打开，可以是类名、类simplename、其他标识字符串
     */
    public static void startActivityWithFrom(Context context, Class<?> cls, String fromWhat) {
        // createIntent adds FLAG_ACTIVITY_NEW_TASK when context is not an Activity, so this also
        // works from an application or service context.
        Intent intent = createIntent(context, cls);

        // 通过 cn.valnetia.gamemaster.intent.from.which 标明是哪个页面的跳转
        if (fromWhat != null) {
            // A null fromWhat leaves the extra out entirely, so receivers see it as absent rather
            // than as an empty string.
            intent.putExtra("cn.valnetia.gamemaster.intent.from.which", fromWhat);
        }

        context.startActivity(intent);
    }

    /**
     * Puts the same extra key as startActivityWithFrom but as an int, so a receiver must read it
     * with the int getter; reading it as a String yields null.
     */
    public static void startActivityWithFromInt(Context context, Class<?> cls, int fromId) {
        Intent intent = createIntent(context, cls);

        // 通过 cn.valnetia.gamemaster.intent.from.which 标明是哪个页面的跳转
        intent.putExtra("cn.valnetia.gamemaster.intent.from.which", fromId);
        context.startActivity(intent);
    }

    /**
     * Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK makes
     * startActivity throw, so the flag is added only in that case; an Activity caller keeps the
     * new screen in its own task.
     */
    private static Intent createIntent(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * 以ClearTop模式在新任务中启动activity
     */
    public static void startActivityClearTop(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        // setFlags replaces any existing flags; NEW_TASK is set even for an Activity caller, and
        // CLEAR_TOP finishes activities above an existing instance of cls so that instance comes
        // to the front.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Builds the intent directly instead of through createIntent, so no NEW_TASK flag is added;
     * the caller is always an Activity here, and requestCode comes back to its onActivityResult.
     */
    public static void startActivityForResult(Activity activity, Class<?> activityClass, @Nullable String fromWhat, int requestCode) {
        Intent intent = new Intent(activity, activityClass);

        if (fromWhat != null) {
            intent.putExtra("cn.valnetia.gamemaster.intent.from.which", fromWhat);
        }

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 对 SdkVersion.isUnsupported() 的封装
     */
    public static boolean isFeatureOneOn() {
        // Pure pass-through; shouldShowFeature, canShareTo and isShareRestricted build on this
        // flag and the one below.
        return SdkVersion.isUnsupported();
    }

    /**
     * 对 SdkVersion.isSupported() 的封装
     */
    public static boolean isFeatureTwoOn() {
        return SdkVersion.isSupported();
    }

    /**
     * 返回当前设备是否是Android 6.0或更新系统版本
     *
     * @return true-6.0+系统, false-低于6.0的系统
     */
    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * 在主线程显示toast
     *
     * @param message 要显示的文本
     */
    public static void showToast(@Nullable CharSequence message) {
        // Gravity 0 means setGravity is never called, leaving the toast at the system's default
        // position.
        showToastWithGravity(message, 0);
    }

    public static void showToastRes(@StringRes int resId) {
        showToastResWithGravity(resId, 0);
    }

    public static void showToastWithGravity(@Nullable CharSequence message, int gravity) {
        showToastWithGravityOffset(message, gravity, 0);
    }

    /**
     * Null or empty messages are dropped before any thread handling. On the main thread the toast
     * is shown with the application context; from other threads it is posted through MainHandler
     * as a short toast.
     */
    public static void showToastWithGravityOffset(@Nullable CharSequence message, int gravity, int yOffset) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (ThreadUtils.isMainThread()) {
            Context context = AppMain.getContext();
            showToastInContextWithGravity(context, message, Toast.LENGTH_SHORT, gravity);
        } else {
            MainHandler.getInstance().showToast(message, Toast.LENGTH_SHORT);
        }
    }

    /**
     * 显示Toast
     *
     * @param text 要显示的文本
     */
    @UiThread
    public static void showToastInContext(@NonNull Context context, @NonNull CharSequence text,
                                          int duration) {
        showToastInContextWithGravity(context, text, duration, 0);
    }

    @UiThread
    public static void showToastInContextWithGravity(@Nullable Context context, @NonNull CharSequence text,
                                                     int duration, int gravity) {
        // A null context silently drops the toast; showToastWithGravity passes
        // AppMain.getContext() here.
        if (context == null) {
            return;
        }
        // Below Android O the toast goes through SafeToast; from O on a plain Toast is made, and
        // gravity 0 skips setGravity.
        if (SdkVersion.isBelowAndroidO()) {
            SafeToast.showToast(context, text, duration, gravity);
        } else {
            Toast toast = Toast.makeText(context, text, duration);
            if (gravity != 0) {
                toast.setGravity(gravity, 0, 0);
            }
            toast.show();
        }
    }

    public static void showToastResWithGravity(int resId, int gravity) {
        Context context = AppMain.getContext();
        // The string is resolved on the calling thread with the application context;
        // showToastWithGravity then decides whether to post to the main thread.
        String str = context.getString(resId);
        showToastWithGravity(str, gravity);
    }

    public static void showContextToastRes(@NonNull Context context, @StringRes int textRes) {
        showContextToastResWithGravity(context, textRes, 0);
    }

    public static void showContextToastResWithGravity(@NonNull Context context, @StringRes int textRes, int gravity) {
        // The given context is used only to look up the string; the toast itself is shown with the
        // application context by showToastWithGravity.
        String text = context.getString(textRes);
        showToastWithGravity(text, gravity);
    }

    /**
     * 安装指定路径下的应用程序
     *
     * @param file app所在路径
     */
    public static boolean installApk(@NonNull Context context, @NonNull File file) {
        // The install event is reported before ApkUtil runs, so it is counted even when installApk
        // returns false.
        StatReporter.reportEvent(context, StatReporter.StatEvent.GAME_EDITGAME_INSTALL);
        return ApkUtil.installApk(context, file);
    }

    /**
     * @see #showToast(CharSequence)
     */
    public static void showToastString(String msg, int duration) {
        // Unlike showToast there is no empty-text check; the custom-layout toast is shown directly
        // on the main thread or posted through MainHandler.showCustomToast otherwise.
        if (ThreadUtils.isMainThread()) {
            showCustomToast(AppMain.getContext(), msg, duration);
        } else {
            MainHandler.getInstance().showCustomToast(msg, duration);
        }
    }

    @UiThread
    public static void showCustomToast(@NonNull Context context, @NonNull CharSequence text, int duration) {
        // Below Android O SafeToast builds the custom toast; otherwise the view from
        // createCustomToast is shown.
        if (SdkVersion.isBelowAndroidO()) {
            SafeToast.showCustomToast(context, text, duration);
        } else {
            createCustomToast(context, text, duration).show();
        }
    }

    /**
     * Returns an unshown toast using R.layout.toast_custom as its view, anchored at the bottom
     * with a fixed y offset of 58, which Toast.setGravity reads as pixels; the caller must call
     * show().
     */
    public static Toast createCustomToast(Context context, CharSequence text, final int duration) {
        Toast toast = new Toast(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View contentView = layoutInflater.inflate(R.layout.toast_custom, null);
        // If toast_text is some other view type the cast fails, and the toast shows the layout
        // without the text.
        try {
            TextView t = (TextView) contentView.findViewById(R.id.toast_text);
            t.setText(text);
        } catch (ClassCastException ignored) {
            // toast_text 不是 TextView 时忽略
        }
        toast.setView(contentView);
        final int gravity = Gravity.BOTTOM;
        final int yOffset = 58;
        toast.setGravity(gravity, 0, yOffset);
        toast.setDuration(duration);
        return toast;
    }

    /**
     * 通过QQ打开 qm.qq.com 的二维码链接
     *
     * @param key 链接中的 k 参数
     */
    public static void openQqChat(@NonNull Activity activity, String key) {
        try {
            Intent intent = new Intent();
            // The key is appended as is to the end of this fixed, already percent-encoded string;
            // it is not encoded again here.
            String url = "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D";
            intent.setData(Uri.parse(url + key));
            // Any failure, including ActivityNotFoundException when no installed app handles the
            // scheme, ends in the not-installed toast.
            activity.startActivity(intent);
        } catch (Exception e) {
            showToast(activity.getString(R.string.qq_no_install));
        }
    }

    /**
     * 咨询在线QQ聊天
     */
    public static void openQqService(Activity activity) {
        // A null or finishing activity returns before anything is shown.
        if (isActivityGone(activity)) {
            return;
        }

        Context context = activity.getApplicationContext();
        // The install check runs first, so the VIEW intent is fired only when one of the two
        // packages checked by isQqInstalled is present.
        if (!isQqInstalled(context)) {
            showToast(activity.getString(R.string.qq_no_install));
            return;
        }

        try {
            String url = "http://q.url.cn/CDDmHP?_type=wpa&qidian=true";
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
            // The confirmation toast is shown only when startActivity returned without throwing.
            UiUtils.showToastRes(R.string.qq_goto);
        } catch (Exception e) {
            e.printStackTrace();
            showToast(activity.getString(R.string.qq_no_install));
        }
    }

    /**
     * 设置View的显示状态（View.VISIBLE、View.GONE等）
     *
     * @return true-显示状态被改变，false-状态未改变或设置失败
     */
    public static boolean setVisibilityIfChanged(View view, int visibility) {
        // Returns true only when the value actually changed; an equal visibility skips the call,
        // and a RuntimeException from setVisibility is swallowed and reported as false.
        if (view.getVisibility() != visibility) {
            try {
                view.setVisibility(visibility);
                return true;
            } catch (RuntimeException exception) {
                return false;
            }
        }
        return false;
    }

    /**
     * 对String进行掩码处理。对长度大于4的，掩盖中间4个字符；对长度不大于4的返回"****"。
     */
    @NonNull
    public static String maskMiddle(@Nullable String s) {
        // A null input yields an empty string, not the mask.
        if (s == null) {
            return "";
        }
        int len = s.length();
        if (len <= 4) {
            return "****";
        }
        // endOfID marks the end of the masked run, and the output keeps the input length. For
        // length 11, min(4,7)=4 gives endOfID 7, so abcdefghijk becomes abc****hijk. For length 6,
        // endOfID 4 gives ****ef, and any length up to 8 masks the first four characters.
        int endOfID = len - Math.min(4, len - 4);
        return s.substring(0, endOfID - 4) + "****" + s.substring(endOfID, len);
    }

    /**
     * 弹出"需要登录"对话框（没有登录回调）
     */
    public static void showLoginDialog(Activity activity) {
        showLoginDialogWithCallback(activity, null);
    }

    /**
     * 弹出"需要登录"对话框（有登录回调）
     *
     * @param callback 回调函数，可以为null
     */
    public static void showLoginDialogWithCallback(Activity activity, LoginCallback callback) {
        // Nothing is shown for a null or finishing activity; the message is always the
        // login_unavailable string.
        if (activity != null && !activity.isFinishing()) {
            LoginDialog loginDialog = new LoginDialog(activity, activity.getString(R.string.login_unavailable), callback);
            loginDialog.show2();
        }
    }

    /**
     * 弹出"需要登录"对话框，附带自定义显示文本
     */
    public static void showLoginDialogWithText(Activity activity, String text, LoginCallback callback) {
        // Null text also returns early, since the text becomes the dialog message.
        if (activity == null || activity.isFinishing() || text == null) {
            return;
        }
        // Uses LoginDialogBase directly; LoginDialog adds nothing beyond it.
        LoginDialogBase loginDialogBase = new LoginDialogBase(activity, text, callback);
        loginDialogBase.show2();
    }

    public static void openUrl(Context context, String url) {
        // Null or empty urls are ignored. NEW_TASK lets any context start the viewer, and failures
        // such as no matching app are only logged.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showNetDisconnectedToast() {
        // Resolves the string through the application context, then goes through showToast's
        // thread handling.
        Resources resources = AppMain.getContext().getResources();
        showToast(resources.getString(R.string.net_disconnected));
    }

    public static boolean openWifiSettings(Context context) {
        final Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Returns false instead of throwing when no settings screen exists or starting it is
        // denied.
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    public static void copyToClipboard(Context context, String s) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            // The clip label is the fixed text Copy; a missing clipboard service makes the call do
            // nothing.
            ClipData clipData = ClipData.newPlainText("Copy", s);
            clipboardManager.setPrimaryClip(clipData);
        }
    }

    /**
     * 显示确认对话框
     *
     * @param activity       父Activity
     * @param title          标题
     * @param messageLine    文本
     * @param positiveButton OK按钮上的文本
     * @param okCallback     OK按钮回调
     */
    @SuppressLint("ResourceType")
    public static BaseDialog showConfirmDialog(@NonNull Activity activity,
                                               @StringRes int title,
                                               @StringRes int messageLine,
                                               @StringRes int positiveButton,
                                               @NonNull Runnable okCallback) {
        BaseDialog baseDialog = new BaseDialog(activity);
        baseDialog.setTitle(title);
        baseDialog.setMessage(messageLine);
        // CancelListener serves both buttons: it dismisses on any click and runs okCallback only
        // for BUTTON_POSITIVE, so Cancel just closes the dialog.
        CancelListener listener = new CancelListener(okCallback);
        baseDialog.setNegativeButton(R.string.cancel, listener);
        // Zero or a negative id means no custom text and falls back to R.string.ok.
        positiveButton = positiveButton > 0 ? positiveButton : R.string.ok;
        baseDialog.setPositiveButton(positiveButton, listener);
        baseDialog.show();
        return baseDialog;
    }

    @SuppressLint("ResourceType")
    public static BaseDialog showTwoButtonDialog(@NonNull Activity activity,
                                                 @StringRes int title,
                                                 @StringRes int messageLine,
                                                 @StringRes int negativeButtonRes,
                                                 @StringRes int positiveButtonRes,
                                                 @NonNull Runnable negativeAction,
                                                 @NonNull Runnable positiveAction) {
        BaseDialog baseDialog = new BaseDialog(activity);
        baseDialog.setTitle(title);
        baseDialog.setMessage(messageLine);
        // ConfirmListener dismisses first, then runs the action for the pressed button.
        ConfirmListener listener = new ConfirmListener(negativeAction, positiveAction);
        // Non-positive button ids fall back to the two default strings set here and below.
        if (negativeButtonRes <= 0) {
            negativeButtonRes = R.string.dialog_node_detect_fail_button_start;
        }
        baseDialog.setNegativeButton(negativeButtonRes, listener);
        if (positiveButtonRes <= 0) {
            positiveButtonRes = R.string.dialog_node_detect_fail_button_boost;
        }
        baseDialog.setPositiveButton(positiveButtonRes, listener);
        baseDialog.setCancelable(false);
        baseDialog.show();
        return baseDialog;
    }

    /**
     * A null activity counts as gone, so callers can use this as a single guard.
     */
    public static boolean isActivityGone(Activity activity) {
        if (activity == null) {
            return true;
        }
        return activity.isFinishing();
    }

    public static String getStringRes(Context context, int resId) {
        // A null context falls back to the application context through getNonNullContext.
        return getNonNullContext(context).getString(resId);
    }

    public static boolean isChineseLocale(Context context) {
        Locale locale = getNonNullContext(context).getResources().getConfiguration().locale;
        // Compares the language code only, so zh-CN and zh-TW both count.
        return locale.getLanguage().endsWith("zh");
    }

    public static String getLocaleTag(Context context) {
        Locale locale = getNonNullContext(context).getResources().getConfiguration().locale;
        // Joins language and country with a hyphen, e.g. zh and CN give zh-CN; a locale with no
        // country gives a trailing hyphen such as en-.
        return String.format("%s%s%s", locale.getLanguage(), "-", locale.getCountry());
    }

    public static Context getNonNullContext(@Nullable Context context) {
        return context == null ? AppMain.getContext() : context;
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return 0;
        }
        DisplayMetrics outMetrics = new DisplayMetrics();
        // getMetrics reports the area available to the app, which can exclude system bars, unlike
        // the getRealMetrics call in applyMarginPercent; a missing window manager yields 0.
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return 0;
        }
        DisplayMetrics outMetrics = new DisplayMetrics();
        // Same lookup as getScreenWidth, reading heightPixels instead.
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * @param onDismissListener 可以为null，对话框消失时的回调
     */
    public static void showMessageDialog(Activity activity, int titleID, String msgText, DialogInterface.OnDismissListener onDismissListener) {
        // The method returns nothing, so the dismiss listener, which may be null, is the caller's
        // only hook for learning that the dialog closed.
        BaseDialog baseDialog = new BaseDialog(activity);
        baseDialog.setTitle(titleID);
        baseDialog.setMessage(msgText);
        baseDialog.setPositiveButton(R.string.ok, null);
        baseDialog.setOnDismissListener(onDismissListener);
        baseDialog.show();
    }

    public static void showMessageDialogRes(@NonNull Activity activity, @StringRes int titleRes, @StringRes int msgRes) {
        // Same dialog as showMessageDialog, but with resource ids and no dismiss listener.
        BaseDialog baseDialog = new BaseDialog(activity);
        baseDialog.setTitle(titleRes);
        baseDialog.setMessage(msgRes);
        baseDialog.setPositiveButton(R.string.ok, null);
        baseDialog.show();
    }

    public static boolean deleteRecursively(@NonNull File file) {
        // Deletes depth first: children go before their directory, because File.delete fails on a
        // non-empty directory.
        if (file.isDirectory()) {
            String[] children = file.list();
            // A null list, as on an I/O error, or an empty one skips straight to deleting the file
            // itself.
            if (children != null && children.length > 0) {
                int size = children.length;
                for (int i = 0; i < size; i++) {
                    boolean deleted = deleteRecursively(new File(file, children[i]));
                    // The first failing child stops the walk and returns false, leaving the
                    // remaining children and the directory in place.
                    if (!deleted) {
                        return false;
                    }
                }
            }
        }
        return file.delete();
    }

    public static boolean isHttpUrl(@Nullable String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        URI uri;
        try {
            // URI parsing is strict; a syntax error is logged and reported as false.
            uri = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return false;
        }

        // A host is required, so a relative path or a string like http:/path without an authority
        // fails; the scheme comparison ignores case, so HTTPS passes.
        return uri.getHost() != null && uri.getScheme() != null
                && (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https"));
    }

    public static boolean isSameStringList(@Nullable List<String> a, @Nullable List<String> b) {
        // Two null lists still compare as unequal, since either null returns false.
        if (a == null || b == null) {
            return false;
        }
        int count = a.size();
        if (count != b.size()) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            // Elements are compared with equals in order; a null element in a throws
            // NullPointerException, while a null in b just compares unequal.
            if (!a.get(i).equals(b.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 缩放一个Drawable到指定大小
     *
     * @return 缩放后的Drawable（为BitmapDrawable类型）
     */
    public static Drawable scaleDrawable(Drawable drawable, int width, int height) {
        // A null drawable or a negative size returns the input unchanged.
        if (drawable == null || width < 0 || height < 0) {
            return drawable;
        }

        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();

        // A zero intrinsic dimension would make the scale factors below infinite, and a negative
        // one means the drawable has no intrinsic size.
        if (drawableWidth <= 0 || drawableHeight <= 0) {
            return drawable;
        }

        Bitmap bitmap;
        try {
            // The drawable is first rendered at its intrinsic size with scale 1 and minimum width
            // 0, so drawToBitmap takes its direct-draw path here.
            bitmap = drawToBitmap(drawable, drawableWidth, drawableHeight, 1, 1, 0);
        } catch (OutOfMemoryError error) {
            return drawable;
        }
        if (bitmap == null) {
            return drawable;
        }

        Matrix matrix = new Matrix();
        // The scale factors map the intrinsic size onto the target: 100x50 to 200x25 gives 2.0 and
        // 0.5, so the new bitmap is 200 by 25.
        float sWidth = (float) width / (float) drawableWidth;
        float sHeight = (float) height / (float) drawableHeight;

        //缩放
        matrix.postScale(sWidth, sHeight);
        // createBitmap with a matrix builds the scaled copy, with filtering on for smoother
        // scaling.
        Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, drawableWidth, drawableHeight, matrix, true);
        Drawable newDrawable = new BitmapDrawable(null, newbmp);
        // The intermediate bitmap is recycled only when createBitmap returned a different object,
        // so the returned drawable's pixels are never freed here.
        if (newbmp != bitmap) {
            bitmap.recycle();
        }
        return newDrawable;
    }

    /**
     * Drawable转换为Bitmap
     */
    @Nullable
    public static Bitmap drawToBitmap(Drawable drawable, int outWidth, int outHeight, float scaleX, float scaleY, int imageMinWidth) {
        Bitmap bitmap = null;
        try {
            // Tries ARGB_8888 first, then falls back to RGB_565, which uses half the memory but
            // has no alpha; if both allocations run out of memory the method returns null.
            bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        if (bitmap == null) {
            try {
                bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.RGB_565);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        if (bitmap == null) {
            return null;
        }
        Canvas canvas;
        try {
            canvas = new Canvas(bitmap);
        } catch (OutOfMemoryError error) {
            // If even the Canvas cannot be made, the blank bitmap is returned instead of null.
            return bitmap;
        }
        drawable.setBounds(0, 0, outWidth, outHeight);
        try {
            // Drawables at least imageMinWidth wide are drawn filling the bounds; narrower ones
            // are scaled about the center. For example, a 100 by 100 output with scale 0.5 places
            // the drawable at 25..75 on both axes.
            if (drawable.getIntrinsicWidth() >= imageMinWidth) {
                drawable.draw(canvas);
            } else {
                // 宽度小于 imageMinWidth 时，以中心为基点缩放后绘制
                canvas.save();
                float focusX = (float) outWidth * 0.5f;
                float focusY = (float) outHeight * 0.5f;
                canvas.scale(scaleX, scaleY, focusX, focusY);
                drawable.draw(canvas);
                canvas.restore();
            }
        } catch (RuntimeException e) {
            // ignore
        }
        // A RuntimeException while drawing is swallowed, so the bitmap may come back partly drawn
        // or blank.
        return bitmap;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Non-opaque drawables get ARGB_8888 to keep transparency, while opaque ones use RGB_565.
        // The intrinsic size is used as is, so a drawable without one (-1) makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap loadScaledBitmap(Resources resources, int drawableID, int width, int height) {
        if (resources == null) {
            return null;
        }
        try {
            // The cast fails for drawables that are not bitmap-backed, such as vector or shape
            // resources; that and any other exception return null.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) resources.getDrawable(drawableID);
            Bitmap bitmap = bitmapDrawable.getBitmap();
            return bitmap != null ? scaleBitmap(bitmap, width, height) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap scaleBitmap(Bitmap source, int toWidth, int toHeight) {
        // A null source or a non-positive target returns null; filtering is off, so scaling uses
        // nearest-neighbour sampling.
        if (source == null || toWidth <= 0 || toHeight <= 0) {
            return null;
        }
        return Bitmap.createScaledBitmap(source, toWidth, toHeight, false);
    }

    public static Bitmap toRoundedBitmap(Bitmap bitmap, float roundPx) {
        // The output is ARGB_4444 so the cut-off corners can be transparent, at four bits per
        // channel.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        RectF rectF = new RectF(rect);

        //The mask for this canvas, with transparent color
        canvas.drawARGB(0, 0, 0, 0);

        //Create a rectangle that is filled completely(has smooth corners)
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // The rounded rect was drawn first with the default opaque black paint as a mask; SRC_IN
        // now keeps source pixels only where that mask has alpha, so the corners stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * @return 宽和高，保存到一个数组里，0->宽，1->高
     */
    public static int[] getImageSize(Context context, int resourceID) {
        if (context == null) {
            return new int[]{0, 0};
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A null context gives {0, 0}. inJustDecodeBounds decodes only the header, so no pixel
        // memory is allocated, and if decoding fails the sizes come back as -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resourceID, options);

        return new int[]{options.outWidth, options.outHeight};
    }

    public static ViewGroup.LayoutParams setViewMargins(View that, int left, int right, int top, int bottom) {
        if (that == null) {
            return null;
        }
        ViewGroup.LayoutParams layoutParams = that.getLayoutParams();
        // Non-margin params are wrapped in new MarginLayoutParams that copy width and height,
        // since only MarginLayoutParams has setMargins.
        ViewGroup.MarginLayoutParams marginLayoutParams = layoutParams instanceof ViewGroup.MarginLayoutParams ?
                (ViewGroup.MarginLayoutParams) layoutParams : new ViewGroup.MarginLayoutParams(layoutParams);
        // Parameters arrive as left, right, top, bottom, but setMargins takes left, top, right,
        // bottom, hence the reordering.
        marginLayoutParams.setMargins(left, top, right, bottom);
        that.setLayoutParams(marginLayoutParams);
        return marginLayoutParams;
    }

    /**
     * 检测手机中是否存在qq应用
     */
    public static boolean isQqInstalled(@NonNull Context context) {
        String qqString = "com.tencent.mobileqq";
        String qqLite = "com.tencent.qqlite";
        // Either of the two package names counts as installed.
        return PackageChecker.isPackageInstalled(context, qqString) || PackageChecker.isPackageInstalled(context, qqLite);
    }

    public static boolean isWeiboInstalled(@NonNull Context context) {
        return PackageChecker.isPackageInstalled(context, "com.sina.weibo");
    }

    public static boolean canShareTo(Activity activity, ShareChannel channel) {
        // When feature two is off every share is allowed; when it is on, the result is true only
        // if activity or channel is null.
        if (!UiUtils.isFeatureTwoOn()) {
            return true;
        }
        return activity == null || channel == null;
    }

    /**
     * Sharing is restricted where feature two is on, as canShareTo decides.
     */
    public static boolean isShareRestricted() {
        return isFeatureTwoOn();
    }

    public static void hideKeyboard(Context context, View inputView) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // Hides the keyboard for the window holding inputView; a missing input manager makes
            // this a no-op.
            inputMethodManager.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
        }
    }

    public static int randomInt(int min, int max) {
        Random random = new Random();
        // nextInt(max) needs max greater than 0. For min 1, max 6: nextInt gives 0..5, % 6 leaves
        // it, and +1 gives 1..6. For min 3, max 5: nextInt gives 0..4, % 3 gives 0..2, and +3
        // gives 3..5.
        return random.nextInt(max) % (max - min + 1) + min;
    }

    public static int parseIntOr(String s, int defaultValue) {
        try {
            // Integer.parseInt throws NumberFormatException for null and for surrounding spaces,
            // so both return defaultValue; a string with a leading space gives the default.
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            Log.e("UIUtils", "parse int value error, " + e.getMessage());
        }
        return defaultValue;
    }

    public static float parseFloatOr(String s, float defaultValue) {
        try {
            // Float.parseFloat throws NullPointerException for null, unlike Integer.parseInt,
            // hence the extra catch; it also trims whitespace, so a padded number still parses.
            return Float.parseFloat(s);
        } catch (NumberFormatException | NullPointerException e) {
            Log.e("UIUtils", "parse int value error, " + e.getMessage());
        }
        return defaultValue;
    }

    public static long parseLongOr(String s, long defaultValue) {
        try {
            // Long.parseLong reports null as NumberFormatException, so a null string returns
            // defaultValue.
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            Log.e("UIUtils", "parse long value error, " + e.getMessage());
        }
        return defaultValue;
    }

    /**
     * 对两个颜色数字分别按照A、R、G、B值进行混合（实现颜色渐变）
     *
     * @param colorFrom 源颜色数字
     * @param colorTo   目的颜色数字
     * @param max       值最大边界
     * @param now       当前值
     * @return 颜色数字
     */
    public static int blendColor(int colorFrom, int colorTo, float max, float now) {
        if (now < 0) {
            now = 0;
        }
        if (now > max) {
            now = max;
        }
        // now was clamped into 0..max, so max 100 with now 150 gives ratio 1 and exactly colorTo.
        float ratio = now / max;

        // Each channel is interpolated separately and rounded: opaque black to opaque white at
        // ratio 0.5 gives round(127.5) = 128 per color channel, i.e. 0xFF808080. A max of 0 makes
        // the ratio NaN, and Math.round(NaN) is 0, so every channel becomes 0.
        int alpha = Math.round(Color.alpha(colorFrom) * (1 - ratio) + Color.alpha(colorTo) * ratio);
        int r = Math.round(Color.red(colorFrom) * (1 - ratio) + Color.red(colorTo) * ratio);
        int g = Math.round(Color.green(colorFrom) * (1 - ratio) + Color.green(colorTo) * ratio);
        int b = Math.round(Color.blue(colorFrom) * (1 - ratio) + Color.blue(colorTo) * ratio);
        return Color.argb(alpha, r, g, b);
    }

    /**
     * 为下拉刷新布局设置 MaterialHeader 头
     */
    public static void setupRefreshHeader(Context context, PtrDalvolinFrameLayout ptrFrameLayout, int[] colors, int bgColor) {
        // A null context or layout leaves the layout without this header.
        if (context == null || ptrFrameLayout == null) {
            return;
        }
        MaterialHeader header = new MaterialHeader(context);
        header.setColorSchemeColors(colors);
        header.setBackgroundColor(bgColor);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the header spans the width and sizes its
        // height to its content.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        // Padding converts 15 dp top and 10 dp bottom to pixels for this context's density.
        header.setPadding(0, DensityUtils.dpToPx(context, 15.0F), 0, DensityUtils.dpToPx(context, 10.0F));
        ptrFrameLayout.setHeaderView(header);
        // The header is both the header view and a registered UI handler, so it receives pull and
        // refresh state changes from the layout.
        ptrFrameLayout.addPtrUIHandler(header);
    }

    public static boolean shouldShowFeature() {
        // True only when both feature flags are off and SdkVersion.isAtLeastAndroidM() holds.
        return !isFeatureTwoOn() && !isFeatureOneOn() && SdkVersion.isAtLeastAndroidM();
    }

    /**
     * 毫秒转分
     */
    public static long msToMinutes(long diffMs) {
        // Integer division truncates at each step, e.g. 119999 ms gives 119 s and then 1 minute.
        long diffSenconds = diffMs / 1000;
        return diffSenconds / 60;
    }

    public static boolean isDefaultChannel(Context context) {
        context = getNonNullContext(context);
        String channel = AppInfoUtil.getChannel(context);
        // A null context is replaced by the application context before the channel is read.
        return AppInfoUtil.defaultChannel.equals(channel);
    }

    public static boolean isNotBlacklisted(Context context) {
        List<String> list = SundryConfig.sundryValues.getDisabledAppDownloads();
        String channel = AppInfoUtil.getChannel(context);
        // The channel is blocked if it matches any entry of the disabled-downloads list.
        // TextUtils.equals treats two nulls as equal, and an empty list lets every channel
        // through.
        for (String item : list) {
            if (TextUtils.equals(item, channel)) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasSession() {
        // The session state lives in bit 63 of ConfigManager's common flags: a clear bit means a
        // session, and clearSession sets it.
        return ConfigManager.getInstance().isCommonFlagBit63Clear();
    }

    public static void clearSession() {
        ConfigManager.getInstance().setCommonFlagBit63();
    }

    public static boolean isRepeatClick(View v) {
        if (v == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        int resId = v.getId();
        // The last accepted click time is stored as a tag keyed by the view's own id. A click
        // under 1000 ms after it returns true and leaves the stored time unchanged, so clicks at
        // 0, 600 and 1200 ms give false, true, false, since 1200 is measured against 0.
        Object value = v.getTag(resId);
        if (value == null) {
            v.setTag(resId, Long.valueOf(now));
            return false;
        }
        // A tag of another type under that key is left alone, and every click is treated as new.
        if (!(value instanceof Long)) {
            return false;
        }

        if ((now - ((Long) value).longValue()) < 1000) {
            return true;
        }
        v.setTag(resId, Long.valueOf(now));
        return false;
    }

    /**
     * 标记重复点击时间
     */
    public static void markClickTime(Button button) {
        if (button == null) {
            return;
        }

        long currTime = System.currentTimeMillis();
        int viewId = button.getId();
        // Stores the time under the same key that isRepeatClick reads, so a click on this button
        // within 1000 ms afterwards counts as a repeat.
        button.setTag(viewId, Long.valueOf(currTime));
    }

    /**
     * 设置非弹出的对话框布局
     *
     * @param window             window窗口
     * @param width              对话框宽度
     * @param height             对话框高度
     * @param popUpDialogGravity 窗口位置
     * @param yOffset            窗口的y偏移
     */
    public static void setWindowLayout(@NonNull Window window, int width, int height, int popUpDialogGravity, int yOffset) {
        final WindowManager.LayoutParams params = window.getAttributes();
        if (width != 0) {
            //如果width为0，不对宽度进行设置
            params.width = width;
        }
        if (height != 0) {
            //如果height为0，不对高度进行设置
            params.height = height;
        }
        // Gravity and y offset are always written, even when zero, and the changes take effect
        // only through setAttributes.
        params.gravity = popUpDialogGravity;
        params.y = yOffset;
        window.setAttributes(params);
    }

    public static ViewGroup.LayoutParams applyMarginPercent(@NonNull Activity activity,
                                                            @NonNull ViewGroup.LayoutParams layoutParams,
                                                            double heightHV,
                                                            double widthHV,
                                                            double rightMarginHV, double leftMarginHV,
                                                            double topMarginHV, double bottomMarginHV) {
        // Params without margins are returned untouched, so none of the sizes are applied.
        if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
            return layoutParams;
        }
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics gives the full display height including system bars, and every value
        // below is a fraction of that height, widths and horizontal margins included.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int heightPixels = dm.heightPixels;
        // 宽高
        marginParams.height = calcPercentSize(heightHV, marginParams.height, heightPixels);
        // Width is heightHV times widthHV of the height: on a 2000 px tall screen, heightHV 0.1
        // and widthHV 2 give height 200 and width 400; a heightHV of 0 also keeps the original
        // width.
        marginParams.width = calcPercentSize(heightHV * widthHV, marginParams.width, heightPixels);
        // margin
        marginParams.leftMargin = calcPercentSize(leftMarginHV, marginParams.leftMargin, heightPixels);
        marginParams.rightMargin = calcPercentSize(rightMarginHV, marginParams.rightMargin, heightPixels);
        marginParams.topMargin = calcPercentSize(topMarginHV, marginParams.topMargin, heightPixels);
        marginParams.bottomMargin = calcPercentSize(bottomMarginHV, marginParams.bottomMargin, heightPixels);
        // The passed object is modified in place and returned; no view is touched here.
        return layoutParams;
    }

    private static int calcPercentSize(double percent, int originSize, int screenSize) {
        // A percent of 0 keeps originSize; otherwise the product is truncated, e.g. 0.333 of 1000
        // gives 333.
        return percent != 0 ? (int) (screenSize * percent) : originSize;
    }

    public static void noOp(@NonNull Activity activity) {
        // no-op
    }

    public enum ShareChannel {
        WEIXIN,
        ALIPAY,
        QQ,
        SINA
    }

    /**
     * Dismisses before dispatching, so the actions run with the dialog already closing; clicks
     * from any other button only dismiss.
     */
    private static class ConfirmListener implements DialogInterface.OnClickListener {
        @NonNull
        private final Runnable negativeAction;
        @NonNull
        private final Runnable positiveAction;

        private ConfirmListener(@NonNull Runnable negative, @NonNull Runnable positive) {
            this.negativeAction = negative;
            this.positiveAction = positive;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            dialogInterface.dismiss();
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    negativeAction.run();
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    positiveAction.run();
                    break;
            }
        }
    }

    /**
     * Runs the action only for BUTTON_POSITIVE; every click, including the negative one, dismisses
     * the dialog.
     */
    private static class CancelListener implements DialogInterface.OnClickListener {
        @NonNull
        private final Runnable positiveAction;

        private CancelListener(@NonNull Runnable positive) {
            this.positiveAction = positive;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            dialogInterface.dismiss();
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    positiveAction.run();
                    break;
            }
        }
    }

    /**
     * Adds nothing to LoginDialogBase; showLoginDialogWithCallback uses it with the fixed
     * login_unavailable message.
     */
    private static class LoginDialog extends LoginDialogBase {
        public LoginDialog(Activity activity, String msgText, LoginCallback callback) {
            super(activity, msgText, callback);
        }
    }

    /**
     * Wraps a BaseDialog. The constructor sets the title and back-key listener, while the message
     * and buttons are set in show2, so each show2 call configures the buttons again before
     * showing.
     */
    private static class LoginDialogBase {
        private final Activity activity;
        private final String message;
        private final LoginCallback callback;
        protected final BaseDialog dialog;

        LoginDialogBase(Activity activity, String message, LoginCallback callback) {
            this.activity = activity;
            this.message = message;
            this.callback = callback;
            this.dialog = new BaseDialog(activity);
            dialog.setTitle(R.string.login_title);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // This fires for every key event the dialog receives, and the callback runs
                    // only on the back key's up event. Returning false leaves normal back handling
                    // in place.
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (callback != null && event.getAction() == KeyEvent.ACTION_UP) {
                                callback.onCancel();
                            }
                            break;
                    }
                    return false;
                }
            });
        }

        /**
         * Cancel reports onCancel before dismissing; with the back-key listener, onCancel can come
         * from either path.
         */
        protected void addNegativeButton() {
            dialog.setNegativeButton(R.string.login_negative_2, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (callback != null) {
                        callback.onCancel();
                    }
                    // dialog here is the outer BaseDialog field, since the click parameter is
                    // named dialogInterface.
                    dialog.dismiss();
                }
            });
        }

        /**
         * 配置对话框按钮
         */
        private void setupButtons() {
            dialog.setMessage(message);
            dialog.setPositiveButton(R.string.login_positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //登录点击统计
                    Activity activity = ActivityBase.getCurrentActivity();
                    // The local activity is the current foreground one and shadows the field,
                    // which is why the report and the prompt reset use
                    // LoginDialogBase.this.activity.
                    Map<String, String> eventMap = new HashMap<>();
                    // Only these three screens set login_path; any other screen reports the event
                    // with an empty map.
                    if (activity instanceof ActivityExchangeCenter) {
                        //积分礼品兑换界面-兑换中心
                        eventMap.put("login_path", "integral_gift_exchange_login");
                    } else if (activity instanceof ActivityTaskCenter) {
                        //积分赚取界面-任务中心
                        eventMap.put("login_path", "integral_get_mission_login");
                    } else if (activity instanceof ActivityMain) {
                        //兑换码界面
                        eventMap.put("login_path", "exchange_code");
                    }
                    StatReporter.reportEventWithMap(UiUtils.LoginDialogBase.this.activity,
                            StatReporter.StatEvent.PAGE_LOGIN_IN_ROUTE, eventMap);
                    //点击确定按钮进入登录页面
                    AccountGate.resetPrompt(UiUtils.LoginDialogBase.this.activity);

                    // onConfirm runs after the stat report and AccountGate.resetPrompt; this
                    // listener does not dismiss the dialog itself.
                    if (callback != null) {
                        callback.onConfirm();
                    }
                }
            });
            addNegativeButton();
        }

        /**
         * 显示对话框
         */
        public void show2() {
            // Buttons and the message are set here rather than in the constructor, right before
            // the dialog is shown.
            this.setupButtons();
            dialog.show();
        }
    }

    /**
     * onCancel is called from both the Cancel button and the back key's up event, and onConfirm
     * only after the login button's reporting and prompt reset.
     */
    public interface LoginCallback {
        /**
         * 用户点击"登录"的回调
         */
        void onConfirm();

        /**
         * 用户取消登录（点击取消按钮或返回键）的回调
         */
        void onCancel();
    }
}
