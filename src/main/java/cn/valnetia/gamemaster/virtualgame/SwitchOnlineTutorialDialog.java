/*
 * Tutorial dialog with two status rows, hotspot and connection, each made of a text and a mark.
 * Each row's text comes from a string array indexed by the status number, and its background
 * switches between a warning colour and a normal colour. The constructor binds the views, loads
 * both arrays and shows both rows in their warning state until callers refresh them.
 * refreshHotspot, refreshInternet and onAccelerateSuccess recompute a status from network or app
 * state and pass it to updateHotspot or updateConnect. Statuses up to 3 and 1 index the arrays
 * directly, so they must hold at least four hotspot entries and two connect entries.
 */
package cn.valnetia.gamemaster.virtualgame;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import cn.valnetia.gamemaster.AppConfig;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.dialog.BaseDialog;
import cn.valnetia.gamemaster.net.NetworkHelper;
import cn.valnetia.gamemaster.statistic.EventTracker;
import cn.valnetia.gamemaster.ui.ActivityWeb;
import cn.valnetia.gamemaster.ui.utils.Navigator;
import cn.valnetia.gamemaster.ui.view.MarkTextView;
import cn.valnetia.gamemaster.ui.view.Web;

import com.dalvolin.common.net.NetManager;
import com.dalvolin.util.DensityUtil;

/**
 * 任天堂SwitchOnline教程Tips窗口
 */
public class SwitchOnlineTutorialDialog extends BaseDialog {

    public @interface HotspotStatus {
    }

    public @interface SwitchStatus {
    }

    private TextView hotspotText;

    private TextView internetText;

    private TextView portText;

    private MarkTextView hotspotMark;

    private MarkTextView internetMark;

    private String[] hotspotWarnings;

    private String[] connectWarnings;

    SwitchOnlineTutorialDialog(Activity activity) {
        super(activity);
        setContentView(R.layout.dialog_switch_online_tutorial);

        // Views and warning texts must both exist before the first updateHotspot and updateConnect
        // calls below.
        initViews(activity);
        loadWarnings(activity);
        updateHotspot(0, activity);
        updateConnect(1);
    }

    private void loadWarnings(Activity activity) {
        hotspotWarnings = activity.getResources().getStringArray(R.array.dialog_switch_online_tutorial_warning_hotspot);
        connectWarnings = activity.getResources().getStringArray(R.array.dialog_switch_online_tutorial_warning_connect);
    }

