/*
 * Shows a full-width dialog pinned to the bottom of the screen where the user picks one of three
 * acceleration modes: athletics, ordinary or stable. Construction inflates the layout, routes
 * every clickable view through one shared listener, reads the current mode from AccelModeManager
 * and highlights that row. Tapping a row runs selectMode, which may stop at a login prompt or send
 * a non-VIP user to the VIP store. Otherwise selectMode switches the mode through AccelModeManager
 * and reports it to the callback, and every path through selectMode ends by dismissing the dialog.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.valnetia.gamemaster.AccelSettings;
import cn.valnetia.gamemaster.AccelSettings.AccelMode;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.popup.AccelModeManager;
import cn.valnetia.gamemaster.security.AccountGate;
import cn.valnetia.gamemaster.ui.ActivityWeb;
import cn.valnetia.gamemaster.ui.BitmapProcessor;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.store.ActivityVip;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;
import cn.valnetia.gamemaster.ui.view.Web;

/**
 * 弹出加速选择列表的dialog
 */

public class AccelModeDialog extends AppDialog {

    /**
     * Receives the mode only after AccelModeManager has switched to it; selections stopped at the
     * login prompt or the VIP redirect never reach it.
     */
    public interface OnModeSelectedListener {
        void onModeSelected(AccelMode accelMode);
    }

    /**
     * One listener serves the close button, the help entry and the three mode rows, dispatching on
     * view id. For a mode row the stat event is reported after selectMode returns, so the click is
     * counted even when selectMode stopped at the login prompt or the VIP page.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layout_accel_mode_select_dialog_close:
                    dismiss();
                    break;
                case R.id.layout_accel_mode_select_dialog_help_center_entry:
                    // Opens the help center web page with "page=faqmode" appended to the H5 base
                    // URL, then closes this dialog.
                    ActivityWeb.open(activity, Web.getH5Url(activity) + "page=faqmode", R.string.activity_label_help_center, false);
                    dismiss();
                    break;
                case R.id.layout_athletics_mode:
                    selectMode(AccelMode.ACCEL_MODE_ATHLETICS);
                    StatReporter.StatEvent statEvent = StatReporter.StatEvent.ACCELERATE_MODE_POPUP_CLICK;
                    StatReporter.reportEventWithLabel(activity, statEvent, "click_extreme_mode");
                    break;
                case R.id.layout_ordinary_mode:
                    selectMode(AccelMode.ACCEL_MODE_ORDINARY);
                    StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.ACCELERATE_MODE_POPUP_CLICK, "click_normal_mode");
                    break;
                case R.id.layout_stable_mode:
                    selectMode(AccelMode.ACCEL_MODE_STABLE);
                    StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.ACCELERATE_MODE_POPUP_CLICK, "click_stable_mode");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Read only when building the VIP store intent, where it is passed as an extra together with
     * packageName.
     */
    private boolean isAccelKey = false;

    private RelativeLayout athleticsLayout;

    private RelativeLayout ordinaryLayout;

    private RelativeLayout stableLayout;

    private Activity activity;

    private OnModeSelectedListener callback;

    private String packageName;

    private ImageView ordinaryIcon, athleticsIcon, stableIcon;

    /**
     * Snapshot of the active mode taken when the views are built; selectMode compares against it
     * to decide whether a login is needed. It is not refreshed after a switch because the dialog
     * dismisses itself right away.
     */
    private AccelSettings.AccelMode currentMode;

    public AccelModeDialog(@NonNull Activity activity, @NonNull String packageName,
                           boolean isAccelKey, OnModeSelectedListener callback) {
        super(activity, R.style.AppBottomDialogTheme);
        this.activity = activity;
        this.packageName = packageName;
        this.isAccelKey = isAccelKey;
        // initViews reads activity for resources, so activity must be assigned first; callback is
        // not used until a click, so it can be set afterwards.
        initViews();
        this.callback = callback;
    }

    /**
     * 设置dialog占屏比
     */
    @Override
    public void onStart() {
        // getWindow can return null, for example when the dialog has no window yet; sizing is then
        // skipped.
        Window dialogWindow = getWindow();
        if (dialogWindow == null) {
            return;
        }

        WindowManager windowManager = dialogWindow.getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // The display width is re-read on every start and handed with bottom gravity to
        // UiUtils.setWindowLayout, so the width follows the current screen width.
        UiUtils.setWindowLayout(dialogWindow, metrics.widthPixels, 0, Gravity.BOTTOM, 0);
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialogView = inflater.inflate(R.layout.dialog_select_accel_mode, null);
        setContentView(dialogView);

        athleticsLayout = (RelativeLayout) dialogView.findViewById(R.id.layout_athletics_mode);
        stableLayout = (RelativeLayout) dialogView.findViewById(R.id.layout_stable_mode);
        ordinaryLayout = (RelativeLayout) dialogView.findViewById(R.id.layout_ordinary_mode);
        athleticsLayout.setOnClickListener(clickListener);
        stableLayout.setOnClickListener(clickListener);
        ordinaryLayout.setOnClickListener(clickListener);

        athleticsIcon = (ImageView) dialogView.findViewById(R.id.iv_athletics_select_icon);
        stableIcon = (ImageView) dialogView.findViewById(R.id.iv_stable_select_icon);
        ordinaryIcon = (ImageView) dialogView.findViewById(R.id.iv_ordinary_select_icon);

        // 关闭按钮
        dialogView.findViewById(R.id.layout_accel_mode_select_dialog_close).setOnClickListener(clickListener);

        // 帮助中心按钮
        dialogView.findViewById(R.id.layout_accel_mode_select_dialog_help_center_entry).setOnClickListener(clickListener);

        // Highlights whatever mode AccelModeManager reports at construction time.
        currentMode = AccelModeManager.getInstance().getAccelMode();
        updateSelection(currentMode);
    }

