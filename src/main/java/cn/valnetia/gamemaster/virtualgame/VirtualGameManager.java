/*
 * Registry for two virtual game products and their handlers. A lazily created singleton holds the
 * fixed product list used for code lookups. A static map, filled by initDialogs, ties each package
 * name to a handler bound to an activity and listener through weak references. getDialog resolves
 * a product code to a package name through AppConfigManager and returns the matching handler, so
 * initDialogs must run first. SwitchOnlineHandler shows a tutorial dialog and refreshes it from UI
 * events; EshopHandler checks Wi-Fi, fetches the SSID asynchronously, opens or updates an
 * EshopDialog and reports errors to the listener.
 */
package cn.valnetia.gamemaster.virtualgame;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.text.TextUtils;

import cn.valnetia.gamemaster.AppConfig;
import cn.valnetia.gamemaster.GlobalHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.AppConfigManager;
import cn.valnetia.gamemaster.data.ProductInfo;
import cn.valnetia.gamemaster.net.NetworkHelper;
import cn.valnetia.gamemaster.statistic.EventTracker;
import cn.valnetia.gamemaster.ui.VirtualGameListener;
import cn.valnetia.gamemaster.virtualgame.VirtualGameStatus.ErrorCode;

import com.dalvolin.common.data.GameList;
import com.dalvolin.common.net.NetManager;
import com.dalvolin.common.net.NetUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manager for {@link IVirtualGameDialog}
 */
public class VirtualGameManager {

    private static VirtualGameManager instance;

    /**
     * Static and shared by every caller; it is null until initDialogs runs, and getDialog reads it
     * without a null check.
     */
    private static Map<String, IVirtualGameDialog> dialogs;

    @NonNull
    private List<GameList.Game> products = new ArrayList<>();

    private VirtualGameManager(@NonNull Context context) {
        // Each entry pairs a package name with the code that getProductCode returns for it.
        products.add(new GameList.Game("net.nintendo.eshop", "Switch商店（限免）", 33333, context.getResources().getDrawable(R.drawable.switch_hd_icon)));
        products.add(new GameList.Game("net.nintendo.online", "Switch游戏联机（限免）", 33334, context.getResources().getDrawable(R.drawable.switch_hd_icon)));
    }

