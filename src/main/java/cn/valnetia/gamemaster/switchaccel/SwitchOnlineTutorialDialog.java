/*
 * Online-play tutorial dialog with two status rows. The hotspot row is driven by the 0–3 code from
 * networkTypeOf, and the connection row by 0 (connected) or 1 (not connected). The constructor
 * starts both rows in their warning states. showNetworkWarning later reads the real hotspot state,
 * and refreshStatus derives the connection row from AppSettings.isNewGamesEnabled. A row in
 * warning has a red rounded background; a normal row has a blue one. Every show reports a popup
 * event.
 */
package cn.valnetia.gamemaster.switchaccel;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import cn.valnetia.gamemaster.AppSettings;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.dialog.BaseDialog;
import cn.valnetia.gamemaster.network.WifiApHelper;
import cn.valnetia.gamemaster.ui.ActivityWeb;
import cn.valnetia.gamemaster.ui.image.SettingsLauncher;
import cn.valnetia.gamemaster.ui.view.MarkTextView;
import cn.valnetia.gamemaster.ui.view.Web;

import com.dalvolin.common.network2.NetworkInfoProvider;
import com.dalvolin.file.DensityUtils;

public class SwitchOnlineTutorialDialog extends BaseDialog {

    /**
     * Indexed directly by the state codes, so warningHotspot needs at least four entries and
     * warningConnect at least two.
     */
    private String[] warningHotspot, warningConnect;

    private TextView hotspotText, internetText, portText;
    private MarkTextView hotspotMark, internetMark;

    /**
     * showWarning and applyConnection need both the views and the string arrays, so they run only
     * after initViews and loadWarnings.
     */
    SwitchOnlineTutorialDialog(Activity activity) {
        super(activity);
        setContentView(R.layout.dialog_switch_online_tutorial);
        initViews(activity);
        loadWarnings(activity);
        showWarning(0, activity);
        applyConnection(1);
    }

    private void loadWarnings(Activity activity) {
        warningHotspot = activity.getResources().getStringArray(R.array.dialog_switch_online_tutorial_warning_hotspot);
        warningConnect = activity.getResources().getStringArray(R.array.dialog_switch_online_tutorial_warning_connect);
    }

