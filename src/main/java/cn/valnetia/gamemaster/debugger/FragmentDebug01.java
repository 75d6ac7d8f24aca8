/*
 * Runs the second debug page, which has a live network-type label, a checkbox for the test key
 * setting, a free-text editor for the SDK config, and buttons for exit, installed-app info and an
 * ad test. A NetStatusCallback registered with EventDispatcher in setupViews and removed in
 * onDestroyView drives the label, so each view lifetime has one observer. Saving the config and
 * confirming a changed key setting both end by calling AppMain.exit. Confirmation dialogs come
 * from buildConfirmDialog and exits go through exitApp, both inherited from BaseDebugFragment.
 */
package cn.valnetia.gamemaster.debugger;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.AppSettings;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.event2.EventDispatcher;
import cn.valnetia.gamemaster.event2.EventObserver;
import cn.valnetia.gamemaster.ui.AdRequester;
import cn.valnetia.gamemaster.ui.ActivityInstalled;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.data.BaseHttpRequest;
import com.dalvolin.common.net.ConfigStore;
import com.dalvolin.common.network2.NetworkInfoProvider;
import com.dalvolin.common.network2.ConnectionType;

/**
 * 调试界面的第二页Fragment：网络状态、配置编辑和测试按钮
 */
public class FragmentDebug01 extends BaseDebugFragment {

