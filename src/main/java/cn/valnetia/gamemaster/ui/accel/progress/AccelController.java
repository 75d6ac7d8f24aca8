/*
 * Drives one acceleration run as a chain of Step objects and broadcasts each stage to registered
 * StateListeners as step changes, text, percentages, timed progress animations, codes and errors.
 * A run starts in NetConnectStep, goes through NodeDetectStep (possibly after a WaitStep) and a
 * short DelayStep to VpnStep, and then either finishes through CompleteStep or asks for VPN
 * permission and continues from VpnCallback. Failures at several points end in an ErrorStep. Steps
 * hand over by calling setStep, mostly from runnables posted to MainHandler with delays, so the
 * chain advances asynchronously. The shared cancelled flag stops steps from running once cancel
 * has been called, and start refuses to run while it is set, so prepare must come before a new
 * start after a cancel.
 */
package cn.valnetia.gamemaster.ui.accel.progress;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.Log;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.LocationType;
import cn.valnetia.gamemaster.network2.NetCheckHelper;
import cn.valnetia.gamemaster.network2.NetCheckHelper.NetworkCheckResult.NetworkStatus;
import cn.valnetia.gamemaster.security.GameServiceClient;
import cn.valnetia.gamemaster.constants.DailyReportHelper;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.constants.StatReporter.StatEvent;
import cn.valnetia.gamemaster.accel.VpnPermissionHelper;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;

import com.dalvolin.common.SynchronizedSet;
import com.dalvolin.common.network2.ConnectionType;
import com.dalvolin.common.network2.NetworkInfoProvider;
import com.dalvolin.common.network2.NetworkState;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 加速控制状态机
 */
public class AccelController extends SynchronizedSet<AccelController.StateListener> {

    /**
     * Created lazily by getInstance and shared process-wide; it keeps an Activity reference, which
     * detachActivity and reset set back to null.
     */
    @SuppressLint("StaticFieldLeak")
    private static AccelController instance;
    /**
     * Used as the parent for dialogs and for the VPN permission request; if it is null when
     * VpnStep needs permission, the run goes straight to an ErrorStep with code 4.
     */
    @Nullable
    private Activity activity;
    /**
     * Checked by Step.execute and by start; while true, setStep still records the step and
     * notifies listeners, but performStep does not run, so the delayed chain stops at its next
     * hand-over.
     */
    private boolean cancelled;
    /**
     * Compared by reference in setStep to skip re-entering the running step; start assigns it
     * directly without that check.
     */
    private Step currentStep;
    /**
     * accelId and sessionId are stored by start and passed to the GameServiceClient node detection
     * calls in NodeDetectStep.
     */
    private int accelId;
    private String sessionId;
    /**
     * FOREIGN selects the longer polling delay and the message flag in NodeDetectStep; when null,
     * the VPN permission request falls back to INLAND.
     */
    private LocationType region;
    /**
     * Holds the helper from the latest permission request; it is not cleared when a run ends, so a
     * late result still reaches that helper.
     */
    private VpnPermissionHelper vpnController;
    /**
     * Application context used for all strings and stat reports, so these do not depend on the
     * activity field.
     */
    private final Context appContext = AppMain.getContext();

    /**
     * Moves the run to an ErrorStep with the generic accelerate-error text and code 5, whose
     * detail text is the reboost message.
     */
    private class ErrorCallback implements Callback {

        @Override
        public void run3() {
            setStep(new ErrorStep(appContext.getString(R.string.text_accelerate_error), 5));
        }
    }

    /**
     * Used by cancel to end the run through an error step.
     */
    private Callback errorCallback = new ErrorCallback();

    /**
     * Receives every broadcast from the controller; addItem keeps the stored list sorted by
     * getPriority, highest first.
     */
    public interface StateListener {
        void onStepChanged(Step step);

        /**
         * startValue is -1 from DelayStep and CompleteStep; NetConnectStep passes 0 and
         * NodeDetectStep passes a real percentage.
         */
        void onTimedProgress(long timeMillis, int startValue, int endValue);

        void onPercent(int percent);

        void onText(String text);

        void onError(String error);

        void onStepFinished();

        void onComplete();

        void onCancelable(boolean flag);

        /**
         * Receives 4 from showDelayedResult and from CompleteStep after a successful run.
         */
        void onCode(int code);

        /**
         * VpnStep sends its progress percentage here just before requesting permission, when no
         * VPN region is reported.
         */
        void onDetail(int code);