    private void initViews(final Activity activity) {
        findViewById(R.id.view4_dialog_switch_online_tutorial).setBackground(createBlueBackground(activity));

        hotspotText = (TextView) findViewById(R.id.tv_hotspot_dialog_switch_online_tutorial);
        internetText = (TextView) findViewById(R.id.tv_internet_dialog_switch_online_tutorial);
        portText = (TextView) findViewById(R.id.tv_port_dialog_switch_online_tutorial);

        hotspotMark = (MarkTextView) findViewById(R.id.mtv_hotspot_dialog_switch_online_tutorial);
        // Tapping the hotspot row's mark opens the system tethering settings.
        hotspotMark.setOnMarkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsLauncher.openTetheringSettings(activity);
            }
        });
        internetMark = (MarkTextView) findViewById(R.id.mtv_internet_dialog_switch_online_tutorial);
        // Tapping the internet row's mark opens the web help page with "page=switchonline"
        // appended to the H5 base URL.
        internetMark.setOnMarkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityWeb.open(getContext(),
                        Web.getH5Url(getDialogContext()) + "page=switchonline", 0, false);
            }
        });

        findViewById(R.id.bt_close_dialog_switch_online_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SwitchOnlineTutorialDialog.this.dismiss();
            }
        });
    }

    public void setPortText(@NonNull String port) {
        portText.setText(port);
    }

    /**
     * 根据热点状态显示提示
     *
     * @param state 热点状态，取值见 {@link #networkTypeOf(boolean)}
     */
    public void showWarning(int state, @NonNull Activity activity) {
        // State 0 (hotspot off) gets a red background and a visible warning mark. State 1 (hotspot
        // on, no network) is red with the mark hidden. States 2 and 3 are blue with a normal mark.
        // Any other value leaves the row unchanged.
        switch (state) {
            case 0:
                hotspotText.setText(warningHotspot[state]);
                hotspotMark.setVisibility(View.VISIBLE);
                hotspotMark.markWarning();
                hotspotText.setBackground(createRedBackground(activity));
                break;
            case 1:
                hotspotText.setText(warningHotspot[state]);
                hotspotMark.setVisibility(View.GONE);
                hotspotText.setBackground(createRedBackground(activity));
                break;
            case 2:
            case 3:
                hotspotText.setText(warningHotspot[state]);
                hotspotMark.setVisibility(View.VISIBLE);
                hotspotMark.markNormal();
                hotspotText.setBackground(createBlueBackground(activity));
                break;
        }
    }

    public void showNetworkWarning(Activity activity) {
        int state = currentNetworkType(activity);
        showWarning(state, activity);
    }

    /**
     * Treats connected as the hotspot state and draws with the dialog's own activity field, not
     * one passed in.
     */
    public void showWarningFor(boolean connected) {
        showWarning(networkTypeOf(connected), activity);
    }

    /**
     * 显示连接状态，0 表示已连接，1 表示未连接
     */
    public void applyConnection(int type) {
        // Values other than 0 and 1 leave the row unchanged.
        switch (type) {
            case 0:
                internetMark.markNormal();
                internetText.setBackground(createBlueBackground(activity));
                internetText.setText(warningConnect[type]);
                break;
            case 1:
                internetMark.markWarning();
                internetText.setBackground(createRedBackground(activity));
                internetText.setText(warningConnect[type]);
                break;
        }
    }

    /**
     * Reports the acceleration-succeeded event on every call while the flag is on, then redraws
     * the connection row.
     */
    public void refreshStatus() {
        if (AppSettings.isNewGamesEnabled()) {
            StatReporter.reportEvent(getDialogContext(),
                    StatReporter.StatEvent.SWITCH_ONLINE_ACCELERATE_SUCCEED);
        }
        applyConnection(connectionState());
    }

    private GradientDrawable createRedBackground(@NonNull Activity activity) {
        return createBackground(R.color.color_FFF4F4, activity);
    }

    private GradientDrawable createBlueBackground(@NonNull Activity activity) {
        return createBackground(R.color.color_F4F8FF, activity);
    }

    /**
     * Resolves the color resource through the activity and rounds the corners by 4dp. Each call
     * returns a new drawable, so the rows never share one background.
     */
    private GradientDrawable createBackground(int color, @NonNull Activity activity) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(activity.getResources().getColor(color));
        drawable.setCornerRadius(DensityUtils.dpToPx(getContext(), 4.0F));
        return drawable;
    }

    /**
     * 0: 热点未开启；1: 网络未知或未连接；2: WiFi；3: 其他网络
     */
    public static int networkTypeOf(boolean hotspotOpened) {
        // Hotspot off wins over any network state. With the hotspot on: Wi-Fi gives 2, unknown or
        // disconnected gives 1, and any other connection kind keeps 3.
        if (!hotspotOpened) {
            return 0;
        }
        int result = 3;
        NetworkInfoProvider networkInfoProvider = NetworkInfoProvider.getInstance();
        switch (networkInfoProvider.getConnectionKind()) {
            case UNKNOWN:
            case DISCONNECT:
                result = 1;
                break;
            case WIFI:
                result = 2;
                break;
            default:
                break;
        }
        return result;
    }

    public int currentNetworkType(Activity activity) {
        return networkTypeOf(WifiApHelper.isWifiApEnabled(activity));
    }

    /**
     * Returns 0 when new games are enabled and 1 otherwise, which matches the codes
     * applyConnection accepts.
     */
    public int connectionState() {
        return AppSettings.isNewGamesEnabled() ? 0 : 1;
    }

    /**
     * Reports the popup event on every show, including reshows triggered through the handler's
     * onShow.
     */
    @Override
    public void show() {
        super.show();
        StatReporter.reportEvent(getDialogContext(),
                StatReporter.StatEvent.SWITCH_ONLINE_TUTORIAL_POPUP);
    }
}
