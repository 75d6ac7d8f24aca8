/*
 * Runs a QR-code scan screen that pairs the phone with a PC, filling in the hooks of
 * CaptureActivityBase with this screen's layout, views, checks and result handling.
 * launchForResult builds the scanner config and starts the screen. byte__3 lets scanning go ahead
 * only when camera permission is held and the network checks pass. The string given to do__8 then
 * passes through a chain of static handlers, each holding the activity weakly: ScanResultHandler
 * parses it, PairHandler splits first-time from repeat pairing, RebindHandler asks before
 * replacing a different PC, and SuccessHandler saves the pairing and shows the final dialog. Close
 * reasons and FAQ stay time go to StatReporter.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.SurfaceView;
import android.view.View;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter.StatEvent;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.data.PcPairManager;
import cn.valnetia.gamemaster.dialog.BaseDialog;
import cn.valnetia.gamemaster.security.GameServiceClient;
import cn.valnetia.gamemaster.permission.PermissionManager;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.scan.ScanView;
import cn.valnetia.gamemaster.ui.view.Web;

import com.dalvolin.common.network2.NetworkInfoProvider;
import com.dalvolin.common.network2.NetworkState;
import com.yzq.zxinglibrary.android.CaptureActivityBase;
import com.yzq.zxinglibrary.bean.ZxingConfig;
import com.yzq.zxinglibrary.view.ViewfinderView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 扫一扫绑定PC
 */
public class ActivityScan extends CaptureActivityBase {


    /**
     * Set in if__4 and handed back by int__3, so if__4 must run before int__3 or it returns null.
     */
    private ScanView viewfinderView;

    /**
     * Set in if__4 and handed back by for__4, with the same order rule as viewfinderView.
     */
    private SurfaceView previewView;

    @Override
    protected void if__4() {
        findViewById(R.id.back_layout).setOnClickListener(this);
        findViewById(R.id.fqIv).setOnClickListener(this);

        previewView = (SurfaceView) findViewById(R.id.preview_view);
        viewfinderView = (ScanView) findViewById(R.id.viewfinder_view);
        // Passes the inherited if__4 value to the custom ScanView so the overlay can use the
        // scanner settings.
        viewfinderView.setZxingConfig(if__4);
    }

    @Override
    protected SurfaceView for__4() {
        return previewView;
    }

    @Override
    public ViewfinderView int__3() {
        return viewfinderView;
    }

    public static void launchFaqDetail(Activity activity) {
        // Appends the FAQ query to the H5 base URL, so getH5Url must return a string that can take
        // the query directly.
        final String url = Web.getH5Url(activity) + "page=faqdesc&item=QA8";
        ActivityFAQDetailH5.startWeb(activity, url, ActivityFAQDetailH5.class,
                -100);
    }

    @Override
    protected boolean byte__3() {
        StatReporter.reportEvent(this.getApplicationContext(), StatEvent.SCAN_PAGE_IN);
        // Without the camera it stops here: it requests permission and returns false, and
        // onRequestPermissionsResult then handles a refusal.
        if (!PermissionManager.hasCameraPermission(getApplicationContext())) {
            PermissionManager.requestCameraPermission(this);
            // Writes this flag in ConfigManager each time the permission request is made.
            ConfigManager.getInstance().setCommonFlagBit49();
            return false;
        }
        // Reached only with the camera permission held; a failed network check shows a dialog that
        // closes the screen.
        if (!isPcDualLinkAvailable()) {
            StatReporter.reportEventWithLabel(this.getApplicationContext(), StatEvent.PAGE_PC_DUALLINK_SCAN_UNAVAILABLE, "web");
            showNetworkErrorDialog();
            return false;
        }
        // Returns true only after both checks pass, and only then is the available event reported.
        StatReporter.reportEvent(this.getApplicationContext(), StatEvent.PAGE_PC_DUALLINK_SCAN_AVAILABLE);
        return true;
    }

    @Override
    protected void case__3() {
        // Tells the user the camera could not be opened and closes the screen, with no close
        // reason reported.
        UiUtils.showToastRes(R.string.toast_open_camera_fail);
        finish();
    }

    /**
     * PC双链接可用吗
     *
     * @return true表示可用
     */
    private boolean isPcDualLinkAvailable() {
        // Both conditions must hold: the network must be available and NetworkState must report
        // mobile data as enabled, else false.
        if (!NetworkInfoProvider.getInstance().isAvailable()) {
            return false;
        }
        return NetworkState.isMobileDataEnabled(getApplicationContext());
    }

