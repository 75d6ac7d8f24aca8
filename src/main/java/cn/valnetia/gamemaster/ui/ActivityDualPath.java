/*
 * Screen for the PC dual-path feature, with three modes set through applyMode: accelerating (0),
 * pairing available (1) and pairing unavailable (2), each rewriting the same text views and
 * containers. Mode 0 starts a 500 ms handler loop that reads total traffic and link state from
 * GameServiceClient, shows the traffic, raises a data warning each time usage passes a further 500
 * MB step, and opens a re-pair dialog when the state changes to reset. The stop button and every
 * reset-dialog dismissal go through stopAcceleration, which closes the link and picks mode 1 or 2
 * from a fresh pairing check. The scan button opens the scan screen with request code 111, and a
 * result code of 10 brings the page into mode 0. Network changes, back presses and dialog buttons
 * also send events through StatReporter.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.dialog.DualPathExitDialog;
import cn.valnetia.gamemaster.dialog.PromptWarningDialog;
import cn.valnetia.gamemaster.network2.NetworkMonitor;
import cn.valnetia.gamemaster.security.GameServiceClient;
import cn.valnetia.gamemaster.ui.snackbarutils.SnackbarHelper;
import cn.valnetia.gamemaster.ui.snackbarutils.TSnackbar;

import com.airbnb.lottie.LottieAnimationView;
import com.dalvolin.file.FileUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ActivityDualPath extends ActivityBase implements View.OnClickListener, NetworkMonitor.NetworkStateListener, PromptWarningDialog.PromptListener {

    private TextView topDesc;
    private TextView bottomDesc;
    private TextView remindTitle;
    private TextView leftRemind;
    private TextView centerRemind;
    private TextView rightRemind;
    private View scanContainer;
    private Button scanButton;
    private TextView disableRemind;
    private View remindContainer;
    private LinearLayout parentLayout;
    private TSnackbar networkSnackbar;
    private DualPathExitDialog exitDialog;
    private DualPathExitDialog resetDialog;
    private NetworkMonitor networkMonitor;
    private PromptWarningDialog dataWarningDialog;
    private LottieAnimationView downloadAnimation;

    private Handler handler;


    /**
     * Keeps the polling runnable reposting itself; showEnable, showOffline and onDestroy clear it,
     * so the loop ends after its current run.
     */
    private boolean polling = true;


    /**
     * Traffic total at the moment the data warning was last shown; reported in a size bucket as
     * dataUsed_open when a warning button is pressed.
     */
    private long lastWarnedBytes;
    /**
     * Latest traffic total from polling; reported as dataUsed_close from the warning buttons and
     * as dataUsed on destroy in mode 0.
     */
    private long dataUsedBytes;

    /**
     * Multiplier for the warning threshold of 500 MB times this value: it starts at 1 (524,288,000
     * bytes) and grows by one each time a threshold is passed, so warnings come after 500 MB, 1000
     * MB, 1500 MB and so on.
     */
    private int warnedGbStep = 1;
    /**
     * Mode last passed to applyMode; read by back handling, network callbacks, reports and the
     * traffic display.
     */
    private int mode;
    /**
     * State from the previous poll; starting at 1, equal to statusEnabled, means the reset dialog
     * appears only once a poll returns statusReset.
     */
    private int lastStatus = 1;


    /**
     * Binary units: MB is 1024 × 1024 = 1,048,576 bytes, and being long it keeps the 500 * MB *
     * step products in long arithmetic.
     */
    private static final long KB = 1024;
    private static final long MB = KB * KB;

    /**
     * New data warnings are suppressed while this is true. onPromptChanged sets it from the
     * warning dialog's "Do not show again" box.
     */
    private boolean neverNotify = false;

    /**
     * Loaded once in onCreate and filled by buildHighlightedText with the formatted traffic size.
     */
    private String flowWarningFormat;

    /**
     * States from getPCDualPathState2 that the polling loop reacts to: a change to statusReset
     * opens the re-pair dialog, a change to statusEnabled closes it.
     */
    private static int statusEnabled = 1;
    private static int statusReset = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dual_path);
        topDesc = findViewById(R.id.text_top_des);
        bottomDesc = findViewById(R.id.text_bottom_des);
        remindTitle = findViewById(R.id.remind_title);
        leftRemind = findViewById(R.id.text_left_remind);
        centerRemind = findViewById(R.id.text_center_remind);
        rightRemind = findViewById(R.id.text_right_remind);
        scanContainer = findViewById(R.id.scan_container);
        scanButton = findViewById(R.id.scan_button);
        findViewById(R.id.btn_more_detail).setOnClickListener(this);
        scanButton.setOnClickListener(this);
        disableRemind = findViewById(R.id.disenable_remind);
        remindContainer = findViewById(R.id.remind_container);
        parentLayout = findViewById(R.id.parent_layout);
        flowWarningFormat = getString(R.string.dual_path_flow_warning_des);
        // The activity is both context and listener, so onAvailable2 and onLost2 arrive here once
        // showProcessing has started the monitor.
        networkMonitor = new NetworkMonitor(this, this);
        downloadAnimation = findViewById(R.id.download_game_animation);
        downloadAnimation.loop(true);
        downloadAnimation.setImageAssetsFolder("images/");
        downloadAnimation.playAnimation();
        Intent intent = getIntent();
        // Mode comes from the launching intent and defaults to 1 (pairing available) when the
        // extra is absent.
        applyMode(intent.getIntExtra("activity_dual_path_mode", 1));
    }

    // 0: accelerating, 1: pairing available, 2: pairing unavailable
    private void applyMode(int mode) {
        // Any value other than 0, 1 or 2 is stored but leaves the views unchanged.
        this.mode = mode;
        switch (mode) {
            case 0:
                showProcessing();
                break;
            case 1:
                showEnable();
                break;
            case 2:
                showOffline();
                break;
        }
    }

    /**
     * Accelerating mode: traffic goes in the large bottom text, the scan button becomes a re-pair
     * action, and polling plus network monitoring start; polling is set true here so each run of
     * the loop reposts itself.
     */
    private void showProcessing() {
        polling = true;
        downloadAnimation.playAnimation();
        titleView.setText(R.string.activity_dual_path_processing_title);
        topDesc.setText(R.string.dual_path_top_desc_type_accelated);
        topDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        topDesc.setTextColor(getResources().getColor(R.color.color_light_gray));
        bottomDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        bottomDesc.setTextColor(getResources().getColor(R.color.color_game_10));
        remindTitle.setText(R.string.dual_path_remind_title_accelated);
        leftRemind.setText(R.string.dual_path_left_remind_accelated);
        leftRemind.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.jakiro_attention_pic_1), null, null);
        centerRemind.setText(R.string.dual_path_center_remind_accelated);
        centerRemind.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.jakiro_attention_pic_2), null, null);
        rightRemind.setText(getString(R.string.dual_path_right_remind_accelated));
        rightRemind.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.jakiro_attention_pic_3), null, null);
        scanButton.setText(R.string.dialog_rebind_positive);
        scanContainer.setVisibility(View.VISIBLE);
        remindContainer.setVisibility(View.VISIBLE);
        disableRemind.setVisibility(View.GONE);
        startPolling();
        networkMonitor.start();
    }

    private void showEnable() {
        // Clearing polling lets a running loop stop after its next run, so no new traffic readings
        // arrive in this mode.
        polling = false;
        downloadAnimation.cancelAnimation();
        titleView.setText(R.string.activity_dual_path_title);
        topDesc.setText(R.string.activity_dual_path_title);
        topDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        topDesc.setTextColor(getResources().getColor(R.color.color_game_10));
        bottomDesc.setText(R.string.dual_path_bottom_desc_type_enable);
        bottomDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        bottomDesc.setTextColor(getResources().getColor(R.color.color_light_gray));
        remindTitle.setText(R.string.dual_path_remind_title_accelate_enable);
        leftRemind.setText(R.string.dual_path_left_remind_enable);
        leftRemind.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.jakiro_requirements_pic_1), null, null);
        centerRemind.setText(R.string.dual_path_center_remind_enable);
        centerRemind.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.jakiro_requirements_pic_2), null, null);
        rightRemind.setText(R.string.dual_path_right_remind_enable);
        rightRemind.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.jakiro_requirements_pic_3), null, null);
        scanButton.setText(R.string.dual_path_begin_scan);
        scanContainer.setVisibility(View.VISIBLE);
        remindContainer.setVisibility(View.VISIBLE);
        disableRemind.setVisibility(View.GONE);
    }

    /**
     * Hides the scan and hint areas and shows only the unavailable notice.
     */
    private void showOffline() {
        polling = false;
        downloadAnimation.cancelAnimation();
        titleView.setText(R.string.activity_dual_path_title);
        topDesc.setText(R.string.activity_dual_path_title);
        topDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        topDesc.setTextColor(getResources().getColor(R.color.color_game_10));
        bottomDesc.setText(R.string.dual_path_bottom_desc_type_enable);
        bottomDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        bottomDesc.setTextColor(getResources().getColor(R.color.color_light_gray));
        scanContainer.setVisibility(View.GONE);
        remindContainer.setVisibility(View.GONE);
        disableRemind.setVisibility(View.VISIBLE);
    }

    /**
     * Puts the size into the warning text and colours the first occurrence of that size string
     * red; the span runs from that index over the string's length and excludes its end.
     */
    private SpannableString buildHighlightedText(String text) {
        String formatted = String.format(flowWarningFormat, text);
        SpannableString styledText =
                new SpannableString(formatted);
        int start = formatted.indexOf(text);
        styledText.setSpan(new ForegroundColorSpan(
                        Color.RED), start,
                start + text.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return styledText;
    }

    /**
     * Closes the dual path, then picks mode 1 or 2 from a fresh pairing check; either mode clears
     * polling and so ends the loop.
     */
    private void stopAcceleration() {
        GameServiceClient.closePCDualPath2();
        applyMode(GameServiceClient.isEnableJakiroPairing2() ? 1 : 2);
    }


    /**
     * Called on every poll. While the warning dialog is open and usage is still under the current
     * threshold, only its text is refreshed, even if neverNotify is set. Otherwise nothing happens
     * until usage passes 500 MB × warnedGbStep, and then the step advances. Example: at step 1,
     * 600 MB passes 500 MB, the step becomes 2 and the dialog opens showing 600 MB; the next
     * warning waits for more than 1000 MB.
     */
    private void onDataUsageChanged(long dataUsageBytes) {
        dataUsedBytes = dataUsageBytes;
        String formatText = FileUtils.formatSize(dataUsageBytes);
        if (mode == 0) {
            bottomDesc.setText(formatText);
        }
        if (dataUsageBytes <= 500 * MB * warnedGbStep && dataWarningDialog != null && dataWarningDialog.isShowing()) {
            dataWarningDialog.setWarningText(buildHighlightedText(formatText));
        } else {
            // Returning here before the step advances keeps the threshold where it is while
            // warnings are off.
            if (neverNotify) {
                return;
            }
            if (dataUsageBytes <= 500 * MB * warnedGbStep) {
                return;
            }
            // warn again each time another 500M has been used
            warnedGbStep++;
            // The dialog is built once and reused; its buttons read neverNotify, lastWarnedBytes
            // and dataUsedBytes at click time. If it is already showing when a threshold is
            // passed, the step still advances but the dialog is left as it is.
            if (dataWarningDialog == null) {
                dataWarningDialog = new PromptWarningDialog(this);
                dataWarningDialog.setListener(this);
                dataWarningDialog.setNegativeButton(R.string.dialog_stop_str, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reportDataWarning(true, neverNotify, lastWarnedBytes, dataUsedBytes);
                        stopAcceleration();
                        dataWarningDialog.dismiss();
                    }
                });
                dataWarningDialog.setPositiveButton(R.string.btn_accel_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reportDataWarning(false, neverNotify, lastWarnedBytes, dataUsedBytes);
                        dataWarningDialog.dismiss();
                    }
                });
                dataWarningDialog.show();
                dataWarningDialog.setWarningText(buildHighlightedText(formatText));
                // Records the usage at which this warning opened, for the dataUsed_open report.
                lastWarnedBytes = dataUsageBytes;
            } else if (!dataWarningDialog.isShowing()) {
                dataWarningDialog.show();
                dataWarningDialog.setWarningText(buildHighlightedText(formatText));
                lastWarnedBytes = dataUsageBytes;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scan_button:
                StatReporter.reportEvent(this, StatReporter.StatEvent.NOSCAN_SCAN_CLICK);
                boolean isEnableJakiroPairing = GameServiceClient.isEnableJakiroPairing2();
                if (!isEnableJakiroPairing) {
                    applyMode(2);
                } else {
                    ActivityScan.launchForResult(this, 111);
                    reportPageClose(false);
                }
                break;
            case R.id.btn_more_detail:
                ActivityScan.launchFaqDetail(this);
                break;
        }
    }

    @Override
    public void onAvailable2() {
        if (mode == 0 && networkSnackbar != null && networkSnackbar.isShown()) {
            Map<String, String> map = new HashMap<>(1);
            map.put("closeReason", "networkOK");
            StatReporter.reportEventWithMap(this, StatReporter.StatEvent.ACCELERATING_NETWORK_SNACKBAR, map);
            networkSnackbar.dismiss();
        }
    }

    @Override
    public void onLost2() {
        if (mode == 0) {
            if (dataWarningDialog != null && !dataWarningDialog.isShowing() || dataWarningDialog == null) {
                networkSnackbar = SnackbarHelper.createDualPathSnackbar(new WeakReference<ActivityDualPath>(this), parentLayout, -2);
            }
        }
    }

    /**
     * Posts a runnable on a handler made lazily on the calling thread; each run reads traffic and
     * state, handles a state change, then reposts after 500 ms while polling is true. Example:
     * states read as 1, 0, 0, 1 open the reset dialog once on the first 0 and close it on the
     * return to 1.
     */
    private void startPolling() {
        if (handler == null) {
            handler = new Handler();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                long flow = GameServiceClient.getTotalPCDualPathFlow2();
                int status = GameServiceClient.getPCDualPathState2();
                onDataUsageChanged(flow);
                if (status != lastStatus) {
                    if (status == statusReset) {
                        showResetDialog(ActivityDualPath.this);
                    } else if (status == statusEnabled) {
                        dismissResetDialog();
                    }
                }
                // Updated on every run so only transitions open or close the dialog, not repeated
                // readings.
                lastStatus = status;
                if (polling) {
                    handler.postDelayed(this, 500);
                }
            }
        });
    }

    /**
     * Returns early if the dialog is already open, so repeated reset readings cannot stack
     * dialogs.
     */
    private void showResetDialog(Activity activity) {
        if (resetDialog != null && resetDialog.isShowing()) {
            return;
        }
        resetDialog = new DualPathExitDialog(activity);
        resetDialog.setContentText(getString(R.string.dual_path_reset_des));
        resetDialog.setPositiveButton(R.string.dialog_rebind_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reportPairAgain(true);
                boolean isEnableJakiroPairing = GameServiceClient.isEnableJakiroPairing2();
                if (!isEnableJakiroPairing) {
                    applyMode(2);
                    dialog.dismiss();
                } else {
                    ActivityScan.launchForResult(ActivityDualPath.this, 111);
                    dialog.dismiss();
                }
            }
        });
        resetDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reportPairAgain(false);
                dialog.dismiss();
            }
        });
        // Every dismissal runs stopAcceleration: the pair-again and cancel buttons, and
        // dismissResetDialog when the state returns to enabled. After pair again the scan screen
        // is already open, and its result can bring the page back to mode 0.
        resetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopAcceleration();
            }
        });
        resetDialog.show();
    }

    private void dismissResetDialog() {
        if (resetDialog != null && resetDialog.isShowing()) {
            resetDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only request 111 with result code 10 enters accelerating mode; other results leave the
        // mode as it is.
        if (requestCode == 111 && resultCode == 10) {
            applyMode(0);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Confirms leaving while accelerating: quit closes the dual path and finishes the given
     * activity, cancel only dismisses.
     */
    private void showExitDialog(Activity activity) {
        if (exitDialog != null && exitDialog.isShowing()) {
            return;
        }
        exitDialog = new DualPathExitDialog(activity);
        exitDialog.setContentText(getString(R.string.dual_path_exit_des));
        exitDialog.setPositiveButton(R.string.dialog_button_quit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reportExit(true);
                GameServiceClient.closePCDualPath2();
                activity.finish();
            }
        });
        exitDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reportExit(false);
                dialog.dismiss();
            }
        });
        exitDialog.show();
    }

    @Override
    protected void handleBack() {
        // While accelerating, back asks for confirmation through the exit dialog instead of
        // leaving; in other modes the close is first reported as back.
        if (mode == 0) {
            showExitDialog(this);
        } else {
            reportPageClose(true);
            super.handleBack();
        }
    }

    @Override
    public void onBackPressed() {
        // The back key follows the same rules as handleBack.
        if (mode == 0) {
            showExitDialog(this);
        } else {
            reportPageClose(true);
            super.handleBack();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mode 0 reports an accelerating page view; modes 1 and 2 send the page-in event twice,
        // once with pageStatus and once without.
        if (mode != 0) {
            Map<String, String> map = new HashMap<>(1);
            map.put("pageStatus", mode == 1 ? "functionOK" : "functionOffline");
            StatReporter.reportEventWithMap(this, StatReporter.StatEvent.NOSCAN_PAGE_IN, map);
            StatReporter.reportEvent(this, StatReporter.StatEvent.NOSCAN_PAGE_IN);
        } else {
            StatReporter.reportEvent(this, StatReporter.StatEvent.ACCELERATING_PAGE_IN);
        }
    }

    /**
     * Buckets a byte count for reports with inclusive upper bounds, e.g. exactly 500 MB gives
     * "<500M" and 750 MB gives "500-1000M".
     */
    private String formatDataSize(long dataSize) {
        if (dataSize <= 500 * MB) {
            return "<500M";
        } else if (dataSize <= 1000 * MB) {
            return "500-1000M";
        } else if (dataSize <= 2000 * MB) {
            return "1000-2000M";
        } else {
            return ">2000M";
        }
    }

    private void reportPageClose(boolean isBackOrLaunch) {
        Map<String, String> map = new HashMap<>(2);
        // Any mode other than 1, including 0, is reported as functionOffline.
        map.put("pageStatus", mode == 1 ? "functionOK" : "functionOffline");
        map.put("closeReason", isBackOrLaunch ? "back" : "jumpScan");
        StatReporter.reportEventWithMap(this, StatReporter.StatEvent.NOSCAN_PAGE_CLOSE, map);
    }

    private void reportDataWarning(boolean isStopped, boolean neverNotify, long lastWarnedDataBytes, long currentDataBytes) {
        Map<String, String> map = new HashMap<>(4);
        map.put("btnClick", isStopped ? "stop" : "continue");
        map.put("neverNotify", neverNotify ? "yes" : "no");
        map.put("dataUsed_close", formatDataSize(currentDataBytes));
        map.put("dataUsed_open", formatDataSize(lastWarnedDataBytes));
        StatReporter.reportEventWithMap(this, StatReporter.StatEvent.ACCELERATING_DATAWARNING_PROMPT, map);
    }

    private void reportPairAgain(boolean isPairAgain) {
        Map<String, String> map = new HashMap<>(1);
        map.put("btnClick", isPairAgain ? "pairAgain" : "cancel");
        StatReporter.reportEventWithMap(this, StatReporter.StatEvent.ACCELERATING_PAIRAGAIN_PROMPT, map);
    }

    private void reportExit(boolean isExit) {
        Map<String, String> map = new HashMap<>(1);
        map.put("btnClick", isExit ? "exit" : "cancel");
        StatReporter.reportEventWithMap(this, StatReporter.StatEvent.ACCELERATING_CLOSE, map);
    }

    @Override
    protected void onDestroy() {
        // Stops the loop and removes every pending callback and message on the handler before the
        // monitor stops; in accelerating mode the last traffic total is then reported in a size
        // bucket.
        polling = false;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        networkMonitor.stop();
        if (mode == 0) {
            Map<String, String> map = new HashMap<>(1);
            map.put("dataUsed", formatDataSize(dataUsedBytes));
            StatReporter.reportEventWithMap(this, StatReporter.StatEvent.ACCELERATING_PAGE_CLOSE, map);
        }
        super.onDestroy();
    }

    @Override
    public void onPromptChanged(boolean doNotShowAgain) {
        neverNotify = doNotShowAgain;
    }
}