    /**
     * Read only when the ad button is pressed, so it holds the ad id typed at that moment.
     */
    private EditText adEditText;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_debug_01;
    }

    private NetStatusCallback netStatusCallback;
    private TextView netStatusText;

    @Override
    protected void setupViews(View containerView) {
        initNetworkStatus(containerView);
        initTestUmengKey(containerView);
        ButtonClickListener buttonClickListener = new ButtonClickListener();
        containerView.findViewById(R.id.debug_button_init_exit).setOnClickListener(buttonClickListener);
        containerView.findViewById(R.id.debug_button_exit).setOnClickListener(buttonClickListener);
        containerView.findViewById(R.id.debug_button_installed_info).setOnClickListener(buttonClickListener);
        containerView.findViewById(R.id.debug_button_ad).setOnClickListener(buttonClickListener);
        containerView.findViewById(R.id.debugger_button_ok).setOnClickListener(buttonClickListener);
        adEditText = (EditText) containerView.findViewById(R.id.edit_ad_id);
        final EditText configEditText = (EditText) containerView.findViewById(R.id.edit_config_content);
        final Context context = getContext();
        // getContext is null when the fragment is detached; then the save button gets no listener
        // and does nothing.
        if (context != null) {
            containerView.findViewById(R.id.button_save_and_exit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The trimmed text is saved with source UI against the application context,
                    // then the app exits at once.
                    String jsonText = configEditText.getText().toString().trim();
                    AppSettings.getSdkConfig().saveConfig(context.getApplicationContext(), ConfigStore.Source.UI, jsonText);
                    AppMain.exit();
                }
            });
        }
        // Filled with the current config after the listener is wired, so the editor starts from
        // the stored text.
        configEditText.setText(AppSettings.getSdkConfig().getConfigText());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters and clears the field so the next setupViews registers a fresh observer
        // instead of skipping it, and so no callback writes to the old text view.
        if (netStatusCallback != null) {
            EventDispatcher.getInstance().removeObserver(netStatusCallback);
            netStatusCallback = null;
        }
    }

    /**
     * Inner class: it writes netStatusText and calls getString on the enclosing fragment.
     */
    private class NetStatusCallback extends EventObserver {

        @Override
        public void onNetworkChanged(ConnectionType.ConnectionKind networkType) {
            updateStatusText(networkType);
        }

        void updateStatusText(ConnectionType.ConnectionKind networkType) {
            netStatusText.setText(
                    String.format(getString(R.string.debugger_current_net_status),
                            networkType.value));
        }

    }

    private void initNetworkStatus(View containerView) {
        netStatusText = (TextView) containerView.findViewById(R.id.debug_text_network_type);
        // Registers only when no observer exists, so repeated setup without an onDestroyView in
        // between never adds a second one.
        if (netStatusCallback == null) {
            netStatusCallback = new NetStatusCallback();
            EventDispatcher.getInstance().addObserver(netStatusCallback);
        }
        // Shows the current connection kind immediately instead of waiting for the first
        // onNetworkChanged call.
        netStatusCallback.updateStatusText(NetworkInfoProvider.getInstance().getConnectionKind());
    }

    private void initTestUmengKey(View containerView) {
        CheckBox checker = (CheckBox) containerView.findViewById(R.id.debug_check_test_umeng_key);
        // Set before the listener is attached so restoring the stored state does not trigger the
        // change dialog.
        checker.setChecked(ConfigManager.getInstance().isUseTestUmkey());
        checker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The restart dialog appears only when setUseTestUmkey returns true; otherwise the
                // toggle is silent.
                if (ConfigManager.getInstance().setUseTestUmkey(isChecked)) {
                    Context activity = getActivity();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.app_name);
                    // The message template gets an empty string when checked and the "no" text
                    // when unchecked.
                    String text = String.format(
                            activity.getString(R.string.debugger_message_settings_been_changed),
                            isChecked ? "" : activity.getString(R.string.debugger_message_dialog_selection_no));
                    builder.setMessage(text);
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Positive finishes the activity and exits the app; the negative
                            // button only dismisses, leaving the checkbox in its new state.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                getActivity().finish();
                                AppMain.exit();
                            }
                            dialog.dismiss();
                        }
                    };
                    builder.setPositiveButton(activity.getString(R.string.debugger_message_dialog_selection_exit), onClickListener);
                    builder.setNegativeButton(activity.getString(R.string.debugger_message_dialog_selection_no_exit), onClickListener);
                    builder.show();
                }
            }
        });
    }

    private void loadAd() {
        // Credentials combine the current account's user id and access token; the ad request also
        // takes the typed ad id and the fixed "123456".
        BaseHttpRequest.Credentials credentials = new BaseHttpRequest.Credentials(AccountManager.getInstance().getUserId(), AccountManager.getInstance().getToken().getAccessToken());
        AdRequester.show(getActivity(), adEditText.getText().toString(),credentials,"123456", null);
    }

    private class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Unmatched ids fall to default and are ignored.
            switch(v.getId()) {

                case R.id.debug_button_init_exit:{
                    AlertDialog.Builder builder = buildConfirmDialog(
                            getString(R.string.debugger_exit_dialog_title),
                            getString(R.string.debugger_exit_dialog_message)
                    );
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Dismisses first, then calls exitApp(true); this dialog has only this
                            // one button.
                            exitApp(true);
                        }
                    };

                    builder.setPositiveButton(getString(R.string.debugger_dialog_selection_ok), onClickListener);
                    builder.show();
                }
                break;
                case R.id.debug_button_exit: {
                    AlertDialog.Builder builder = buildConfirmDialog(
                            getString(R.string.debugger_dialog_exit_title),
                            getString(R.string.debugger_dialog_exit_message)
                    );
                    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    };
                    // The positive slot carries the cancel label and only cancels the dialog;
                    // exiting is wired to the negative slot below.
                    builder.setPositiveButton(getString(R.string.debugger_dialog_selection_cancel),cancelListener);
                    DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Cancels the dialog, then calls exitApp(false), unlike the other exit
                            // button's exitApp(true).
                            exitApp(false);
                        }
                    };
                    builder.setNegativeButton(getString(R.string.debugger_dialog_selection_exit),exitListener);
                    builder.show();

                }
                break;

                case R.id.debug_button_installed_info:
                    // Opens ActivityInstalled from the hosting activity through UiUtils.
                    UiUtils.startActivity(getActivity(), ActivityInstalled.class);
                    break;

                case R.id.debug_button_ad:
                    loadAd();
                    break;

                default:
                    break;
            }
        }
    }

}