    /**
     * 显示网络错误的对话框。
     * 此对话框会让界面自动关闭。
     */
    private void showNetworkErrorDialog() {
        // Skips the dialog when UiUtils.isActivityGone reports the activity, so no dialog is built
        // on a finished screen.
        if (UiUtils.isActivityGone(this)) {
            return;
        }
        BaseDialog dialog = new BaseDialog(this);
        dialog.setTitle(R.string.dialog_network_check_title);
        dialog.setMessageRes(R.string.dialog_network_check_content);
        dialog.setPositiveButton(R.string.i_known, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface i, int which) {
                // Only the button reports the "networkError" close reason; the cancel path below
                // finishes without reporting.
                reportClose("networkError");
                finish();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        // Touches outside are ignored, so the dialog leaves only through the button or a cancel
        // such as the back key, and both finish the screen.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void do__8(String resultString) {
        new ScanResultHandler(this).handleDecodeResult(resultString);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 4 is handled here; any other code is left to the super call.
        if (4 == requestCode) {
            boolean success = true;
            // Any result that is not granted fails the check; an empty grantResults array leaves
            // success true, so the screen stays open.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    success = false;
                    break;
                }
            }
            if (!success) {
                StatReporter.reportEventWithLabel(this.getApplicationContext(), StatEvent.PAGE_PC_DUALLINK_SCAN_UNAVAILABLE, "cam");
                UiUtils.showToastRes(R.string.toast_no_camera_permission);
                reportClose("refuseCamera");
                finish();
            }
        }
    }


    @Override
    protected void new__3() {
    }

    @Override
    protected void try__3() {
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_layout) {
            reportClose("back");
            finish();
        } else if (id == R.id.fqIv) {
            // Recorded before the FAQ page opens so onResume can tell it is coming back from that
            // page and time the stay.
            faqClicked = true;
            faqClickTime = System.currentTimeMillis();
            launchFaqDetail(this);
        }
    }

    private static class ScanResultHandler {
        private WeakReference<Activity> activityRef;

        public ScanResultHandler(Activity activity) {
            this.activityRef = new WeakReference<Activity>(activity);
        }

        public void handleDecodeResult(String resultString) {
            String[] jakiroResult = null;
            try {
                // Any exception from parsing is swallowed and leaves the array null, so it gets
                // the same error path as a null result.
                jakiroResult = PcPairManager.parseScanResult(resultString);
            } catch (Exception e) {
            }
            if (jakiroResult == null) {
                Activity activity = this.activityRef.get();
                if (activity != null) {
                    StatReporter.reportEvent(activity.getApplicationContext(), StatEvent.PAGE_PC_DUALLINK_SCAN_PAIR_FAILED);
                }
                showDecodeErrorDialog();
            } else {
                // Needs at least two elements and joins the first two with a semicolon, so ["a",
                // "b"] becomes "a;b".
                new PairHandler(this.activityRef.get()).dispatchScan(jakiroResult[0] + ";" + jakiroResult[1]);
            }
        }

        /**
         * 显示二维码解码错误的对话框。
         * 此对话框会让界面自动关闭。
         */
        private void showDecodeErrorDialog() {
            final Activity activity = this.activityRef.get();
            if (UiUtils.isActivityGone(activity)) {
                return;
            }
            BaseDialog dialog = new BaseDialog(activity);
            dialog.setTitle(R.string.dialog_decode_error_title);
            dialog.setMessageRes(R.string.dialog_decode_error_content);
            dialog.setPositiveButton(R.string.i_known, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    activity.finish();
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    private static class PairHandler {

        private WeakReference<Activity> activityRef;

        public PairHandler(Activity activity) {
            this.activityRef = new WeakReference<Activity>(activity);
        }

        public void dispatchScan(String result) {
            // A first pairing goes straight to SuccessHandler; otherwise RebindHandler compares
            // the scan with the saved PC.
            if (PcPairManager.getInstance().isFirstPairing()) {
                // 第一次绑定的时候。
                Activity activity = this.activityRef.get();
                if (activity != null) {
                    StatReporter.reportEventWithLabel(activity.getApplicationContext(), StatEvent.PAGE_PC_DUALLINK_SCAN_PAIR_SUCCEED, "fisrt time");
                }
                new SuccessHandler(this.activityRef.get()).handleSuccess(result);
            } else {
                // 之前已经绑定过的时候，交给再绑定的流程处理。
                new RebindHandler(this.activityRef.get()).handleScanResult(result);
            }
        }
    }

    private static class RebindHandler {
        private WeakReference<Activity> activityRef;

        public RebindHandler(Activity activity) {
            this.activityRef = new WeakReference<Activity>(activity);
        }

        public void handleScanResult(final String result) {
            String pair;
            // The match ignores case, so "AB;1" equals a saved "ab;1"; if getPairedPc returns
            // null, equalsIgnoreCase gives false and the dialog is shown.
            if (result.equalsIgnoreCase(PcPairManager.getInstance().getPairedPc())) {
                // 再绑定的号码和当前绑定的号码一致。
                // 不显示对话框，直接绑定，
                new SuccessHandler(activityRef.get()).handleSuccess(result);
                pair = "same";
            } else {
                showRebindDialog(result);
                pair = "different";
            }
            // This event is reported in both branches right away, before the user answers the
            // rebind dialog in the "different" case.
            Activity activity = this.activityRef.get();
            if (activity != null) {
                StatReporter.reportEventWithLabel(activity.getApplicationContext(), StatEvent.PAGE_PC_DUALLINK_SCAN_PAIR_SUCCEED, pair);
            }
        }

        /**
         * 显示再次绑定的对话框。
         * <p>
         * 根据用户点击确定或取消，分别完成绑定或让界面自动关闭。
         */
        private void showRebindDialog(final String result) {
            final Activity activity = this.activityRef.get();
            if (UiUtils.isActivityGone(activity)) {
                return;
            }
            BaseDialog dialog = new BaseDialog(activity);
            dialog.setTitle(R.string.tip);
            dialog.setMessageRes(R.string.dialog_rebind_content);
            dialog.setPositiveButton(R.string.dialog_rebind_positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming reports "yes" and "pair", then runs the same save-and-notify path
                    // as a first pairing.
                    StatReporter.reportEventWithLabel(
                            activity.getApplicationContext(), StatEvent.PAGE_PC_DUALLINK_SCAN_PAIR_DIFFERENT, "yes");
                    reportPairClick("pair");
                    new SuccessHandler(activity).handleSuccess(result);
                }
            });
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    StatReporter.reportEventWithLabel(
                            activity.getApplicationContext(), StatEvent.PAGE_PC_DUALLINK_SCAN_PAIR_DIFFERENT, "no");
                    reportPairClick("cancel");
                    activity.finish();
                }
            });
            // Cancelling through the back key is treated like the negative button: it reports "no"
            // and "cancel" and closes the screen.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    StatReporter.reportEventWithLabel(
                            activity.getApplicationContext(), StatEvent.PAGE_PC_DUALLINK_SCAN_PAIR_DIFFERENT, "no");
                    reportPairClick("cancel");
                    activity.finish();
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    private static class SuccessHandler {
        private WeakReference<Activity> activityRef;

        public SuccessHandler(Activity activity) {
            this.activityRef = new WeakReference<Activity>(activity);
        }

        /**
         * The result goes to the service and is saved before the dialog, so the pairing stays
         * recorded even when the activity is gone and the dialog is skipped.
         */
        public void handleSuccess(final String result) {
            markScanned(result);
            PcPairManager.getInstance().savePairedPc(result);
            showSuccessDialog();
        }

        private void showSuccessDialog() {
            final Activity activity = this.activityRef.get();
            if (UiUtils.isActivityGone(activity)) {
                return;
            }
            StatReporter.reportEvent(activity.getApplicationContext(), StatEvent.PAGE_PC_DUALLINK_SCAN_PAIR_IMPORTANT);
            StatReporter.reportEvent(activity.getApplicationContext(), StatEvent.SCAN_IMPORTANT_NOTE);

            BaseDialog dialog = new BaseDialog(activity);
            dialog.setTitle(R.string.dialog_decode_success_title);

            String part1 = activity.getString(R.string.dialog_decode_success_warning_content_1);
            String part2 = activity.getString(R.string.dialog_decode_success_warning_content_2);
            String part3 = activity.getString(R.string.dialog_decode_success_warning_content_3);
            String part4 = activity.getString(R.string.dialog_decode_success_clickable_content);
            // The content resource is a format string that takes the four parts in order; each
            // part is then found in the result so it can be styled.
            String text = String.format(
                    activity.getString(R.string.dialog_decode_success_content),
                    part1, part2, part3, part4);
            SpannableString ss = new SpannableString(text);
            // Each span covers the first occurrence of its part in the formatted text, from pos to
            // pos plus the part's length.
            int pos = text.indexOf(part1);
            int color = activity.getResources().getColor(R.color.color_game_29);
            ss.setSpan(new ForegroundColorSpan(color), pos, pos + part1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            pos = text.indexOf(part2);
            ss.setSpan(new ForegroundColorSpan(color), pos, pos + part2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            pos = text.indexOf(part3);
            ss.setSpan(new ForegroundColorSpan(color), pos, pos + part3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            final int startIndex = text.indexOf(part4);
            final int endIndex = startIndex + part4.length();
            // The fourth part becomes a link that opens ActivityTutorial, drawn underlined in its
            // own color in place of the default link style.
            ClickableSpan clickSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    UiUtils.startActivity(activity, ActivityTutorial.class);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    ds.setColor(activity.getResources().getColor(R.color.color_game_32));
                    ds.setUnderlineText(true);
                }
            };
            ss.setSpan(clickSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            dialog.setMessageText(ss);
            // The message view needs LinkMovementMethod, or taps on the ClickableSpan would never
            // reach its onClick.
            dialog.getMessageView().setMovementMethod(LinkMovementMethod.getInstance());

            dialog.setPositiveButton(R.string.i_known, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Sets result code 10 before finishing, so the caller of launchForResult gets
                    // it in onActivityResult; cancel sets it too but reports no close reason.
                    activity.setResult(10);
                    reportClose("scanSuccess");
                    activity.finish();
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    activity.setResult(10);
                    activity.finish();
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Static flag set to true by markScanned after a valid scan, visible outside this activity.
     */
    public static boolean scanPending;

    /**
     * 在扫描获得有效的扫描结果之后，调用此函数。
     * <p>
     * 此函数会标记已扫描，并把扫描结果传给Service端。
     *
     * @param result 扫描结果
     */
    private static void markScanned(String result) {
        // Sets the flag before starting the service bind, so code reading scanPending sees it set
        // by the time the bind begins.
        scanPending = true;
        GameServiceClient.startBindPc2(result);
    }

    /**
     * 是否点击了FAQ
     */
    private boolean faqClicked;
    /**
     * 点击FAQ的时间
     */
    private long faqClickTime;

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared first, so each FAQ tap produces at most one duration report on the
        // next resume.
        if (faqClicked) {
            faqClicked = false;
            reportStayDuration();
        }
    }

    private void reportStayDuration() {
        Map<String, String> map = new HashMap<>(1);
        // Elapsed time is put in buckets with inclusive upper bounds: 3000 ms gives "<3S", 7000 ms
        // gives "3-10S" and 12000 ms gives ">10S".
        long duration = System.currentTimeMillis() - faqClickTime;
        String time;
        if (duration <= 3000L) {
            time = "<3S";
        } else if (duration <= 10000L) {
            time = "3-10S";
        } else {
            time = ">10S";
        }
        map.put("stayDuration", time);
        StatReporter.reportEventWithMap(this, StatEvent.SCAN_INSTRUCTION_CLICK, map);
    }

    @Override
    public void onBackPressed() {
        reportClose("back");
        super.onBackPressed();
    }

    /**
     * Static and based on the application context, so the static nested handlers can report
     * without holding the activity.
     */
    private static void reportClose(String reason) {
        Map<String, String> map = new HashMap<>(1);
        map.put("closeReason", reason);
        StatReporter.reportEventWithMap(AppMain.getContext(), StatEvent.SCAN_PAGE_CLOSE, map);
    }

    /**
     * Records which rebind dialog choice was made, "pair" or "cancel", under the btnClick key.
     */
    private static void reportPairClick(String click) {
        Map<String, String> map = new HashMap<>(1);
        map.put("btnClick", click);
        StatReporter.reportEventWithMap(AppMain.getContext(), StatEvent.SCAN_PAIR_DIFFERENT, map);
    }

    @Override
    protected int do__10() {
        return R.layout.activity_scan;
    }

    public static void launchForResult(Activity activity, int requestCode) {
        // When GameServiceClient.isEnableJakiroPairing2 returns false, nothing starts and the
        // caller gets no result for requestCode.
        if (GameServiceClient.isEnableJakiroPairing2()) {
            Intent intent = new Intent(activity, ActivityScan.class);
            ZxingConfig config = new ZxingConfig();
            config.setPlayBeep(false);
            config.setShake(false);
            config.setReactColor(R.color.color_game_32);
            config.setFullScreenScan(false);
            config.setScanLineResId(R.drawable.scan_line);
            // The scanner config travels in the intent under the "zxingConfig" key: no beep, no
            // shake, not full screen, with this app's color and scan-line drawable.
            intent.putExtra("zxingConfig", config);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
