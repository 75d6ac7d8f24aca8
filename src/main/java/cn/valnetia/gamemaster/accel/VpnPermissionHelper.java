/*
 * Drives the VPN permission flow for a game kind and reports the outcome to a
 * VpnPermissionCallback. requestVpnPermission starts at once when permission is already held;
 * otherwise it opens the system dialog with the kind encoded as the request code. The activity
 * then passes that code and the result to onPermissionResult, which decodes the kind and either
 * starts or fails. Starting means asking GameServiceClient to add the kind's whitelist apps: 0
 * leads to onGranted and anything else to onFailed. Static helpers query or stop the bound VPN
 * service directly.
 */
package cn.valnetia.gamemaster.accel;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.LocationType;
import cn.valnetia.gamemaster.security.GameServiceClient;
import cn.valnetia.gamemaster.service.ServiceTypes;
import cn.valnetia.gamemaster.service.aidl.GameVpnService2;

import com.dalvolin.common.Logger;

/**
 * 加速器启动器，用于辅助Activity加速器。
 */
public class VpnPermissionHelper {

    /**
     * 权限操作事件的响应接口
     */
    public interface VpnPermissionCallback {
        void onGranted(@NonNull VpnPermissionHelper source);

        void onFailed(@NonNull VpnPermissionHelper source, @NonNull VpnPermissionError error, int code);
    }

    /**
     * Packs a LocationType into a request code as ordinal plus 8. For example, ordinal 2 gives 10,
     * and fromCode(10) masks to 10 and subtracts 8 to get back 2.
     */
    public static class GameKindCodec {

        public static int toCode(@NonNull LocationType kind) {
            return kind.ordinal() + 8;
        }

        @Nullable
        public static LocationType fromCode(int code) {
            if (code > 0xffff) {
                return null;
            }
            // Only the low four bits count, so index ranges from -8 to 7 and only ordinals 0 to 7
            // decode; 0x1A also yields index 2.
            code &= 0x0f;
            int index = code - 8;
            if (index < 0 || index >= LocationType.values().length) {
                return null;
            }
            return LocationType.findByOrdinal(index);
        }

    }

    /**
     * 打开权限请求过程中可能出现的情况
     */
    public enum VpnPermissionError {
        SHOW_SYSTEM_GRANT_DIALOG_FAILED,
        REJECTED,
        START_ERROR,
        HAS_NOT_VPN_MODULE,
        GAME_KIND_NULL
    }

    @NonNull
    private final VpnPermissionCallback callback;

    public VpnPermissionHelper(@NonNull VpnPermissionCallback callback) {
        this.callback = callback;
    }

    public static boolean isValidKindCode(int code) {
        return GameKindCodec.fromCode(code) != null;
    }

    /**
     * 判断VPN服务当前是否运行
     *
     * @return true表示在运行，false表示没有运行
     */
    public static boolean isVpnRunning() {
        GameVpnService2 service = GameServiceClient.getService();
        if (service == null) {
            return false;
        }
        // A failing remote call is logged and reported as not running, the same as having no bound
        // service.
        try {
            return service.isRunning();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void sendStatus(@NonNull ServiceTypes.CloseReason reason) {
        GameVpnService2 service = GameServiceClient.getService();
        if (service == null) {
            return;
        }
        try {
            // The service receives the reason's ordinal, so reordering CloseReason changes what is
            // sent.
            service.removeGame(reason.ordinal());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动权限请求流程
     *
     * @param activity 上下文对象
     * @param kind     加速的游戏类型
     */
    public void requestVpnPermission(@NonNull Activity activity, @NonNull LocationType kind) {
        Intent vpnIntent;
        try {
            vpnIntent = VpnService.prepare(activity);
        } catch (Exception e) {
            vpnIntent = null;
            e.printStackTrace();
        }

        // prepare returns null when permission is already held. An exception from it also leaves
        // null, so that case goes straight to startVpn too.
        if (vpnIntent == null) {
            // OK, has granted.
            StatReporter.reportEventWithLabel(activity,
                    StatReporter.StatEvent.JUDGE_WHETHER_VPN_IS_ON, "open");
            startVpn(kind);
        } else {
            // 请求权限，弹出系统授权对话框
            try {
                StatReporter.reportEventWithLabel(activity,
                        StatReporter.StatEvent.JUDGE_WHETHER_VPN_IS_ON, "close");
                int code = GameKindCodec.toCode(kind);
                // The activity must route this request code into onPermissionResult for the flow
                // to continue.
                activity.startActivityForResult(vpnIntent, code);
            } catch (Exception e) {
                this.callback.onFailed(this, VpnPermissionError.SHOW_SYSTEM_GRANT_DIALOG_FAILED, 0);
            }
        }
    }

    private void startVpn(@NonNull LocationType kind) {
        // -1000 stays only when the remote call throws, and is then passed to onFailed as the
        // START_ERROR code.
        int result = -1000;
        try {
            result = GameServiceClient.addWhiteListApps(kind);
        } catch (RemoteException ignored) {
        }
        if (result == 0) {
            this.callback.onGranted(this);
        } else {
            this.callback.onFailed(this, VpnPermissionError.START_ERROR, result);
        }
    }

    /**
     * 在Activity的 {@linkplain Activity#onActivityResult(int, int, Intent) onActivityResult} 中调用
     * .
     *
     * @param kindCode   游戏类型的代码
     * @param resultCode 权限结果编码
     * @return true 该事件被本类处理; false 该事件没有被本类处理，由调用者自行处理
     */
    public boolean onPermissionResult(int kindCode, int resultCode) {
        LocationType kind = GameKindCodec.fromCode(kindCode);
        // Any request code that does not decode, including ones from unrelated requests, still
        // fires onFailed with GAME_KIND_NULL before returning false.
        if (kind == null) {
            this.callback.onFailed(this, VpnPermissionError.GAME_KIND_NULL, 0);
            return false;
        }
        Logger.logInfo("DalvolinGame", String.format("VPN Rights Dialog Result %d, Kind=%d", resultCode, kind.ordinal()));
        if (resultCode == Activity.RESULT_OK) {
            // OK，启动VPN
            StatReporter.reportEventWithLabel(AppMain.getContext(),
                    StatReporter.StatEvent.VPN_PERMISSION_POPUP, "agree");
            startVpn(kind);
            return true;
        }

        if (resultCode == Activity.RESULT_CANCELED) {
            // 权限弹出框被关闭
            StatReporter.reportEventWithLabel(AppMain.getContext(),
                    StatReporter.StatEvent.VPN_PERMISSION_POPUP, "refuse");
            this.callback.onFailed(this, VpnPermissionError.REJECTED, 0);
            return true;
        }

        // Result codes other than OK and CANCELED are claimed as handled without any callback.
        return true;
    }

}
