/*
 * Drives the "More" settings screen. It shows account, avatar and nickname, network operator
 * labels, storage-related toggles, a Google installer entry, log capture and hidden debug
 * switches. onCreate inflates the layout and wires every row, mostly through the single onClick
 * dispatcher. onResume then re-reads account, profile, installer and permission state so that
 * changes made on other screens show up. Toggle states are persisted in ConfigManager, and for log
 * capture the stored log file name is itself the on/off state. Permission round trips pass through
 * logCatchPending, logCatchEnabled, onRequestPermissionsResult and onResume, which re-check the
 * log switch programmatically to retry.
 */
package cn.valnetia.gamemaster.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.PackageChecker;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.VersionChecker;
import cn.valnetia.gamemaster.app.ApkUtil;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.AppInfoUtil;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.data.InstallerManager;
import cn.valnetia.gamemaster.data.SundryConfig;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.debugger.ActivityDebugMain;
import cn.valnetia.gamemaster.dialog.AvatarSelectDialog;
import cn.valnetia.gamemaster.dialog.BaseDialog;
import cn.valnetia.gamemaster.dialog.PermissionDialogHelper;
import cn.valnetia.gamemaster.int_.select.AvatarAdapter;
import cn.valnetia.gamemaster.event.VpnStateDispatcher;
import cn.valnetia.gamemaster.permission.PermissionManager;
import cn.valnetia.gamemaster.permission.PermissionRequest;
import cn.valnetia.gamemaster.security.AccountGate;
import cn.valnetia.gamemaster.security.DateUtil;
import cn.valnetia.gamemaster.security.GameServiceClient;
import cn.valnetia.gamemaster.security.RomUtils;
import cn.valnetia.gamemaster.share.LogCollector;
import cn.valnetia.gamemaster.ui.gamelist.GameListFactory;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.usersetting.ActivityUserSetting;

import com.bumptech.glide.Glide;
import com.dalvolin.common.network2.ConnectionType;
import com.dalvolin.versions.VersionTask;
import com.dalvolin.versions.VersionQuery;

import java.io.File;
import java.util.ArrayList;

//"更多" Activity
public class ActivityMore extends ActivityBase implements View.OnClickListener {

    /**
     * Passed to requestPermissionsCompat for the log-capture permission prompt and matched in
     * onRequestPermissionsResult, which tells that request apart from any others.
     */
    private static final int REQUEST_CODE_FOR_LOG_CATCH = 6;
    /**
     * Set when the user chooses to open system settings from the log-capture permission dialog;
     * onResume consumes it once and re-checks the switch so the capture is retried on return.
     */
    private boolean logCatchPending = false;
    /**
     * Marks that the switch is being checked programmatically as a retry; if permission is still
     * missing, the listener then shows a failure toast instead of prompting again, which keeps the
     * prompt from reopening endlessly.
     */
    private boolean logCatchEnabled = false;

    /**
     * Starts this screen with the marker "fromHyperlink" when opened from a link, otherwise with a
     * null marker.
     */
    public static void launch(Context context, boolean fromHyperLink) {
        String from = fromHyperLink ? "fromHyperlink" : null;
        UiUtils.startActivityWithFrom(context, ActivityMore.class, from);
    }

    private TextView googleInstallerNameView;
    private TextView installerStatusButton;
    private TextView wifiOperatorText;
    private TextView flowOperatorText;
    private TextView logCatchShareView;
    private Switch logCatchSwitch;
    /**
     * Cached by updateGoogleInstallUi on each resume and read by onGoogleInstallerClick to decide
     * between reporting only and starting an install.
     */
    private boolean googleInstalled;
    /**
     * Looked up again on every resume; when it is null, installGoogleInstaller falls back to the
     * download path.
     */
    private File installerFile;
    /**
     * Shared config singleton; whether it holds a log-capture file name is what the log switch
     * treats as "capturing".
     */
    private ConfigManager settings = ConfigManager.getInstance();
    /**
     * Stays null when isFeatureUnavailable is true, because initAutoDelete returns before
     * assigning it; syncAutoDeleteSwitch returns under the same condition before touching it.
     */
    private Switch autoDeleteSwitch;
    private View googleInstallItem;
    private View shortcutLayout;
    /**
     * Created fresh for each activity instance; stopping passes the stored file name instead of
     * relying on state kept in this object.
     */
    private LogCollector logCatcher;
    private TextView nicknameView = null;
    private RelativeLayout nicknameSettingsLayout = null;

    @Override
    protected int getActionBarLayout() {
        return R.layout.action_bar_for_activity_more;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before initViews, since every findViewById there needs the
        // inflated layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        initViews();
        // Loads installer config during creation, before onResume calls refreshGoogleInstall,
        // which queries the same InstallerManager.
        initAccountData();
    }