    private void initViews(Activity activity) {
        View view = findViewById(R.id.view4_dialog_switch_online_tutorial);
        view.setBackground(createNormalBackground(activity));
        hotspotText = (TextView) findViewById(R.id.tv_hotspot_dialog_switch_online_tutorial);
        internetText = (TextView) findViewById(R.id.tv_internet_dialog_switch_online_tutorial);
        portText = (TextView) findViewById(R.id.tv_port_dialog_switch_online_tutorial);

        hotspotMark = (MarkTextView) findViewById(R.id.mtv_hotspot_dialog_switch_online_tutorial);
        hotspotMark.setOnMarkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openHotspotSettings(activity);
            }
        });
        internetMark = (MarkTextView) findViewById(R.id.mtv_internet_dialog_switch_online_tutorial);
        internetMark.setOnMarkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the help page by appending page=switchonline to the URL from Web.getUrl;
                // the mark's click triggers it, not the row's.
                ActivityWeb.open(getContext(), Web.getUrl(getActivity()) + "page=" + "switchonline", 0, false);
            }
        });

        View button = findViewById(R.id.bt_close_dialog_switch_online_tutorial);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setPortText(@NonNull String portText) {
        this.portText.setText(portText);
    }

    /**
     * Status 0 shows the warning mark and background, 1 hides the mark but keeps the warning
     * background, and 2 and 3 show the normal mark and background; any other value leaves the row
     * unchanged.
     */
    public void updateHotspot(@HotspotStatus int status, @NonNull Activity activity) {
        switch (status) {
            case 0:
                hotspotText.setText(hotspotWarnings[status]);
                hotspotMark.setVisibility(View.VISIBLE);
                hotspotMark.setWarning();
                hotspotText.setBackground(createWarningBackground(activity));
                break;
            case 1:
                hotspotText.setText(hotspotWarnings[status]);
                hotspotMark.setVisibility(View.GONE);
                hotspotText.setBackground(createWarningBackground(activity));
                break;
            case 3:
            case 2:
                hotspotText.setText(hotspotWarnings[status]);
                hotspotMark.setVisibility(View.VISIBLE);
                hotspotMark.setNormal();
                hotspotText.setBackground(createNormalBackground(activity));
                break;
        }
    }

    /**
     * Feeds whether the hotspot is enabled into hotspotStatusOf, so a disabled hotspot gives
     * status 0.
     */
    public void refreshHotspot(Activity activity) {
        updateHotspot(getHotspotStatus(activity), activity);
    }

    /**
     * Uses the same mapping as refreshHotspot, but with the internet flag supplied by the caller.
     */
    public void refreshInternet(boolean hasInternet) {
        updateHotspot(hotspotStatusOf(hasInternet), activity);
    }

    /**
     * 0 is the connected, normal look and 1 the warning; other values change nothing.
     */
    public void updateConnect(@SwitchStatus int status) {
        switch (status) {
            case 0:
                internetMark.setNormal();
                internetText.setBackground(createNormalBackground(activity));
                internetText.setText(connectWarnings[status]);
                break;
            case 1:
                internetMark.setWarning();
                internetText.setBackground(createWarningBackground(activity));
                internetText.setText(connectWarnings[status]);
                break;
        }
    }

    public void onAccelerateSuccess() {
        // The success event is reported only when connected, but the connect row is refreshed
        // either way.
        if (AppConfig.isConnected()) {
            EventTracker.report(getActivity(), EventTracker.TrackEvent.SWITCH_ONLINE_ACCELERATE_SUCCEED);
        }
        updateConnect(getSwitchStatus());
    }

    private GradientDrawable createBackground(int colorId, @NonNull Activity activity) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(activity.getResources().getColor(colorId));
        // Rounded 4dp corners; the colour comes from the given resource id.
        drawable.setCornerRadius(DensityUtil.dp2px(getContext(), 4.0F));
        return drawable;
    }

    private GradientDrawable createWarningBackground(@NonNull Activity activity) {
        return createBackground(R.color.color_FFF4F4, activity);
    }

    private GradientDrawable createNormalBackground(@NonNull Activity activity) {
        return createBackground(R.color.color_F4F8FF, activity);
    }

    /**
     * 通过当前热点开启状态以及网络环境判定SwitchOnlineTutorialDialog热点状态
     *
     * @see SwitchOnlineTutorialDialog.HotspotStatus
     */
    @HotspotStatus
    public static int hotspotStatusOf(boolean hasInternet) {
        // False maps to 0 without reading the network type. For true, DISCONNECT or UNKNOWN give
        // 1, WIFI gives 2, and any other type gives 3. Example: true on Wi-Fi gives 2, which
        // updateHotspot shows with the normal background.
        int status;
        if (!hasInternet) {
            status = 0;
        } else {
            switch (NetManager.getInstance().getCurrentNetType()) {
                case DISCONNECT:
                case UNKNOWN:
                    status = 1;
                    break;
                case WIFI:
                    status = 2;
                    break;
                default:
                    status = 3;
                    break;
            }
        }
        return status;
    }

    @HotspotStatus
    public int getHotspotStatus(Activity activity) {
        return hotspotStatusOf(NetworkHelper.isHotspotEnabled(activity));
    }

    @SwitchStatus
    public int getSwitchStatus() {
        // Maps connected to 0 and not connected to 1, the two values updateConnect handles.
        return AppConfig.isConnected() ? 0 : 1;
    }

    @Override
    public void show() {
        // Reported on every show, including re-shows from SwitchOnlineHandler.onResume.
        super.show();
        EventTracker.report(getActivity(), EventTracker.TrackEvent.SWITCH_ONLINE_TUTORIAL_POPUP);
    }
}
