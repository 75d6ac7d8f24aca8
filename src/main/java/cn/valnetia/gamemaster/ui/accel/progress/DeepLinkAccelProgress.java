/*
 * Runs a one-game acceleration start as a chain of states held in currentState: network check,
 * then node detection, then VPN permission, then completion, with any of them able to switch to a
 * failure state. start() records the request and begins the chain. Each state moves on by passing
 * a new state to setState, which runs it at once. The singleton is also a set of AccelObserver
 * objects, notified from snapshot() when a start completes or fails and when stopAccel stops a
 * game. Async callbacks check that their state is still current, so a new start() or a state
 * change drops stale results.
 */
package cn.valnetia.gamemaster.ui.accel.progress;

import android.app.Activity;
import android.content.Context;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.GameServerItem;
import cn.valnetia.gamemaster.data.LocationType;
import cn.valnetia.gamemaster.data.SupportedGameManager;
import cn.valnetia.gamemaster.network2.NetCheckHelper;
import cn.valnetia.gamemaster.network2.NetCheckHelper.NetworkCheckResult.NetworkStatus;
import cn.valnetia.gamemaster.security.GameServiceClient;
import cn.valnetia.gamemaster.service.ServiceTypes;
import cn.valnetia.gamemaster.accel.VpnPermissionHelper;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.SynchronizedSet;

import java.lang.ref.WeakReference;
import java.util.List;

public class DeepLinkAccelProgress extends SynchronizedSet<DeepLinkAccelProgress.AccelObserver> {
    private static final DeepLinkAccelProgress instance = new DeepLinkAccelProgress();

    public interface AccelObserver {

        void onAccelFailed(int error);

        void onAccelStarted(GameServerItem gameServerItem);

        void onAccelStopped(GameServerItem gameServerItem, boolean releasePinnedAccelNoSafety);
    }

    @NonNull
    private WeakReference<Activity> activityRef;

    private boolean started;
    private int gameId;
    private LocationType region;

    /**
     * Item being started. It is handed to observers on success and cleared when the flow ends
     * either way.
     */
    @Nullable
    private GameServerItem accelRequest;
    @Nullable
    private String gameName;
    /**
     * null = 当前无工作中状态
     */
    @Nullable
    private AccelState currentState;

    @NonNull
    public static DeepLinkAccelProgress getInstance() {
        return instance;
    }

    private DeepLinkAccelProgress() {
    }

    public boolean hasCurrentState() {
        return currentState != null;
    }

    /**
     * VPN权限请求的结果回调
     */
    public class AccelListener implements VpnPermissionHelper.VpnPermissionCallback {

        public AccelListener(@NonNull Context context) {
        }

        @Override
        public void onGranted(@NonNull VpnPermissionHelper ctrl) {
            setState(new CompleteState());
        }

        @Override
        public void onFailed(@NonNull VpnPermissionHelper ctrl, @NonNull VpnPermissionHelper.VpnPermissionError err, int resultCode) {
            // Maps VPN permission errors to failure codes: REJECTED gives -7, while START_ERROR,
            // missing module, grant-dialog failure and any other value give -8. START_ERROR's
            // message keeps the result code, and the default case's message keeps the enum
            // ordinal.
            AccelState errState = toErrorState(err, resultCode);
            setState(errState);
        }

        private AccelState toErrorState(@NonNull VpnPermissionHelper.VpnPermissionError err, int resultCode) {
            AccelState result;
            switch (err) {
                case START_ERROR:
                    result = new FailState(-8, String.format("start_error (%d)", resultCode));
                    break;
                case HAS_NOT_VPN_MODULE:
                case SHOW_SYSTEM_GRANT_DIALOG_FAILED:
                    result = new FailState(-8, "has_not_vpn_module");
                    break;
                case REJECTED:
                    result = new FailState(-7, "rejected");
                    break;
                default:
                    result = new FailState(-8, String.format("unknown error (#%d)", err.ordinal()));
                    break;
            }
            return result;
        }
    }

    public abstract class AccelState {
        /**
         * 执行Start操作
         */
        final void execute() {
            // onStart runs only while the started flag is false; when it is set, execute does
            // nothing.
            if (!started) {
                onStart();
            }
        }

        protected abstract void onStart();

        protected abstract String getTitle();

        protected abstract void onReady();
    }

    /**
     * 错误状态
     */
    class FailState extends AccelState {
        private final int errorCode;
        private final String errorMessage;
        FailState(int errorCode, String errorMessage) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        @Override
        protected void onStart() {
            Log.w("DeepLinkAccProgress", "Start accel fail reason=" + errorCode + " resultCode " + errorCode);
            // The failure ends the flow: notifyAccelFailed clears currentState and the request
            // before telling observers.
            notifyAccelFailed(errorCode);
        }