    /**
     * Marks one row as selected: only that row's check icon is visible, its background becomes the
     * selected shape and its icon becomes a bitmap with corners rounded per radii. Any mode other
     * than athletics or stable, including null, falls to the ordinary branch. Only the chosen row
     * is changed and the others keep their layout defaults, which holds because this runs once
     * from initViews.
     */
    private void updateSelection(AccelMode currentMode) {
        Resources resources = activity.getResources();
        // Eight radius values, non-zero only at indices 2 and 3, passed unchanged to
        // BitmapProcessor.roundCorners for whichever icon is selected.
        float[] radii = {0, 0, 16, 16, 0, 0, 0, 0};

        if (currentMode == AccelMode.ACCEL_MODE_ATHLETICS) {
            athleticsIcon.setVisibility(View.VISIBLE);
            ordinaryIcon.setVisibility(View.GONE);
            stableIcon.setVisibility(View.GONE);

            Drawable athleticsSelectedDrawable = resources.getDrawable(R.drawable.athletics_mode_select_icon);
            Bitmap selectedBitmap = UiUtils.drawableToBitmap(athleticsSelectedDrawable);
            Bitmap drawable = BitmapProcessor.roundCorners(selectedBitmap, radii);
            athleticsLayout.setBackground(resources.getDrawable(R.drawable.shape_athletics_mode_bg_select));
            athleticsIcon.setImageBitmap(drawable);
        } else if (currentMode == AccelMode.ACCEL_MODE_STABLE) {
            athleticsIcon.setVisibility(View.GONE);
            ordinaryIcon.setVisibility(View.GONE);
            stableIcon.setVisibility(View.VISIBLE);
            Drawable stableSelectedDrawable = resources.getDrawable(R.drawable.stable_mode_select_icon);
            Bitmap selectedBitmap = UiUtils.drawableToBitmap(stableSelectedDrawable);
            Bitmap drawable = BitmapProcessor.roundCorners(selectedBitmap, radii);

            stableLayout.setBackground(resources.getDrawable(R.drawable.shape_stable_mode_bg_select));
            stableIcon.setImageBitmap(drawable);
        } else {
            athleticsIcon.setVisibility(View.GONE);
            ordinaryIcon.setVisibility(View.VISIBLE);
            stableIcon.setVisibility(View.GONE);
            Drawable ordinarySelectedDrawable = resources.getDrawable(R.drawable.ordinary_mode_select_icon);
            Bitmap selectedBitmap = UiUtils.drawableToBitmap(ordinarySelectedDrawable);
            Bitmap drawable = BitmapProcessor.roundCorners(selectedBitmap, radii);
            ordinaryLayout.setBackground(resources.getDrawable(R.drawable.shape_ordinary_mode_bg_select));
            ordinaryIcon.setImageBitmap(drawable);
        }
    }

    /**
     * Checks run in order: login, then VIP rights, then the switch. The login check applies only
     * when the mode actually changes. Example: logged out with ordinary current, tapping athletics
     * shows the login prompt and dismisses. Logged in but not VIP, tapping stable opens the VIP
     * store with the package name and isAccelKey extras and leaves the mode unchanged. Not VIP,
     * tapping ordinary switches normally.
     */
    private void selectMode(AccelMode accelMode) {
        // 判断是否已登录账号
        if (currentMode != accelMode && !AccountManager.isLoggedIn()) {
            // 未登录账号的提示
            AccountGate.resetPrompt(activity);
            dismiss();
            return;
        }

        if (!UserIdentifier.isVipOrFree()) {
            // 无权限的用户选择非普通模式时, 跳转vip购买页
            if (accelMode != AccelMode.ACCEL_MODE_ORDINARY) {
                Intent intent = new Intent(activity, ActivityVip.class);
                intent.putExtra("acc_detail_package_name", packageName);
                intent.putExtra("acc_detail_is_accel_key", isAccelKey);
                activity.startActivity(intent);
                dismiss();
                return;
            }
        }

        // The switch happens before the callback, so the listener sees AccelModeManager already on
        // the new mode. callback is invoked without a null check, so it must be non-null whenever
        // a switch can go through.
        AccelModeManager.getInstance().switchMode(activity, accelMode);
        callback.onModeSelected(accelMode);
        dismiss();
    }

}