    /**
     * The context is used only by the call that creates the instance; later calls return the same
     * object and ignore their argument.
     */
    public static VirtualGameManager getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (VirtualGameManager.class) {
                if (instance == null) {
                    instance = new VirtualGameManager(context);
                }
            }
        }
        return instance;
    }

    @NonNull
    public List<GameList.Game> getProducts() {
        return products;
    }

    /**
     * Returns the code of the first product whose package name matches, or 0 when none does,
     * including for a null name.
     */
    public int getProductCode(String packageName) {
        for (GameList.Game product : products) {
            if (TextUtils.equals(product.getPackageName(), packageName)) {
                return product.getCode();
            }
        }
        return 0;
    }

    public static boolean isOnlineApp(String packageName) {
        return TextUtils.equals("net.nintendo.online", packageName);
    }

    public static boolean isEshopApp(String packageName) {
        return TextUtils.equals("net.nintendo.eshop", packageName);
    }

    /**
     * Discards any handlers from earlier calls and registers new ones, so later getDialog calls
     * reach handlers bound to this activity and listener.
     */
    public static void initDialogs(Activity activity, VirtualGameListener listener) {

        if (dialogs == null) {
            dialogs = new HashMap<>();
        }

        if (dialogs.size() != 0) {
            dialogs.clear();
        }

        EshopHandler eshopHandler = new EshopHandler();
        eshopHandler.bind(activity, listener);
        dialogs.put("net.nintendo.eshop", eshopHandler);

        SwitchOnlineHandler switchOnlineHandler = new SwitchOnlineHandler();
        switchOnlineHandler.bind(activity, listener);
        dialogs.put("net.nintendo.online", switchOnlineHandler);
    }

    @Nullable
    public static IVirtualGameDialog getDialog(int productCode) {
        // Returns null both for a code unknown to AppConfigManager and for a product whose package
        // name has no registered handler.
        if (!AppConfigManager.getInstance().hasProduct(productCode)) {
            return null;
        }

        ProductInfo productInfo = AppConfigManager.getInstance().getProduct(productCode);
        if (dialogs.containsKey(productInfo.getPackageName())) {
            return dialogs.get(productInfo.getPackageName());
        }
        return null;
    }

    public static abstract class IVirtualGameDialog {

        // 100 加速连接变化, 101 状态变化, 103 端口变化
        public @interface UiType {
        }

        /**
         * Weak references keep a handler from holding the activity or listener alive; the getters
         * return null before bind or once either is collected.
         */
        WeakReference<Activity> activityWeakReference;

        WeakReference<VirtualGameListener> listenerWeakReference;

        public void bind(Activity activity, VirtualGameListener listener) {
            activityWeakReference = new WeakReference<>(activity);
            listenerWeakReference = new WeakReference<>(listener);
        }

        @Nullable
        public Activity getActivity() {
            return activityWeakReference != null ? activityWeakReference.get() : null;
        }

        @Nullable
        public VirtualGameListener getListener() {
            return listenerWeakReference != null ? listenerWeakReference.get() : null;
        }

        public abstract void onConfirm();

        public abstract void onTextUpdate(@UiType int 类型, @NonNull String... data);

        public abstract void onUiEvent(@NonNull Activity activity, @UiType int 类型, boolean state);

        public abstract void onDataReady(boolean useMobileNetwork, String extraInfo);

        public abstract void onResume();

        public abstract void onRelease();

    }

    /**
     * 处理Switch
     */
    public static class SwitchOnlineHandler extends IVirtualGameDialog {

        private SwitchOnlineTutorialDialog dialog;

        /**
         * Each call builds a new dialog and replaces the previous reference. The port text is set
         * first, then the hotspot row is computed from the hotspot flag. onAccelerateSuccess then
         * sets the connect row, reporting success if connected, before the dialog is shown.
         */
        public void showTutorial(Activity activity) {
            dialog = new SwitchOnlineTutorialDialog(activity);

            dialog.setPortText(AppConfig.getPort());
            dialog.refreshHotspot(activity);
            dialog.onAccelerateSuccess();

            dialog.show();
        }

        @Override
        public void onConfirm() {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Starts network monitoring with the application context before showing the tutorial;
            // onDataReady shows it without doing so.
            NetworkHelper.startMonitor(activity.getApplicationContext());

            showTutorial(activity);
        }

        @Override
        public void onDataReady(boolean useMobileNetwork, String serverAddress) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Both arguments are unused; the dialog is rebuilt from the current app and network
            // state.
            showTutorial(activity);
        }

        @Override
        public void onResume() {
            // Re-shows the last tutorial if it is not showing; nothing happens before the first
            // showTutorial.
            if (dialog != null) {
                if(!dialog.isShowing()) {
                    dialog.show();
                }
            }
        }

        @Override
        public void onRelease() {
        }

        @Override
        public void onUiEvent(@NonNull Activity activity, @UiType int 类型, boolean state) {
            if (dialog != null) {
                // 100 refreshes the connect row and reports a connect success, 101 recomputes the
                // hotspot row from state, and other types, including 103, are ignored here.
                switch (类型) {
                    case 100:
                        dialog.onAccelerateSuccess();
                        EventTracker.report(activity, EventTracker.TrackEvent.SWITCH_ONLINE_ACCELERATE_CONNECT_SUCCEED);
                        break;
                    case 101:
                        dialog.refreshInternet(state);
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onTextUpdate(@UiType int 类型, @NonNull @Size(1L) String... data) {
            switch (类型) {
                case 103:
                    if (dialog != null) {
                        // Only the first value is used; an empty array leaves the port text as it
                        // is.
                        if (data.length > 0) {
                            dialog.setPortText(data[0]);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 处理Eshop
     */
    public static class EshopHandler extends IVirtualGameDialog {

        private EshopDialog dialog;

        @Override
        public void onConfirm() {
            // Without Wi-Fi the listener gets WIFI_DISCONNECT and no dialog opens.
            if (!NetManager.getInstance().isWifiConnected()) {
                VirtualGameListener listener = getListener();
                if (listener != null) {
                    listener.onError(ErrorCode.WIFI_DISCONNECT);
                }
                return;
            }

            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            NetUtils.queryNetInfo(activity, new NetUtils.NetInfoCallback() {
                @Override
                public void onNetInfo(@NonNull final NetUtils.NetInfo netInfo) {
                    Handler handler = GlobalHandler.getInstance();
                    // The callback result is posted to GlobalHandler, so the SSID check and the
                    // dialog opening run on that handler's thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            String SSID = netInfo.getSsid();
                            // An empty or null SSID is treated the same as having no Wi-Fi.
                            if (TextUtils.isEmpty(SSID)) {
                                VirtualGameListener listener = getListener();
                                if (listener != null) {
                                    listener.onError(ErrorCode.WIFI_DISCONNECT);
                                }
                                return;
                            }
                            // The SSID is stored in AppConfig before the dialog is opened with it.
                            AppConfig.setSsid(SSID);
                            dialog = EshopDialog.open(activity, SSID, AppConfig.getPort(), AppConfig.isConnected());
                        }
                    });
                }
            });
        }

        @Override
        public void onDataReady(boolean result, String message) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            // Each call makes a new dialog from the result flag; a null or empty message or port
            // is replaced with an empty string before being set.
            dialog = new EshopDialog(activity, result);
            dialog.updateStatus(activity, AppConfig.isConnected());
            if (TextUtils.isEmpty(message)) {
                message = "";
            }
            dialog.setMessage(message);
            String port = AppConfig.getPort();
            if (TextUtils.isEmpty(port)) {
                port = "";
            }
            dialog.setPort(port);
            dialog.show();
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onRelease() {
            // Dismisses only a showing dialog; the reference is kept.
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }

        @Override
        public void onUiEvent(@NonNull Activity activity, @UiType int 类型, boolean state) {
            // The UI type is ignored; every event updates the dialog's status with state.
            if (dialog != null) {
                dialog.updateStatus(activity, state);
            }
        }

        @Override
        public void onTextUpdate(@UiType int 类型, @NonNull String... data) {
            switch (类型) {
                case 103:
                    if (dialog != null) {
                        if (data.length > 0) {
                            dialog.setPort(data[0]);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