        @Override
        protected String getTitle() {
            return errorMessage;
        }

        @Override
        protected void onReady() {
        }
    }

    private class NetConnectState extends AccelState {
        @Override
        protected void onStart() {
            Log.d("DeepLinkAccProgress", "NetConnectState onStart");
            Activity activity = activityRef.get();
            if (activity == null) {
                setState(new FailState(0, "activity is null"));
                return;
            }
            NetCheckHelper.checkNetwork(activity, new NetCheckHelper.NetworkCheckCallback() {
                @Override
                public void onCheckResult(NetworkStatus status) {
                    Log.d("DeepLinkAccProgress", "onNetworkCheckResult " + status);
                    // Drops the result if another state has replaced this one while the check was
                    // running.
                    if (currentState != NetConnectState.this) {
                        return;
                    }
                    // The first and last branches both move on to node detection; only WAP_POINT
                    // and WIFI_MOBILE_CLOSED stop the flow, with the status name as the message.
                    if ((status == NetworkStatus.OK) || (status == NetworkStatus.AIRPLANE_MODE)) {
                        setState(new NodeDetectState());
                    } else if ((status == NetworkStatus.WAP_POINT) || (status == NetworkStatus.WIFI_MOBILE_CLOSED)) {
                        setState(new FailState(0, status.toString()));
                    } else {
                        setState(new NodeDetectState());
                    }
                }
            });
        }

        @Override
        protected String getTitle() {
            return UiUtils.getStringRes(null, R.string.start_accelerate_testing);
        }

        @Override
        protected void onReady() {

        }
    }

    private class NodeDetectState extends AccelState {

        /**
         * Guards against moving to VpnState twice if finish() is reached more than once.
         */
        private boolean finished;