        /**
         * Higher values sort earlier; ProgressPanel's listener returns -1.
         */
        int getPriority();
    }

    /**
     * One stage of the run: subclasses do their work in performStep and move on by calling
     * setStep, while execute is the entry point that skips the work once the run is cancelled.
     */
    public abstract class Step {
        final void execute() {
            if (!cancelled) {
                performStep();
            }
        }

        protected abstract void performStep();

        protected abstract String getTitle();
    }

    /**
     * Private, so getInstance is the only way to obtain the controller.
     */
    private AccelController() {
    }

    private interface Callback {
        void run3();
    }

    /**
     * The unlocked check avoids taking the lock once the instance exists; the second check inside
     * the class lock stops two first callers from each creating one.
     */
    public static AccelController getInstance() {
        if (instance == null) {
            synchronized (AccelController.class) {
                if (instance == null) {
                    instance = new AccelController();
                }
            }
        }
        return instance;
    }

    /**
     * Does nothing when no instance exists yet; listeners and the current step stay as they are.
     */
    public static void detachActivity() {
        if (instance == null) {
            return;
        }
        instance.activity = null;
    }

    /**
     * Unlike detachActivity, it also calls clearItems on the listener set; the cancelled flag and
     * current step are left untouched.
     */
    public static void reset() {
        if (instance == null) {
            return;
        }
        instance.clearItems();
        instance.activity = null;
    }

    /**
     * Ignores null and listeners already present, returning false for both; after an add, the list
     * is re-sorted by compareByPriority under the items lock so notification order follows
     * priority.
     */
    @Override
    public boolean addItem(StateListener listener) {
        if (listener != null) {
            synchronized (items) {
                if (!items.contains(listener)) {
                    boolean result = items.add(listener);
                    Collections.sort(items, AccelController::compareByPriority);
                    return result;
                }
            }
        }
        return false;
    }

    /**
     * Sorts in descending priority: comparing priorities 2 and -1 gives -1 - 2 = -3, so the
     * priority-2 listener sorts first.
     */
    private static int compareByPriority(StateListener o1, StateListener o2) {
        return o2.getPriority() - o1.getPriority();
    }

    /**
     * Every notify method follows this pattern: take snapshot(), do nothing when it returns null,
     * otherwise call one callback on each listener in the returned list.
     */
    private void notifyStep(Step newStep) {
        List<StateListener> its = snapshot();
        if (its != null) {
            for (StateListener it : its) {
                it.onStepChanged(newStep);
            }
        }
    }

    private void notifyTimedProgress(long time, int startProgress, int endProgress) {
        List<StateListener> its = snapshot();
        if (its != null) {
            for (StateListener it : its) {
                it.onTimedProgress(time, startProgress, endProgress);
            }
        }
    }

    private void notifyPercent(int percent) {
        List<StateListener> its = snapshot();
        if (its != null) {
            for (StateListener it : its) {
                it.onPercent(percent);
            }
        }
    }

    private void notifyText(String text) {
        List<StateListener> its = snapshot();
        if (its != null) {
            for (StateListener it : its) {
                it.onText(text);
            }
        }
    }

    private void notifyError(String message) {
        List<StateListener> its = snapshot();
        if (its != null) {
            for (StateListener it : its) {
                it.onError(message);
            }
        }
    }

    void notifyCode(int code) {
        List<StateListener> its = snapshot();
        if (its != null) {
            for (StateListener it : its) {
                it.onCode(code);
            }
        }
    }

    void notifyDetail(int code) {
        List<StateListener> its = snapshot();
        if (its != null) {
            for (StateListener it : its) {
                it.onDetail(code);
            }
        }
    }

    private void notifyStepFinished() {
        List<StateListener> its = snapshot();
        if (its != null) {
            for (StateListener it : its) {
                it.onStepFinished();
            }
        }
    }

    void notifyComplete() {
        List<StateListener> its = snapshot();
        if (its != null) {
            for (StateListener it : its) {
                it.onComplete();
            }
        }
    }

    /**
     * Forwards to onCancelable; showDelayedResult passes its isFinish argument, which ErrorStep
     * sets to false.
     */
    void notifyFlag(boolean flag) {
        List<StateListener> its = snapshot();
        if (its != null) {
            for (StateListener it : its) {
                it.onCancelable(flag);
            }
        }
    }