    /**
     * Wires most rows to the shared onClick, fills the operator and version labels, and hides rows
     * that feature or channel checks disable; the sub-initialisers it calls set up their own
     * listeners.
     */
    private void initViews() {
        findViewById(R.id.user_head_portrait_settings_layout).setOnClickListener(this);
        nicknameSettingsLayout = (RelativeLayout) findViewById(R.id.user_nickname_settings_layout);
        nicknameSettingsLayout.setOnClickListener(this);
        findViewById(R.id.user_account_settings_layout).setOnClickListener(this);
        shortcutLayout = findViewById(R.id.shortcut_layout);
        findViewById(R.id.text_create_shortcut).setOnClickListener(this);
        findViewById(R.id.my_wifi_operator).setOnClickListener(this);
        findViewById(R.id.my_flow_operator).setOnClickListener(this);
        findViewById(R.id.acc_background_protect).setOnClickListener(this);
        View download_permission = findViewById(R.id.download_permission);
        View stable_or_athletics_mode_tutorial = findViewById(R.id.stable_or_athletics_mode_tutorial);
        // The mode tutorial row appears only on API 23 exactly; on any other level it is hidden
        // and gets no listener.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            stable_or_athletics_mode_tutorial.setVisibility(View.VISIBLE);
            stable_or_athletics_mode_tutorial.setOnClickListener(this);
        } else {
            stable_or_athletics_mode_tutorial.setVisibility(View.GONE);
        }

        wifiOperatorText = ((TextView) findViewById(R.id.text_my_wifi_operator));
        flowOperatorText = ((TextView) findViewById(R.id.text_my_flow_operator));
        // Index 0 holds the Wi‑Fi operator label and index 1 the mobile-data label; both fall back
        // to the "auto" text when nothing is stored.
        String[] labels = getOperatorLabels();
        wifiOperatorText.setText(labels[0]);
        flowOperatorText.setText(labels[1]);