        @Override
        protected void onStart() {
            Log.d("DeepLinkAccProgress", "NodeDetectState onStart");
            boolean isForeign = region == LocationType.FOREIGN;
            GameServiceClient.startNodeDetect2(gameId, gameName, true, "DalvolinGame", isForeign);
            final long delay;
            if (region == LocationType.FOREIGN) {
                // The wait is partly random, taken from the clock: foreign regions wait 2000 to
                // 5999 ms, others 1500 to 4499 ms. For example, a clock value ending in 1234
                // modulo 4000 gives a foreign delay of 3234 ms.
                delay = 2000L + System.currentTimeMillis() % 4000L;
            } else {
                delay = 1500L + System.currentTimeMillis() % 3000L;
            }

            // Counts retries. The node is checked at most twice: if the first check finds no valid
            // node, one more check is posted after the same delay, and the second check moves on
            // whether or not a node is found.
            final int[] timesHolder = new int[]{0};
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips the check if this state already finished or was replaced, so a late
                    // post does nothing.
                    if (!finished && currentState == NodeDetectState.this) {
                        boolean hasValidNode = GameServiceClient.hasValidNode2(gameId, "DalvolinGame");
                        if (hasValidNode) {
                            finish();
                        } else {
                            if (timesHolder[0] == 0) {
                                MainHandler.getInstance().postDelayed(this, delay);
                                timesHolder[0] = 1;
                            } else {
                                finish();
                            }
                        }
                    }
                }
            }, delay);
        }

        @Override
        protected String getTitle() {
            return UiUtils.getStringRes(null, R.string.start_accelerate_setup);
        }

        private void finish() {
            if (!finished) {
                finished = true;
                // The next state takes this state's title.
                setState(new VpnState(getTitle()));
            }
        }

        @Override
        protected void onReady() {
        }
    }

    private class VpnState extends AccelState {
        private final String title;

        private VpnState(String title) {
            this.title = title;
        }

        @Override
        protected void onStart() {
            Log.d("DeepLinkAccProgress", "VPNState onStart");
            boolean hasRegion;
            try {
                // If a region is already available the permission request is skipped; a
                // RemoteException counts as no region.
                hasRegion = RegionProvider.getRegion() != null;
            } catch (RemoteException e) {
                e.printStackTrace();
                hasRegion = false;
            }
            if (hasRegion) {
                setState(new CompleteState());
                return;
            }
            Activity activity = activityRef.get();
            if (activity != null) {
                // The helper is kept in vpnController so setVpnProgress can forward the activity
                // result to it. AccelListener is passed as its callback and moves the flow to
                // CompleteState or a FailState.
                vpnController = new VpnPermissionHelper(new AccelListener(activity));
                vpnController.requestVpnPermission(activity, region);
            } else {
                setState(new FailState(0, "activity is null"));
            }
        }

        @Override
        protected String getTitle() {
            return title;
        }

        @Override
        protected void onReady() {
        }
    }

    private class CompleteState extends AccelState {
        @Override
        protected void onStart() {
            Log.d("DeepLinkAccProgress", "CompleteState onStart");
            // Observers are told after a 100 ms delay posted on the main handler rather than
            // inside onStart.
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onReady();
                }
            }, 100);
        }

        @Override
        protected void onReady() {
            notifyAccelStarted();
        }

        @Override
        protected String getTitle() {
            return UiUtils.getStringRes(null, R.string.start_accelerate_start);
        }
    }

    /**
     * Overwrites any earlier request and always restarts from the network check. A state still
     * running from the earlier flow drops its result through the currentState identity checks.
     */
    public void start(@NonNull Activity activity, GameServerItem item, int gameId, @Nullable String gameName, @NonNull LocationType region) {
        activityRef = new WeakReference<>(activity);
        this.accelRequest = item;

        this.gameId = gameId;
        this.gameName = gameName;
        this.region = region;
        currentState = new NetConnectState();
        currentState.execute();
    }

    public void setState(@NonNull AccelState state) {
        // Passing the state that is already current does nothing, so a state is not run twice
        // through here.
        if (currentState != state) {
            this.currentState = state;
            currentState.execute();
        }
    }

    /**
     * Forwards a permission result to the current VPN helper; ignored if no VPN request has been
     * made yet.
     */
    public void setVpnProgress(int requestCode, int resultCode) {
        if (vpnController != null) {
            vpnController.onPermissionResult(requestCode, resultCode);
        }
    }

    public void notifyAccelStarted() {
        // Marks the game selected and pinned and saves its start time before observers run.
        // accelRequest is cleared only after the loop, because observers receive it.
        currentState = null;
        updateAccelState(accelRequest, true);
        List<AccelObserver> list = snapshot();
        if (list != null) {
            for (AccelObserver observer : list) {
                observer.onAccelStarted(accelRequest);
            }
        }
        accelRequest = null;
    }

    public void notifyAccelFailed(int errorCode) {
        // Unlike the success path, the request is cleared before notifying, and observers get only
        // the error code.
        currentState = null;
        accelRequest = null;

        List<AccelObserver> list = snapshot();
        if (list != null) {
            for (AccelObserver observer : list) {
                observer.onAccelFailed(errorCode);
            }
        }
    }

    /**
     * 停止一个游戏的加速
     *
     * @param item 游戏
     */
    public void stopAccel(@NonNull GameServerItem item, boolean releasePinnedAcc) {
        List<AccelObserver> list = snapshot();
        if (list != null) {
            Log.d("DeepLinkAccProgress", "onStopAcc " + list.size());

            // With exactly one observer, the VPN may be stopped and the game is marked unselected
            // and unpinned; with any other count the game is only unpinned. checkStopVpn must run
            // before updateAccelState, because it returns early for an unselected item and
            // updateAccelState(item, false) clears the selection.
            if (list.size() == 1) {
                checkStopVpn(item);
                updateAccelState(item, false);
            } else {
                item.setPinned(false);
            }

            for (AccelObserver observer : list) {
                Log.d("DeepLinkAccProgress", "GameAccObserver " + observer);
                observer.onAccelStopped(item, releasePinnedAcc);
            }
        }
    }

    /**
     * A null item is ignored. Records are saved only when saveAccelTime returns true.
     */
    private static void updateAccelState(GameServerItem item, boolean accelStarted) {
        if (item == null) {
            return;
        }

        SupportedGameManager manager = SupportedGameManager.getInstance();

        item.setSelected(accelStarted, true);
        item.setPinned(accelStarted);
        if (manager.saveAccelTime(item, System.currentTimeMillis())) {
            manager.saveRecords();
        }
    }

    private void checkStopVpn(GameServerItem item) {
        // Only a valid, selected item can stop the VPN. The close is sent only when at most one
        // game is counted by getExtendableGames and the VPN is running.
        if (item == null || !item.isValid() || !item.isSelected() ) {
            return;
        }
        int accCount = SupportedGameManager.getInstance().getExtendableGames();
        if (accCount <= 1) {
            if (VpnPermissionHelper.isVpnRunning()) {
                Log.d("DeepLinkAccProgress", "DeepLink checkStopVpn " + item.getDefaultName());
                VpnPermissionHelper.sendStatus(ServiceTypes.CloseReason.STOP_ACCEL);
            }
        }
    }

    /**
     * VPN权限授予控制器
     */
    private VpnPermissionHelper vpnController;

}
