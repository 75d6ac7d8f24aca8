/*
 * eShop setup-guide dialog showing a server address, a port (the user id), and a title and loading
 * state that setup chooses from whether acceleration succeeded. create builds, fills and shows the
 * dialog in one call; EshopSwitchHandler.onDialog runs the same steps itself. The positive button
 * opens the detailed web tutorial. Closing or cancelling reports the connection status and, unless
 * the dialog was built with isJumpActivity, offers the tutorial activity through
 * AccelPromptHelper.
 */
package cn.valnetia.gamemaster.switchaccel;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.dialog.BaseDialog;
import cn.valnetia.gamemaster.ui.ActivityTutorial;
import cn.valnetia.gamemaster.ui.ActivityWeb;
import cn.valnetia.gamemaster.ui.AccelPromptHelper;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.LoadingView;
import cn.valnetia.gamemaster.ui.view.Web;

import java.util.HashMap;
import java.util.Map;

/**
 * Switch 商店加速设置指南的Dialog
 */
public class SwitchTutorialDialog extends BaseDialog {

    private LoadingView loadingView;
    private TextView contentView;
    private TextView titleView;
    private TextView serverView;
    private TextView portView;
    /**
     * The success value from the latest setup call, read by the button and cancel handlers when
     * they report stats.
     */
    private boolean connected;

    /**
     * A null activity returns null and shows nothing. Dialogs made here pass false for
     * isJumpActivity, so closing them offers the tutorial.
     */
    @Nullable
    static SwitchTutorialDialog create(Activity activity, String channelName, String dalvolinId, boolean success) {
        if (activity == null) {
            return null;
        }
        SwitchTutorialDialog dialog = new SwitchTutorialDialog(activity, false);
        dialog.setup(activity, success);
        dialog.applyServer(TextUtils.isEmpty(channelName) ? "" : channelName);
        dialog.applyPort(TextUtils.isEmpty(dalvolinId) ? "" : dalvolinId);
        dialog.show();
        return dialog;
    }

    /**
     * 构造函数
     *
     * @param activity 关联的Activity对象
     */
    SwitchTutorialDialog(@NonNull final Activity activity, final boolean isJumpActivity) {
        super(activity);

        titleBar.setVisibility(View.GONE);
        View dialogBody = inflateLayout(R.layout.dialog_switch_setting_course);
        // When the body is not inflated, the view fields stay null, which is why each apply method
        // checks its view first.
        if (dialogBody != null) {
            titleView = (TextView) dialogBody.findViewById(R.id.title_dialog_switch_course);
            contentView = (TextView) dialogBody.findViewById(R.id.proxy_dialog_switch_setting_course);
            contentView.setText(R.string.dialog_switch_tutorial_content2_ON);
            serverView = (TextView) dialogBody.findViewById(R.id.server_dialog_switch_setting_course);
            portView = (TextView) dialogBody.findViewById(R.id.port_dialog_switch_setting_course);
            loadingView = (LoadingView) dialogBody.findViewById(R.id.lv_dialog_switch_course);
        }
        setContentVisible(false);
        setCanceledOnTouchOutside(false);
        setPositiveButton(R.string.dialog_switch_tutorial_right_bt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reports the detail-tutorial event and opens the web tutorial with
                // "page=swtutorial" appended. This listener does not call dismiss itself.
                trackPopup(activity.getApplicationContext(), true, connected);
                ActivityWeb.open(getContext(),
                        Web.getH5Url(getDialogContext()) + "page=swtutorial", 0, false);
            }
        });
        setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The close button and cancelling run the same steps: dismiss, report the close
                // event with the connection status, and then possibly offer the tutorial.
                dismiss();
                trackPopup(activity.getApplicationContext(), false, connected);
                if (!isJumpActivity) {
                    openTutorial();
                }
            }
        });
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismiss();
                trackPopup(activity.getApplicationContext(), false, connected);
                if (!isJumpActivity) {
                    openTutorial();
                }
            }
        });
    }

    /**
     * A true isSubstantial reports the detail-tutorial event. False reports the close event with a
     * ConnectionStatus property of "connected" or "not connected".
     */
    private static void trackPopup(@NonNull Context context, boolean isSubstantial, boolean connected) {
        if (isSubstantial) {
            StatReporter.reportEvent(context, StatReporter.StatEvent.SWITCH_ESHOP_DETAIL_TUTORIAL_IN);
        } else {
            Map<String, String> prop = new HashMap<>();
            prop.put("ConnectionStatus", connected ? "connected" : "not connected");
            StatReporter.reportEventWithMap(context, StatReporter.StatEvent.SWITCH_ESHOP_TUTORIAL_POPUP_CLOSE, prop);
        }
    }

    /**
     * 跳转到教程界面
     */
    private void openTutorial() {
        // Accepting starts ActivityTutorial and declining does nothing. Whether the prompt appears
        // at all is decided by showTutorialIfNeeded.
        AccelPromptHelper.PromptCallback callback = new AccelPromptHelper.PromptCallback() {
            @Override
            public void onAccept() {
                UiUtils.startActivity(SwitchTutorialDialog.this.activity, ActivityTutorial.class);
            }

            @Override
            public void onDecline() {

            }
        };
        AccelPromptHelper.showTutorialIfNeeded(activity, callback);
    }

    /**
     * 根据是否加速成功填充内容
     *
     * @param activity 关联的Activity对象
     * @param success  是否加速成功
     */
    public void setup(@NonNull Activity activity, final boolean success) {
        // Can be called again (as onAction does) to switch states. Success picks title2 and
        // loading state 1; failure picks the plain title and state 0.
        this.connected = success;
        applyTitle(activity.getString(success ? R.string.dialog_switch_tutorial_title2
                : R.string.dialog_switch_tutorial_title));
        applyLoading(success ? 1 : 0);
    }

    /**
     * 填充游戏用户ID
     *
     * @param port 游戏用户ID
     */
    public void applyPort(String port) {
        if (portView != null) {
            portView.setText(port);
        }
    }

    public void applyTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * 填充服务器地址
     *
     * @param server 服务器地址
     */
    public void applyServer(String server) {
        if (serverView != null)
            serverView.setText(server);
    }

    /**
     * 显示加载状态
     *
     * @param state 加载状态
     */
    public void applyLoading(int state) {
        if (loadingView != null) {
            loadingView.setState(state);
        }
    }
}