        initAutoDelete();
        initWifiAutoDownload();
        View vVersion = findViewById(R.id.line_version);
        String versionName = com.dalvolin.common.util.VersionHelper.getVersionName(this);
        TextView tvVersionName = (TextView) vVersion.findViewById(R.id.text_current_version);
        tvVersionName.setText(String.format(getString(R.string.version_name_prefix), versionName));
        View update = findViewById(R.id.update);
        // When the download channel is disabled the row is hidden and never gets a listener, so
        // its onClick case cannot fire.
        if (isFeatureUnavailable()) {
            download_permission.setVisibility(View.GONE);
        } else {
            download_permission.setOnClickListener(this);
        }
        // With either feature flag on, the update row is hidden and no enable check runs;
        // otherwise the row is clickable.
        if (UiUtils.isFeatureOneOn() || UiUtils.isFeatureTwoOn()) {
            update.setVisibility(View.GONE);
        } else {
            update.setOnClickListener(this);
            if (!AppMain.isEnabled()) {
                //如果之前被禁用的，触发一个检查，只要检查成功，就能自动开启
                VersionChecker.getInstance().queryVersion(new VersionQuery.QueryListener() {
                    @Override
                    public void onQueryResult(VersionTask.Result result, int api) {
                        // Only a non-null result matters here; the api argument and the result's
                        // content are ignored.
                        if (result != null) {
                            AppMain.enable();
                        }
                    }
                });
            }
        }
        updateShortcutVisibility();
        initGoogleInstall();
        initLogCatch();
        findViewById(R.id.button_logout).setOnClickListener(this);
        // Hidden entry: repeated clicks on this text reveal the VPN proxy mode radio group (see
        // DebouncedClickListener for the exact count).
        bindVpnProxyClick(findViewById(R.id.text_app_setting));
    }

    /**
     * Builds the log-capture row, whose on state is restored from the stored file name so it
     * survives restarts of the screen.
     */
    private void initLogCatch() {
        logCatcher = new LogCollector();
        boolean isCatching = settings.hasLogCatchLogFileName();
        logCatchShareView = (TextView) findViewById(R.id.tv_log_catch_share);
        logCatchShareView.setVisibility(isCatching ? View.VISIBLE : View.GONE);
        logCatchSwitch = (Switch) findViewById(R.id.switch_log_catch_setting);
        // The checked state is restored before the listener is attached, so restoring it does not
        // fire the listener and start a new capture.
        logCatchSwitch.setChecked(isCatching);
        logCatchSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // 检查权限
                    int status = PermissionManager.getPermissionStatus(ActivityMore.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // Only status 100 leads to starting a capture; every other value goes to the
                    // retry or prompt logic below.
                    if (status == 100) {
                        // 打开日志捕捉
                        String templateLogFileName = "android_" + DateUtil.formatDateOffset(0, "yyyyMMdd_HH_mm_ss");
                        // On failure the method toasts and returns before the name is stored, so
                        // settings still report that no capture is running.
                        if (!logCatcher.startCatch(getBaseContext(), templateLogFileName)) { // Catch exception
                            UiUtils.showToastRes(R.string.activity_more_switch_log_catch_toast_exception);
                            return;
                        }
                        logCatchShareView.setVisibility(View.VISIBLE);
                        UiUtils.showToastRes(R.string.activity_more_switch_log_catch_success);
                        // The name is stored only after a successful start; stopCatch later needs
                        // it, and its presence is the on state.
                        settings.setLogCatchLogFileName(templateLogFileName);
                        // Clears the retry marker so a later denial prompts normally again.
                        logCatchEnabled = false;
                    } else {
                        // This uncheck re-enters the listener with false; that branch returns at
                        // once because no file name was stored.
                        logCatchSwitch.setChecked(false);
                        // This is the retry from onResume or onRequestPermissionsResult and
                        // permission is still missing, so it shows a toast and stops instead of
                        // prompting again.
                        if (logCatchEnabled) {
                            logCatchSwitch.setChecked(false);
                            logCatchEnabled = false;
                            UiUtils.showToastRes(R.string.activity_more_switch_log_catch_fail);
                        } else {
                            if (status == 102) {
                                // Positive button: sets logCatchPending and opens system settings,
                                // so onResume retries. Negative button: toast only.
                                PermissionDialogHelper.showPermissionDialog(ActivityMore.this, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityMore.this.logCatchPending = true;
                                        PermissionManager.openPermissionSettings(getBaseContext());
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        logCatchEnabled = false;
                                        UiUtils.showToastRes(R.string.activity_more_switch_log_catch_fail);
                                    }
                                });
                            } else { // 尚未弹出权限请求框
                                // Both storage permissions are requested; the answer arrives in
                                // onRequestPermissionsResult under REQUEST_CODE_FOR_LOG_CATCH.
                                PermissionManager.requestPermissionsCompat(ActivityMore.this, REQUEST_CODE_FOR_LOG_CATCH,
                                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            }
                        }
                    }
                } else { // 打开 -> 关闭
                    // Returns when nothing is being captured; this also absorbs the programmatic
                    // unchecks made above during failed attempts.
                    if (!settings.hasLogCatchLogFileName()) {
                        return;
                    }
                    logCatchShareView.setVisibility(View.GONE);
                    UiUtils.showToastRes(R.string.activity_more_switch_log_catch_close_success);
                    // stopCatch runs before the name is cleared because it needs that name to find
                    // the capture.
                    logCatcher.stopCatch(getBaseContext(), settings.getLogCatchLogFileName());
                    settings.setLogCatchLogFileName(null);
                }
            }
        });
        logCatchShareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A false return from exportLogs is treated as failure and shown as the exception
                // toast.
                if (!logCatcher.exportLogs(ActivityMore.this)) {
                    UiUtils.showToastRes(R.string.activity_more_switch_log_catch_toast_exception);
                }
            }
        });
    }

    private void updateShortcutVisibility() {
        // The shortcut row is hidden only on the FUNTOUCH ROM at API 26 or higher; in every other
        // case it is shown.
        if (RomUtils.RomType.FUNTOUCH.equals(RomUtils.getRomType())
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            shortcutLayout.setVisibility(View.GONE);
        } else {
            shortcutLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only looks up the views and the click target; visibility and text are filled on each resume
     * by refreshGoogleInstall.
     */
    private void initGoogleInstall() {
        googleInstallItem = findViewById(R.id.google_install_item);
        googleInstallerNameView = ((TextView) findViewById(R.id.text_google_installer_name));
        installerStatusButton = ((TextView) findViewById(R.id.btn_google_installer_status));
        installerStatusButton.setOnClickListener(this);
    }

    private void initAccountData() {
        InstallerManager.getInstance().loadConfig();
    }

    //刷新谷歌Install状态
    private void refreshGoogleInstall() {
        // Re-resolves the local installer APK and the whole row on every resume. The row is shown
        // only when InstallerManager reports it enabled, and an empty label leaves the layout's
        // default text in place.
        installerFile = InstallerManager.getInstance().findLocalApk(this);
        if (InstallerManager.getInstance().isEnabled(this)) {
            googleInstallItem.setVisibility(View.VISIBLE);
            String installerLabel = InstallerManager.getInstance().getInstallLabel(this);
            if (!TextUtils.isEmpty(installerLabel)) {
                googleInstallerNameView.setText(installerLabel);
            }
            updateGoogleInstallUi(InstallerManager.getInstance().isInstalled(this));
        } else {
            googleInstallItem.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the installed flag and styles the button: gray, no underline and the "installed" text
     * when present, or colored, underlined "install" text otherwise.
     */
    private void updateGoogleInstallUi(boolean isGoogleInstalled) {
        this.googleInstalled = isGoogleInstalled;
        if (this.googleInstalled) {
            installerStatusButton.setTextColor(getResources().getColor(R.color.text_gray));
            installerStatusButton.getPaint().setUnderlineText(false);
            installerStatusButton.setText(R.string.activity_label_service_installed);
        } else {
            // Reported on every call while the service is missing, so once per resume of this
            // screen.
            StatReporter.reportEvent(getApplicationContext(), StatReporter.StatEvent.CHECK_NOINSTALL_GOOGLESERVICE);
            installerStatusButton.setTextColor(getResources().getColor(R.color.color_game_32));
            installerStatusButton.getPaint().setUnderlineText(true);
            installerStatusButton.setText(R.string.activity_label_service_install);
        }
    }

    /**
     * True when the download channel is disabled for this app's channel; it hides the download
     * permission and auto-delete rows and skips syncAutoDeleteSwitch.
     */
    private boolean isFeatureUnavailable() {
        return !GameServiceClient.isDownloadChannelEnabled(
                "ActivityMore",
                AppInfoUtil.getChannel(getApplicationContext()));
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes everything that other screens or system settings may have changed while this
        // one was paused.
        refreshGoogleInstall();
        updateAccountInfo();
        updateUserProfile();
        syncAutoDeleteSwitch();
        // logCatchPending is cleared first and logCatchEnabled set before setChecked(true). The
        // switch was unchecked when the user left, so this call changes state and fires the
        // listener as a marked retry.
        if (logCatchPending) {
            logCatchPending = false;
            logCatchEnabled = true;
            //noinspection MissingPermission
            logCatchSwitch.setChecked(true);
        }
    }

    /**
     * If storage permission was revoked while away, this turns the auto-delete switch and its flag
     * off; the programmatic uncheck also runs the switch listener, which writes the flag and
     * reports the stat event again.
     */
    private void syncAutoDeleteSwitch() {
        if (isFeatureUnavailable()) {
            return;
        }

        if (!PermissionManager.hasStoragePermission(getApplicationContext())) {
            autoDeleteSwitch.setChecked(false);
            ConfigManager.getInstance().setCommonFlagBit52(false);
        }
    }

    /**
     * Hides the auto-delete row when the download channel is disabled; otherwise it binds the
     * switch to common flag bit 52.
     */
    private void initAutoDelete() {
        View auto_delete_apk = findViewById(R.id.auto_delete_apk);
        if (isFeatureUnavailable()) {
            auto_delete_apk.setVisibility(View.GONE);
            return;
        }

        autoDeleteSwitch = (Switch) findViewById(R.id.switch_for_auto_delete_apk);
        auto_delete_apk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on the whole row flips the switch, so the change goes through the same
                // listener as a direct toggle.
                autoDeleteSwitch.setChecked(!autoDeleteSwitch.isChecked());
            }
        });
        final ConfigManager settings = ConfigManager.getInstance();
        // The initial state is set before the listener exists, so opening the screen does not
        // report or write anything.
        autoDeleteSwitch.setChecked(settings.hasCommonFlagBit52());
        autoDeleteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Reported on every change, including programmatic ones from syncAutoDeleteSwitch.
                StatReporter.reportEvent(ActivityMore.this.getApplicationContext(), StatReporter.StatEvent.PAGE_USERCENTER_GENERAL_SETTINGS_APK_AUTODEL);

                // Checking the switch requests storage permission; a denial only opens the
                // settings dialog.
                if (isChecked) {
                    PermissionManager.getInstance().requestPermissions(ActivityMore.this, new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    }, new PermissionRequest() {
                        @Override
                        public void onAllGranted() {
                        }

                        @Override
                        public void onDenied(String permission) {
                            PermissionManager.showSettingsDialog(ActivityMore.this, false);
                        }
                    });
                }

                // The flag is saved as soon as the switch changes and does not wait for the
                // permission answer; syncAutoDeleteSwitch clears it on a later resume if
                // permission is still missing.
                settings.setCommonFlagBit52(isChecked);
            }
        });
    }

    /**
     * The row is hidden when the remote sundry value disables it or feature two is on; otherwise
     * the switch mirrors a common flag.
     */
    private void initWifiAutoDownload() {
        boolean autoDownloadEnabled = SundryConfig.sundryValues.isWifiAutoDownloadEnabled();
        View wifi_auto_download = findViewById(R.id.wifi_auto_download);
        if (!autoDownloadEnabled || UiUtils.isFeatureTwoOn()) {
            wifi_auto_download.setVisibility(View.GONE);
            return;
        }
        wifi_auto_download.setVisibility(View.VISIBLE);
        final Switch switch_for_wifi_auto_download = (Switch) findViewById(R.id.switch_for_wifi_auto_download);
        wifi_auto_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Row clicks toggle the switch, so they go through its listener.
                switch_for_wifi_auto_download.toggle();
            }
        });
        final ConfigManager settings = ConfigManager.getInstance();
        // The switch shows isCommonFlag2Bit6Clear, and each change is written back through
        // setCommonFlag2Bit6Inverse with the checked value.
        switch_for_wifi_auto_download.setChecked(settings.isCommonFlag2Bit6Clear());
        switch_for_wifi_auto_download.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // The VPN state dispatcher is notified of the new value before it is persisted.
                VpnStateDispatcher.getInstance().notifyVpnState(checked);
                settings.setCommonFlag2Bit6Inverse(checked);
            }
        });
    }

    private void bindVpnProxyClick(View view) {
        // The action fires only after a burst of clicks; with 4, it runs on the fifth click inside
        // one window.
        view.setOnClickListener(new DebouncedClickListener(new Action() {
            @Override
            public void run2() {
                initVpnProxyMode();
            }
        }, 4));
    }

    /**
     * Reveals the proxy mode group and selects the stored mode: 1 maps to white, 2 to black, and
     * any other value to default. For example, a stored 2 checks radio_button_black.
     */
    private void initVpnProxyMode() {
        findViewById(R.id.layout_vpn_proxy_mode).setVisibility(View.VISIBLE);
        RadioGroup group = (RadioGroup) findViewById(R.id.radio_group_vpn_proxy);
        final ConfigManager settings = ConfigManager.getInstance();
        int vpnProxyMode = settings.getDebugVpnProxyMode();
        int btnId;
        switch (vpnProxyMode) {
            case 1:
                btnId = R.id.radio_button_white;
                break;
            case 2:
                btnId = R.id.radio_button_black;
                break;
            default:
                btnId = R.id.radio_button_default;
                break;
        }
        // The selection is set before the listener is attached, so showing the current mode writes
        // nothing. Every reveal sets a new listener, replacing the earlier one.
        group.check(btnId);

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int btnId) {
                int vpnProxyMode;
                // Reverse mapping of the one above; an unknown id is written as 0, the same as
                // default.
                switch (btnId) {
                    case R.id.radio_button_white:
                        vpnProxyMode = 1;
                        break;
                    case R.id.radio_button_black:
                        vpnProxyMode = 2;
                        break;
                    case R.id.radio_button_default:
                    default:
                        vpnProxyMode = 0;
                        break;
                }
                settings.setDebugVpnProxyMode(vpnProxyMode);
                // The new mode is written both to config and to GameServiceClient.
                GameServiceClient.setVpnProxyMode2(vpnProxyMode);
            }
        });
    }

    /**
     * The title and logout button depend only on the login state; the user-id line depends only on
     * whether a session object exists.
     */
    private void updateAccountInfo() {
        TextView title = (TextView) findViewById(R.id.text_user_account_settings_title);
        title.setText(AccountManager.isLoggedIn() ? R.string.label_user_account : R.string.login_register);
        TextView userIdText = (TextView) findViewById(R.id.text_user_account_settings_user_id);
        View logoutButton = findViewById(R.id.button_logout);
        logoutButton.setVisibility(AccountManager.isLoggedIn() ? View.VISIBLE : View.GONE);
        UserProfile userSession = AccountManager.getInstance().getUserSession();
        if (userSession == null) {
            userIdText.setVisibility(View.GONE);
        } else {
            userIdText.setVisibility(View.VISIBLE);
            userIdText.setText(userSession.getDisplayName());
        }
    }

    /**
     * The settings block is visible only when logged in and feature two is off. Views are looked
     * up before the session check, and a null session returns with them unchanged.
     */
    private void updateUserProfile() {
        boolean isLoggedIn = AccountManager.isLoggedIn();
        boolean showUserSettings = !UiUtils.isFeatureTwoOn() && isLoggedIn;

        LinearLayout userHeaderSetting = (LinearLayout) findViewById(R.id.user_personal_settings);
        userHeaderSetting.setVisibility(showUserSettings ? View.VISIBLE : View.GONE);
        TextView userHeaderNotSetting = (TextView) findViewById(R.id.text_user_head_portrait_not_settings_remind);
        TextView userHeaderSettingTitle = (TextView) findViewById(R.id.text_user_head_portrait_settings_title);
        this.nicknameView = (TextView) findViewById(R.id.text_user_nickname_show);
        TextView nicknameSettingTitle = (TextView) findViewById(R.id.text_user_nickname_settings_title);
        TextView nicknameNotSetting = (TextView) findViewById(R.id.text_user_nickname_not_settings_remind);
        ImageView head = (ImageView) findViewById(R.id.image_user_head_portrait_show);
        ImageView headSettingState = (ImageView) findViewById(R.id.image_user_head_portrait_settings);
        ImageView nicknameSettingState = (ImageView) findViewById(R.id.image_user_nickname_settings);
        UserProfile userSession = AccountManager.getInstance().getUserSession();
        if (userSession == null) {
            return;
        }
        Bitmap headPortrait = userSession.getAvatarBitmap();
        String headUrl;
        String nickName;
        // The value returned by UserProfile.getChannel is used as the avatar image URL. When it is
        // non-empty it wins over any stored bitmap and the "not set" hint is hidden.
        if ((headUrl = UserProfile.getChannel()) != null && !headUrl.isEmpty()) {
            setHeadAndNicknameClickable(true);
            headSettingState.setVisibility(View.VISIBLE);
            userHeaderNotSetting.setVisibility(View.GONE);
            userHeaderSettingTitle.setLayoutParams(createCompactLayoutParams());
            Glide.with(this)
                    .asDrawable()
                    .load(headUrl)
                    .placeholder(R.drawable.user_card_unlogin_head)
                    .into(head);
        } else {
            // Without a URL, the stored bitmap or the default drawable is shown. Third-party
            // logins stay editable and show the "not set" hint; other logins get non-clickable
            // rows with a hidden edit icon.
            if (headPortrait != null) {
                head.setImageBitmap(headPortrait);
                if (AccountManager.isThirdPartyLogin()) {
                    setHeadAndNicknameClickable(true);
                    userHeaderSettingTitle.setLayoutParams(createSpacedLayoutParams());
                    headSettingState.setVisibility(View.VISIBLE);
                    userHeaderNotSetting.setVisibility(View.VISIBLE);
                } else {
                    headSettingState.setVisibility(View.INVISIBLE);
                    userHeaderNotSetting.setVisibility(View.GONE);
                    userHeaderSettingTitle.setLayoutParams(createCompactLayoutParams());
                    setHeadAndNicknameClickable(false);
                }
            } else {

                head.setImageResource(R.drawable.user_card_unlogin_head);
                if (AccountManager.isThirdPartyLogin()) {
                    setHeadAndNicknameClickable(true);
                    userHeaderSettingTitle.setLayoutParams(createSpacedLayoutParams());
                    headSettingState.setVisibility(View.VISIBLE);
                    userHeaderNotSetting.setVisibility(View.VISIBLE);
                } else {
                    headSettingState.setVisibility(View.INVISIBLE);
                    userHeaderNotSetting.setVisibility(View.GONE);
                    userHeaderSettingTitle.setLayoutParams(createCompactLayoutParams());
                    setHeadAndNicknameClickable(false);
                }
            }
        }
        // The value returned by UserProfile.getToken is shown as the nickname.
        // setHeadAndNicknameClickable changes both rows, so this block's call overrides whatever
        // the avatar block decided.
        if ((nickName = UserProfile.getToken()) != null && !nickName.isEmpty()) {
            setHeadAndNicknameClickable(true);
            nicknameSettingState.setVisibility(View.VISIBLE);
            nicknameNotSetting.setVisibility(View.GONE);
            nicknameSettingTitle.setLayoutParams(createCompactLayoutParams());
            nicknameView.setText(nickName);
        } else if (AccountManager.isThirdPartyLogin()) {
            setHeadAndNicknameClickable(true);
            nicknameSettingTitle.setLayoutParams(createSpacedLayoutParams());
            // For a third-party login with no such value, the third-party nickname is shown, or
            // the phone number masked by maskMiddle when that nickname is null or empty.
            nicknameView.setText(
                    userSession.getThirdPartNickName() != null && !userSession.getThirdPartNickName().isEmpty() ?
                            userSession.getThirdPartNickName() : UiUtils.maskMiddle(userSession.getPhoneNumber())
            );
            nicknameSettingState.setVisibility(View.VISIBLE);
            nicknameNotSetting.setVisibility(View.VISIBLE);
        } else {
            setHeadAndNicknameClickable(false);
            nicknameSettingState.setVisibility(View.INVISIBLE);
            nicknameNotSetting.setVisibility(View.GONE);
            nicknameSettingTitle.setLayoutParams(createCompactLayoutParams());
            nicknameView.setText(userSession.getThirdPartNickName());
        }
    }

    @Override
    protected View initActionBarView() {
        // Besides the base action bar, the "surprise" view opens the debug screen; with 9 required
        // clicks it runs on the tenth click within one window.
        View actionBar = super.initActionBarView();
        View surprise = findViewById(R.id.surprise);
        surprise.setOnClickListener(new DebouncedClickListener(new Action() {
            @Override
            public void run2() {
                UiUtils.startActivity(ActivityMore.this, ActivityDebugMain.class);
            }
        }, 9));
        return actionBar;
    }

    @Override
    public void onClick(View v) {
        // Single dispatcher for every row registered with this. The avatar and nickname rows can
        // lose this listener through setHeadAndNicknameClickable, and then their cases never fire.
        switch (v.getId()) {
            case R.id.user_head_portrait_settings_layout:
                ArrayList<String> avatars = SundryConfig.sundryValues.getAvatars();
                // The dialog gets the remote avatar list and the current avatar value; the chosen
                // URL comes back through headPortraitCallback.
                AvatarSelectDialog dialog = new AvatarSelectDialog(this, avatars, UserProfile.getChannel());
                dialog.setListener(headPortraitCallback);
                dialog.show();
                break;
            case R.id.user_nickname_settings_layout:
                // Guards against opening the nickname screen twice from quick repeated taps.
                if (UiUtils.isRepeatClick(nicknameSettingsLayout)) {
                    return;
                }
                openNicknameSettings();
                break;
            case R.id.user_account_settings_layout:
                // Logged-in users go to the account settings screen; others trigger the login
                // prompt after the login-route stat is reported.
                if (AccountManager.isLoggedIn()) {
                    UiUtils.startActivity(getApplicationContext(), ActivityUserSetting.class);
                } else {
                    StatReporter.reportEventWithKeyValue(this, StatReporter.StatEvent.PAGE_LOGIN_IN_ROUTE, "login_path", "me_set_login");
                    AccountGate.resetPrompt(this);
                }
                break;
            case R.id.btn_google_installer_status:
                onGoogleInstallerClick();
                break;
            case R.id.download_permission:
                openStoragePermission(getApplicationContext());
                break;
            case R.id.my_wifi_operator:
                StatReporter.reportEvent(v.getContext(), StatReporter.StatEvent.OTHERS_OPERATOR_SETTING_WIFI_CLICK);
                // The view's context is cast to Activity; true selects the Wi‑Fi operator screen
                // and false the mobile-data one.
                ActivityMyOperate.start((Activity) v.getContext(), true);
                break;
            case R.id.my_flow_operator:
                StatReporter.reportEvent(v.getContext(), StatReporter.StatEvent.OTHERS_OPERATOR_SETTING_4G_CLICK);
                ActivityMyOperate.start((Activity) v.getContext(), false);
                break;
            case R.id.update:
                checkForUpdate();
                break;
            case R.id.text_create_shortcut:
                StatReporter.reportEvent(v.getContext(), StatReporter.StatEvent.OTHERS_SHORTCUT_CLICK);
                createShortcut();
                break;
            case R.id.acc_background_protect:
                openBackgroundProtectTutorial(this);
                break;
            case R.id.stable_or_athletics_mode_tutorial:
                openModeTutorial(this);
                break;
            case R.id.button_logout:
                StatReporter.reportEvent(this, StatReporter.StatEvent.ACCOUNTSETTING_PAGE_SIGNOUT_CLICK);
                // The logout, which passes the USER_CLICK_EXIT reason, is handed to the confirm
                // dialog as a Runnable.
                UiUtils.showConfirmDialog(this,
                        R.string.dialog_logout_title,
                        R.string.dialog_logout_content,
                        R.string.dialog_logout_confirm_button,
                        new Runnable() {
                            @Override
                            public void run() {
                                ActivityUserSetting.logoutSession(
                                        ActivityMore.this,
                                        AccountManager.LogoutReason.USER_CLICK_EXIT,
                                        true,
                                        true);
                            }
                        });

                break;
        }
    }

    private void createShortcut() {
        // OK shows an info dialog and NO_GAME_FOUND explains why no shortcut could be made; any
        // other result is ignored silently.
        ShortcutHelper.ShortcutResult result = ShortcutHelper.createShortcut(this);
        switch (result) {
            case OK:
                showShortcutCreatedDialog();
                break;
            case NO_GAME_FOUND:
                BaseDialog dialog = new BaseDialog(this);
                dialog.setCancelable(true);
                dialog.setPositiveButton(R.string.i_known, null);
                dialog.setTitle(R.string.dialog_title_can_not_create_shortcut);
                dialog.setMessage(R.string.cannot_create_shortcut_when_no_games);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                break;
            default:
                break;
        }
    }

    private void showShortcutCreatedDialog() {
        BaseDialog dialog = new BaseDialog(this);
        dialog.setTitle(R.string.more_page_dialog_title_shortcut_create);
        dialog.setMessage(R.string.more_page_dialog_content_shortcut_create);
        // The positive button only dismisses the dialog.
        dialog.setPositiveButton(R.string.i_known, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void checkForUpdate() {
        // Returns silently when feature one is on or PackageChecker blocks this app. A false
        // result from checkUpdate shows the more_version_new toast.
        if (UiUtils.isFeatureOneOn()) {
            return;
        }

        if (PackageChecker.isBlocked(this)) {
            return;
        }

        if (!VersionChecker.getInstance().checkUpdate(this, true, false)) {
            UiUtils.showToastRes(R.string.more_version_new);
        }
    }

    private void openBackgroundProtectTutorial(Activity activity) {
        StatReporter.reportEvent(this, StatReporter.StatEvent.PAGE_USERCENTER_GENERAL_SETTINGS_PROGRESS);
        UiUtils.startActivity(activity, ActivityTutorial.class);
    }

    private void openModeTutorial(Activity activity) {
        StatReporter.reportEvent(activity, StatReporter.StatEvent.PAGE_USERCENTER_GENERAL_SETTINGS_ANDROID6);
        UiUtils.startActivityWithFrom(activity, ActivityTutorial.class, "activity_more_to_mode_tutorial");
    }

    private void onGoogleInstallerClick() {
        // When the service is already installed, the click is only reported. Otherwise it reports,
        // requests storage permission, and installs only after every permission is granted.
        if (googleInstalled) {
            StatReporter.reportEvent(this, StatReporter.StatEvent.OTHERS_OPERATOR_SETTING_GOOGLEAPK_INSTALLED_CLICK);
            return;
        }
        StatReporter.reportEvent(this, StatReporter.StatEvent.OTHERS_OPERATOR_SETTING_GOOGLEAPK_INSTALL_CLICK);
        PermissionManager.getInstance().requestPermissions(this, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionRequest() {
            @Override
            public void onAllGranted() {
                installGoogleInstaller();
            }

            @Override
            public void onDenied(String permission) {
                PermissionManager.showSettingsDialog(ActivityMore.this, false);
            }
        });
    }

    private void installGoogleInstaller() {
        // A local APK found at the last resume is installed directly; otherwise the game list
        // opens with an extra asking it to download the installer.
        if (installerFile != null) {
            ApkUtil.installApk(this, installerFile);
        } else {
            downloadGoogleInstaller();
        }
    }

    private void downloadGoogleInstaller() {
        GameListFactory.openGameList(this, "extra_to_download_google_installer");
    }

    private void openStoragePermission(@NonNull Context context) {
        StatReporter.reportEvent(this, StatReporter.StatEvent.PAGE_USERCENTER_GENERAL_SETTINGS_STORAGE);
        // Reports the stat, then opens system permission settings using the application context
        // passed in by onClick.
        PermissionManager.openPermissionSettings(context);
    }

    /**
     * Parses the stored operator string, which has two ';'-separated entries of the form
     * kind.operator. The first entry is split on '.', while the second keeps only the text after
     * its last '.'. For "W.3;M.5", where W equals the WIFI kind value, the result is {"3","5"}. If
     * the first kind is not WIFI, the order is swapped. Returns null for a null or empty value.
     */
    @Nullable
    static String[] parseOperatorSettings() {
        String value = GameServiceClient.getUserOperator2();
        if (!TextUtils.isEmpty(value)) {
            String[] result = new String[2];
            String[] operators = value.split(";");
            String[] operator = operators[0].split("\\.");
            if (ConnectionType.ConnectionKind.WIFI.value == Integer.parseInt(operator[0])) {
                result[0] = operator[1];
                result[1] = operators[1].substring(operators[1].lastIndexOf(".") + 1);
            } else {
                result[1] = operator[1];
                result[0] = operators[1].substring(operators[1].lastIndexOf(".") + 1);
            }

            return result;
        } else {
            return null;
        }
    }

    @NonNull
    private static String[] getOperatorLabels() {
        String[] result = new String[2];
        String[] operators = parseOperatorSettings();
        if (operators != null) {
            // Each parsed operator is turned into an int index and mapped to display text by
            // ActivityMyOperate.getOperatorText.
            int wifiOpIndex = Integer.parseInt(operators[0]);
            result[0] = ActivityMyOperate.getOperatorText(wifiOpIndex);
            int dataOpIndex = Integer.parseInt(operators[1]);
            result[1] = ActivityMyOperate.getOperatorText(dataOpIndex);
        } else {
            // With nothing stored, both labels show the "auto" text.
            result[0] = result[1] = UiUtils.getStringRes(null, R.string.text_my_operate_auto);
        }
        return result;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with result code 2 is handled. The extras are keyed by the
        // connection kind enum names, and a non-empty Wi‑Fi value takes precedence, so only one
        // label changes per result.
        if (resultCode == 2 && requestCode == 1) {
            String wifiOperator = data.getStringExtra(ConnectionType.ConnectionKind.WIFI.name());
            String conn4Goperator = data.getStringExtra(ConnectionType.ConnectionKind.MOBILE_4G.name());
            if (!TextUtils.isEmpty(wifiOperator)) {
                wifiOperatorText.setText(wifiOperator);
            } else if (!TextUtils.isEmpty(conn4Goperator)) {
                flowOperatorText.setText(conn4Goperator);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_FOR_LOG_CATCH:
                // Only the first grant result is checked, which is READ_EXTERNAL_STORAGE as
                // ordered in the request.
                boolean ok = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (ok) {
                    // Marks the following setChecked(true) as a retry, so the listener shows a
                    // toast instead of prompting again if its own status check still fails.
                    this.logCatchEnabled = true;
                    //noinspection MissingPermission
                    logCatchSwitch.setChecked(true);
                } else {
                    UiUtils.showToastRes(R.string.activity_more_switch_log_catch_fail);
                    // The switch is already unchecked at this point, so this call normally changes
                    // nothing and fires no listener.
                    logCatchSwitch.setChecked(false);
                }
                break;
        }
    }

    private void openNicknameSettings() {
        UiUtils.startActivity(this, ActivitySetNickName.class);
    }

    /**
     * Adds or removes this activity as the click listener of both the avatar and nickname rows
     * together; the boxed Boolean is unboxed for the choice.
     */
    private void setHeadAndNicknameClickable(Boolean clickable) {
        this.findViewById(R.id.user_head_portrait_settings_layout).setOnClickListener(clickable ? this : null);
        this.findViewById(R.id.user_nickname_settings_layout).setOnClickListener(clickable ? this : null);
    }

    /**
     * Title params centered vertically with the item margin on the left; used when no "not set"
     * hint is shown.
     */
    private RelativeLayout.LayoutParams createCompactLayoutParams() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        lp.leftMargin = (int) getResources().getDimension(R.dimen.margin_top_of_item);
        return lp;
    }

    /**
     * Title params with the left margin plus a top margin and no vertical centering; used together
     * with the visible "not set" hint.
     */
    private RelativeLayout.LayoutParams createSpacedLayoutParams() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = (int) getResources().getDimension(R.dimen.margin_top_of_item);
        lp.topMargin = (int) getResources().getDimension(R.dimen.space_size_8);
        return lp;
    }

    /**
     * Applied after an avatar is picked. It hides the hint, rebuilds the same centered params as
     * createCompactLayoutParams, restyles the title and loads the chosen URL with a placeholder.
     * It only updates views here.
     */
    private AvatarAdapter.OnAvatarSelectedListener headPortraitCallback = new AvatarAdapter.OnAvatarSelectedListener() {
        @Override
        public void onAvatarSelected(@NonNull String avatarUrl) {
            Activity activity = ActivityMore.this;
            TextView userHeaderSettingTitle = (TextView) activity.findViewById(R.id.text_user_head_portrait_settings_title);
            ImageView head = (ImageView) activity.findViewById(R.id.image_user_head_portrait_show);
            TextView headNotSetting = (TextView) activity.findViewById(R.id.text_user_head_portrait_not_settings_remind);
            headNotSetting.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            lp.leftMargin = (int) ActivityMore.this.getResources().getDimension(R.dimen.margin_top_of_item);
            userHeaderSettingTitle.setLayoutParams(lp);
            userHeaderSettingTitle.setTextAppearance(activity, R.style.settings_item_title);
            Glide.with(activity)
                    .asDrawable()
                    .load(avatarUrl)
                    .placeholder(R.drawable.user_card_unlogin_head)
                    .into(head);
        }
    };

    // Runs the action once the view has been clicked the required number of times within 10 seconds
    private static class DebouncedClickListener implements View.OnClickListener {
        private final Action action;
        /**
         * Set by the caller; the action runs on the click after the count has reached this value,
         * so on click requiredClicks + 1.
         */
        private final int requiredClicks;
        private int clickCount;
        /**
         * Start of the current window; it is updated only when a new window begins, not on every
         * click.
         */
        private long lastClickTime;

        public DebouncedClickListener(@NonNull Action action, int requiredClicks) {
            this.action = action;
            this.requiredClicks = requiredClicks;
        }

        @Override
        public void onClick(View v) {
            // Uses elapsed realtime, so changes to the wall clock do not affect the window.
            long clickTime = SystemClock.elapsedRealtime();
            // More than 10000 ms since the window start opens a new window with this click counted
            // as 1. The first click always lands here because lastClickTime starts at 0.
            if ((clickTime - this.lastClickTime) > 10000) {
                this.lastClickTime = clickTime;
                clickCount = 1;
            } else if (clickCount >= requiredClicks) {
                clickCount = 0;
                action.run2();
            } else {
                clickCount++;
            }
        }
    }

    /**
     * Callback run by DebouncedClickListener once its click threshold is passed.
     */
    private interface Action {
        void run2();
    }

}