    /**
     * Silently ignored while cancelled is set or when no activity is given; otherwise it records
     * the run's parameters and begins with NetConnectStep.
     */
    public void start(Activity progressActivity, int accelId, String sessionId, @NonNull LocationType region) {
        Log.d("DalvolinGame", String.format("Controller start isCancel=%b", cancelled));
        if (!cancelled && progressActivity != null) {
            this.activity = progressActivity;
            cancelled = false;
            this.accelId = accelId;
            this.sessionId = sessionId;
            this.region = region;

            // Later steps report their own labels under the same event when they begin.
            StatReporter.reportEventWithLabel(appContext, StatEvent.START_ACC_PROGRESS, "StateStart");
            // Bypasses setStep's repeat check; listeners get percent 8 first, then the step
            // change, and then the step runs and sends its own text and progress.
            currentStep = new NetConnectStep();
            notifyPercent(8);
            notifyStep(currentStep);
            currentStep.execute();
        }
    }

    /**
     * A step that is already current is ignored, so re-running it needs a direct execute call, as
     * NodeDetectStep's retry button makes; listeners hear of the new step even when cancelled,
     * before execute decides whether to run it.
     */
    public void setStep(@NonNull Step step) {
        if (currentStep != step) {
            currentStep = step;
            notifyStep(step);
            currentStep.execute();
        }
    }

    public void setCancelled(boolean isCancel) {
        this.cancelled = isCancel;
    }

    /**
     * Readies the controller for a new run: clears the cancelled flag and drops the step of an
     * earlier run, so the next start() begins afresh.
     */
    public void prepare() {
        setCancelled(false);
        currentStep = null;
    }

    /**
     * Passes the permission dialog's request and result codes to the helper kept by VpnStep; if no
     * helper has been created, the result is dropped.
     */
    public void reportVpnProgress(int requestCode, int resultCode) {
        VpnPermissionHelper helper = this.vpnController;
        if (helper != null) {
            helper.onPermissionResult(requestCode, resultCode);
        }
    }

    /**
     * 用户中途取消加速
     */
    public void cancel() {
        // Ends the run through an ErrorStep with code 5, then sets the cancelled flag.
        errorCallback.run3();
        // Set only after the error step has run; set first, it would make Step.execute skip the
        // ErrorStep, and listeners would get no error.
        cancelled = true;
    }

    /**
     * Shows a dialog on the current activity and ends the run with code 3, whose detail text is
     * the restart message; VpnStep calls it when RegionProvider throws RemoteException.
     */
    private void showServiceLostError() {
        UiUtils.showMessageDialogRes(activity, R.string.error, R.string.dialog_message_service_lost);
        setStep(new ErrorStep(appContext.getString(R.string.dialog_message_service_lost), 3));
    }

    public String getString(@StringRes int id) {
        return appContext.getString(id);
    }

    /**
     * After delayTime, it moves the percent back to 8, sends code 4 and passes isFinish to
     * onCancelable; ErrorStep calls it with 1000 ms and false.
     */
    public void showDelayedResult(long delayTime, final boolean isFinish) {
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyPercent(8);
                notifyCode(4);
                notifyFlag(isFinish);
            }
        }, delayTime);
    }

    /*
    加速步骤执行延时
     */
    public class DelayStep extends Step {
        private final int progress;
        private final long delayMillis;
        private final String title;
        private final Step nextStep;

        public DelayStep(String title, long delayMillis, int progress, Step nextStep) {
            this.title = title;
            this.delayMillis = delayMillis;
            this.progress = progress;
            this.nextStep = nextStep;
        }

        /**
         * Starts an animation with start -1 and end progress lasting delayMillis, and posts the
         * switch to nextStep after that same delay, so the animation and the hand-over finish
         * together; e.g. NodeDetectStep uses 200 ms.
         */
        @Override
        protected void performStep() {
            notifyText(getTitle());
            notifyTimedProgress(delayMillis, -1, progress);
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setStep(nextStep);
                }
            }, delayMillis);
        }

        @Override
        protected String getTitle() {
            return title;
        }
    }

    /**
     * 加速出错的步骤
     */
    public class ErrorStep extends Step {
        /**
         * Shown as the step text and sent as the failure-reason stat label; errorCode only picks
         * the detail text passed to onError.
         */
        private final String message;
        private final int errorCode;

        ErrorStep(String message, int errorCode) {
            this.message = message;
            this.errorCode = errorCode;
        }

        @Override
        protected void performStep() {
            notifyStepFinished();
            notifyPercent(0);
            notifyText(message);
            notifyError(getErrorMessage(errorCode));
            StatReporter.reportEventWithLabel(appContext, StatEvent.ACCELERATE_FAIL_REASON, message);
            // One second after the failure, showDelayedResult sets the percent to 8 again and
            // sends code 4 with onCancelable(false).
            showDelayedResult(1000, false);
        }

        /**
         * Callers use 1 for NetConnectStep network failures, 2 for a rejected VPN, 3 for a VPN
         * start error or lost service, 4 for a missing VPN module or no activity, and 5 for
         * cancel, the generic error and unknown permission errors; any other value also gets the
         * reboost text.
         */
        private String getErrorMessage(int errorCode) {
            switch (errorCode) {
                case 1:
                    return appContext.getString(R.string.fragment_acc_detail_error_net_disconnect);
                case 2:
                    return appContext.getString(R.string.fragment_acc_detail_error_vpn_reject);
                case 3:
                    return appContext.getString(R.string.fragment_acc_detail_error_restart);
                case 4:
                    return appContext.getString(R.string.fragment_acc_detail_error_vpn_exception);
                case 5:
                default:
                    return appContext.getString(R.string.fragment_acc_detail_error_reboost);
            }
        }

        @Override
        protected String getTitle() {
            return message;
        }
    }

    /**
     * Entered from NetConnectStep for network statuses it does not handle otherwise; it shows a
     * warning at 0 percent for 2.5 s, then restores 8 percent and continues to NodeDetectStep with
     * the same start percentage.
     */
    private class WaitStep extends Step {
        private final String title;
        private final int startPercent;

        WaitStep(int networkConnectPercent, String message) {
            this.startPercent = networkConnectPercent;
            this.title = message;
        }

        @Override
        protected void performStep() {
            notifyPercent(0);
            notifyText(title);
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyPercent(8);
                    setStep(new NodeDetectStep(startPercent));
                }
            }, 2500);
        }

        @Override
        public String getTitle() {
            return title;
        }
    }

    /**
     * Starts node detection and polls for a valid node at most twice; if both polls miss, a dialog
     * lets the user go on anyway or detect again.
     */
    private class NodeDetectStep extends Step {
        private final int startPercent;

        private NodeDetectStep(int startPercent) {
            this.startPercent = startPercent;
        }

        @Override
        protected void performStep() {
            StatReporter.reportEventWithLabel(appContext, StatEvent.START_ACC_PROGRESS, "NodeDetectState");
            notifyText(getTitle());
            // Math.random() is in [0, 1), so the end value ranges from 85 to 94; e.g. 0.37 gives
            // 85 + 3.7 = 88.7, truncated to 88.
            final int enPercentage = (int) (85 + Math.random() * 10);
            notifyTimedProgress(8000, startPercent, enPercentage);

            boolean needSendMessage = (region == LocationType.FOREIGN);
            GameServiceClient.startNodeDetect2(accelId, sessionId, true, "DalvolinGame", needSendMessage);
            long minTime, tempt;
            // The delay is a fixed minimum plus the clock modulo a span: FOREIGN gives 2000 to
            // 5999 ms and other regions 1500 to 4499 ms; e.g. a remainder of 1234 mod 4000 gives
            // 3234 ms for FOREIGN, and the same delay is reused for the second poll.
            if (region == LocationType.FOREIGN) {
                minTime = 2000;
                tempt = System.currentTimeMillis() % 4000;
            } else {
                minTime = 1500;
                tempt = System.currentTimeMillis() % 3000;
            }

            final long delayMillis = minTime + tempt;
            // A one-element array, so the anonymous runnable can change the poll count while the
            // local variable stays final.
            final int[] nodeTestedCount = new int[1];
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (GameServiceClient.hasValidNode2(accelId, "DalvolinGame")) {
                        goToDelay(enPercentage);
                    } else if (nodeTestedCount[0] == 0) {
                        // Re-posts this same runnable once; because the counter is now 1, the next
                        // miss goes to the dialog.
                        MainHandler.getInstance().postDelayed(this, delayMillis);
                        nodeTestedCount[0] = 1;
                    } else {
                        notifyStepFinished();
                        StatReporter.reportEvent(appContext, StatEvent.BOOST_TIPS_POPUP_LOL_SHOW);
                        UiUtils.showTwoButtonDialog(activity, R.string.dialog_node_detect_fail_title,
                                R.string.dialog_node_detect_fail_content,
                                R.string.dialog_node_detect_fail_button_start,
                                R.string.dialog_node_detect_fail_button_boost,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        StatReporter.reportEventWithLabel(appContext, StatEvent.BOOST_TIPS_POPUP_LOL, "start_game");
                                        // Continues to the VPN step even though no valid node was
                                        // reported.
                                        goToDelay(enPercentage);
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        StatReporter.reportEventWithLabel(appContext, StatEvent.BOOST_TIPS_POPUP_LOL, "boost_again");
                                        // Runs this step's performStep again through execute,
                                        // because setStep would ignore the current step; the retry
                                        // gets a new end percentage, a new delay and a fresh poll
                                        // counter.
                                        execute();
                                    }
                                });
                    }
                }
            }, delayMillis);
        }

        @Override
        protected String getTitle() {
            return appContext.getString(R.string.start_accelerate_setup);
        }

        private void goToDelay(int enPercentage) {
            // Animates to enPercentage for 200 ms under the same title, then enters VpnStep
            // carrying that percentage.
            setStep(new DelayStep(getTitle(), 200, enPercentage, new VpnStep(enPercentage, getTitle())));
        }
    }
    /*
    连接游戏，加速游戏
     */

    private class VpnStep extends Step {
        private final int progress;
        private final String title;

        private VpnStep(int enPercentage, String title) {
            this.progress = enPercentage;
            this.title = title;
        }

        /**
         * A non-null region from RegionProvider counts as the VPN being up and leads through a 300
         * ms DelayStep to 100 percent and CompleteStep; null means permission must be requested.
         */
        @Override
        protected void performStep() {
            StatReporter.reportEventWithLabel(appContext, StatEvent.START_ACC_PROGRESS, "VPNState");
            boolean success = false;
            try {
                success = (RegionProvider.getRegion() != null);
            } catch (RemoteException e) {
                // Ends the run here; showServiceLostError already moved to its own error step, so
                // this step does nothing more.
                showServiceLostError();
                e.printStackTrace();
                return;
            }
            if (success) {
                StatReporter.reportEventWithLabel(appContext, StatEvent.JUDGE_WHETHER_VPN_IS_ON, "vpn_established");
                setStep(new DelayStep(title, 300, 100, new CompleteStep()));
            } else {
                notifyDetail(progress);
                if (activity == null) {
                    setStep(new ErrorStep(
                            getString(R.string.start_accelerate_error_module)
                            , 4));
                    return;
                }
                // Kept in a field so reportVpnProgress can pass the activity result to this helper.
                vpnController = new VpnPermissionHelper(new VpnCallback());
                // The outcome arrives later in VpnCallback; a null region is requested as INLAND.
                vpnController.requestVpnPermission(activity, region == null ? LocationType.INLAND : region);
            }
        }

        @Override
        protected String getTitle() {
            return title;
        }
    }

    private class CompleteStep extends Step {

        /**
         * Animates to 101 over 300 ms, then after the same 300 ms reports success and notifies
         * completion in showResult.
         */
        @Override
        protected void performStep() {
            StatReporter.reportEventWithLabel(appContext, StatEvent.START_ACC_PROGRESS, "CompleteState");
            notifyTimedProgress(300, -1, 101);
            notifyText(getTitle());
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showResult();
                }
            }, 300);
        }

        @Override
        protected String getTitle() {
            return appContext.getString(R.string.start_accelerate_start);
        }

        private void showResult() {
            if (DailyReportHelper.isReportNotNeeded()) {
                StatReporter.reportEvent(appContext, StatEvent.ACCELERATE_SUCCEED_ACTIVATION);
            } else {
                StatReporter.reportEvent(appContext, StatEvent.ACCELERATE_SUCCEED_NOT_ACTIVATION);
            }
            // WIFI with mobile data off reports "wifi"; with mobile data on, it reports "wifi+5g"
            // when the mobile kind is MOBILE_5G and "wifi+4g" otherwise; DISCONNECT reports "no
            // network connection", and every other kind reports "4g".
            ConnectionType.ConnectionKind kind = NetworkInfoProvider.getInstance().getConnectionKind();
            String netStr;
            if (kind == ConnectionType.ConnectionKind.WIFI) {
                boolean isMobileOn = NetworkState.isMobileDataEnabled(appContext);
                if (!isMobileOn) {
                    netStr = "wifi";
                } else {
                    ConnectionType.ConnectionKind subKind = NetworkInfoProvider.getMobileConnectionKind(appContext);
                    netStr = (subKind == ConnectionType.ConnectionKind.MOBILE_5G ? "wifi+5g" : "wifi+4g");
                }
            } else if (kind == ConnectionType.ConnectionKind.DISCONNECT) {
                netStr = "no network connection";
            } else {
                netStr = "4g";
            }

            Map<String, String> values = new HashMap<String, String>();
            values.put("network_status", netStr);
            // "no" unless isVipOrFree returns true; otherwise the user state number as text.
            values.put("vip",
                    (!UserIdentifier.isVipOrFree()) ? "no"
                            : String.valueOf(AccountManager.getUserState()));
            String giftDisplay = StatReporter.getPlanTag();
            values.put("ab_test", giftDisplay);
            StatReporter.reportEventWithMap(AppMain.getContext(), StatEvent.ACCELERATE_SUCCEED, values);
            // Code 4 and onComplete are sent last, after the success stat has been reported.
            notifyCode(4);
            notifyComplete();
        }
    }

    /**
     * First step of each run, created by start; it checks the network and chooses between node
     * detection, a warning wait and a network error.
     */
    private class NetConnectStep extends Step {
        @Override
        protected void performStep() {
            StatReporter.reportEventWithLabel(appContext, StatEvent.START_ACC_PROGRESS, "NetConnectState");
            notifyText(getTitle());
            //从10%到15%
            final int enPercentage = (int) (10 + Math.random() * 5);
            notifyTimedProgress(1500, 0, enPercentage);
            NetCheckHelper.checkNetwork(appContext, new NetCheckHelper.NetworkCheckCallback() {
                @Override
                public void onResult(NetCheckHelper.NetworkCheckResult.NetworkStatus status) {
                    // OK and AIRPLANE_MODE both move on to node detection; WAP_POINT and
                    // WIFI_MOBILE_CLOSED fail with code 1 and the status name as text; any other
                    // status goes to WaitStep.
                    if (status == NetworkStatus.OK) {
                        setStep(new NodeDetectStep(enPercentage));
                    } else if (status == NetworkStatus.AIRPLANE_MODE) {
                        setStep(new NodeDetectStep(enPercentage));
                    } else if (status == NetworkStatus.WAP_POINT) {
                        setStep(new ErrorStep(status.toString(), 1));
                    } else if (status == NetworkStatus.WIFI_MOBILE_CLOSED) {
                        setStep(new ErrorStep(status.toString(), 1));
                    } else {
                        setStep(new WaitStep(enPercentage, appContext.getString(R.string.start_accelerate_warning)));
                    }
                }
            });
        }

        @Override
        protected String getTitle() {
            return appContext.getString(R.string.start_accelerate_testing);
        }
    }

    /**
     * Passed to VpnPermissionHelper by VpnStep; it continues the run once the permission request
     * has an outcome.
     */
    public class VpnCallback implements VpnPermissionHelper.VpnPermissionCallback {

        @Override
        public void onGranted(@NonNull VpnPermissionHelper vpnObject) {
            StatReporter.reportEventWithLabel(appContext, StatEvent.VPN_OPEN_RESULT, "succeed");
            // Shows the dialing text for 500 to 1999 ms (500 + 1500 times a value in [0, 1),
            // truncated) while animating to 99, then enters CompleteStep.
            setStep(new DelayStep(appContext.getString(R.string.start_accelerate_dialing),
                    (long) (500 + 1500.0 * Math.random()), 99, new CompleteStep()));
        }

        @Override
        public void onFailed(@NonNull VpnPermissionHelper vpnObject,
                             @NonNull VpnPermissionHelper.VpnPermissionError error, int errorCode) {
            StatReporter.reportEventWithLabel(appContext, StatEvent.VPN_OPEN_RESULT, "fail");
            Step step = buildErrorStep(error, errorCode);
            setStep(step);
        }

        /**
         * No module and a failed system dialog both map to code 4, and a rejection maps to 2;
         * START_ERROR formats errorCode into its message with code 3, and any other error shows
         * its enum ordinal with code 5.
         */
        private Step buildErrorStep(@NonNull VpnPermissionHelper.VpnPermissionError error, int errorCode) {
            switch (error) {
                case HAS_NOT_VPN_MODULE:
                case SHOW_SYSTEM_GRANT_DIALOG_FAILED:
                    return new ErrorStep(getString(R.string.start_accelerate_error_module), 4);
                case REJECTED:
                    String msg = getString(R.string.start_accelerate_error_reject);
                    return new ErrorStep(msg, 2);
                case START_ERROR:
                    return new ErrorStep(String.format(getString(R.string.start_accelerate_error_start), errorCode), 3);
                default:
                    return new ErrorStep(String.format("Unknown error (#%d)", error.ordinal()), 5);
            }
        }
    }
}
