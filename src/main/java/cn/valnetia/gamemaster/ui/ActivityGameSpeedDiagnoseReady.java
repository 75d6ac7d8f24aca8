/*
 * Runs a three-step network diagnosis and then offers a game picker or a retry. A background
 * NetworkCheckThread fills step 0 (Wi‑Fi name and data label) through DiagnoseHandler. It then
 * queues EVENT_START_DIAGNOSE, which fills step 1 with signal strength. Step 1 queues
 * EVENT_DETECT_DNS, which starts a DiagnoseManager connectivity check, and that check's listener
 * fills step 2. Each step update goes through the handler's message queue into the shared
 * stepViews list. StepView then reports step outcomes to animStatusListener, which records
 * hasNetwork and diagnoseResult and chooses the final tip, button text and statistics.
 */
package cn.valnetia.gamemaster.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.DiagnoseManager;
import cn.valnetia.gamemaster.data.GameServerItem;
import cn.valnetia.gamemaster.data.LocationType;
import cn.valnetia.gamemaster.data.SupportedGameManager;
import cn.valnetia.gamemaster.dialog.GameSelectDialog;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.LoadingView;
import cn.valnetia.gamemaster.ui.view.detectInternet.StepItem;
import cn.valnetia.gamemaster.ui.view.detectInternet.StepView;

import com.dalvolin.common.WeakHandler;
import com.dalvolin.common.network2.NetworkHelper;
import com.dalvolin.common.network2.NetworkInfoProvider;
import com.dalvolin.common.network2.ConnectionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 网络诊断模块（入口）
 */
public class ActivityGameSpeedDiagnoseReady extends ActivityCenterTitleBase {
    private LoadingView loadingView;
    private TextView tipsView;
    private TextView actionButton;
    private StepView stepView;
    /**
     * Shared by reference with DiagnoseHandler: index 0 is the current-network step, 1 the signal
     * step and 2 the connectivity step, as added in initSteps.
     */
    ArrayList<StepItem> stepViews = new ArrayList<>();
    /**
     * Set from whichever step finishes last in onStepFinished; btClick uses it to choose between
     * the game list and a retry.
     */
    private boolean hasNetwork = false;
    /* 最后一个检测成功的步骤序号，-1 表示没有成功的步骤 */
    private int diagnoseResult = -1;
    private NetworkCheckThread diagnoseThread;
    private DiagnoseHandler messageHandler;

    /**
     * Callbacks from StepView as it animates the steps. They are the only place where hasNetwork
     * and diagnoseResult change, apart from the reset in onStart.
     */
    private StepView.AnimStatusListener animStatusListener = new StepView.AnimStatusListener() {

        @Override
        public void onStart() {
            // Each new run starts with diagnoseResult at -1, so a result left over from an earlier
            // run cannot pick the tip text.
            diagnoseResult = -1;
            actionButton.setVisibility(View.GONE);
            tipsView.setVisibility(View.GONE);
            loadingView.reset();
        }

        @Override
        public void onAnimationEnd() {
            // LoadingView state 1 is used when the last finished step succeeded, and state 2
            // otherwise.
            loadingView.setState(hasNetwork ? 1 : 2);
            tipsView.setText(getTipsStringId());
            tipsView.setVisibility(View.VISIBLE);
            actionButton.setText(hasNetwork ? R.string.activity_detect_internet_bt_msg : R.string.activity_detect_internet_bt_msg_1);
            actionButton.setVisibility(View.VISIBLE);
            stepView.refresh();

            /**
             * 统计项：基础部分诊断完成
             */
            HashMap<String, String> hashMap = new HashMap<>();
            // The reported result and network type come from getResultText and getNetTypeName, so
            // they match the tip that was just shown.
            hashMap.put("result", ActivityGameSpeedDiagnoseReady.this.getResultText());
            hashMap.put("NetType", ActivityGameSpeedDiagnoseReady.this.getNetTypeName());
            StatReporter.reportEventWithMap(ActivityBase.getCurrentContext(), StatReporter.StatEvent.NETWORK_DIAGNOSIS_BASIC_TESTING_COMPLETED, hashMap);
        }

        @Override public void onStepStart(int stepIndex) { }

        @Override
        public void onStepUpdate(int stepIndex, boolean stepResult) {
        }

        @Override
        public void onStepFinished(int stepIndex, boolean stepResult) {
            hasNetwork = stepResult;
            // A failed step leaves the index unchanged. For example, if steps 0 and 1 succeed and
            // step 2 fails, diagnoseResult stays at 1 and hasNetwork becomes false.
            diagnoseResult = stepResult ? stepIndex : diagnoseResult;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detect_internet);
        loadingView = (LoadingView) findViewById(R.id.lv_activity_detect_internet);
        tipsView = (TextView) findViewById(R.id.tips_activity_detect_internet);
        actionButton = (TextView) findViewById(R.id.chose_game_activity_detect_internet);
        stepView = (StepView) findViewById(R.id.sv_activity_detect_internet);
        /* 初始化检测进度条 */
        initSteps();

        // The handler must exist before the thread starts, because NetworkCheckThread.run posts
        // through messageHandler at once.
        messageHandler = new DiagnoseHandler(this, stepViews);
        /* 检测网络状态 */
        diagnoseThread = new NetworkCheckThread(this);
        diagnoseThread.start();

        /**
         * 统计项：进入网络诊断界面
         */
        StatReporter.reportEvent(this, StatReporter.StatEvent.NETWORK_DIAGNOSIS_BASIC_TESTING_IN);

        // onResult ignores the result value and always marks step 2 as a success, with the tip
        // text built with the flag true.
        statusListener = new DiagnoseManager.ResultListener() {
            @Override
            public void onResult(int result) {
                String tipText = DiagnoseManager.getInternetTipText(getBaseContext(), true);
                messageHandler.dispatchMessage(DiagnoseHandler.EVENT_UPDATE_STEP, new String[]{tipText}, 2, DiagnoseHandler.DATA_ON_SUCCESS);
            }
        };
        // The handler registers this listener with DiagnoseManager only when EVENT_DETECT_DNS runs
        // startMeasure.
        messageHandler.setListener(statusListener);
    }

    private DiagnoseManager.ResultListener statusListener;

    /**
     * Maps the last successful step to a tip. For -1 or 0, no step beyond the first succeeded; for
     * 1, the signal step succeeded but connectivity did not. Any higher index, which is 2 with the
     * three steps here, gets the normal tip.
     */
    private int getTipsStringId() {
        switch (diagnoseResult) {
            case -1:
            case 0:
                // 设备未联网
                return R.string.activity_detect_internet_tips_2;
            case 1:
                // 已联网，但W.N不通
                return R.string.activity_detect_internet_tips_3;
            default:
                return R.string.activity_detect_internet_tips_1;
        }
    }

    /**
     * Uses the same cases as getTipsStringId, but as fixed English strings for statistics.
     */
    private String getResultText() {
        switch (diagnoseResult) {
            case -1:
            case 0:
                // 设备未联网
                return "No network";
            case 1:
                // 已联网，但W.N不通
                return "Not connected";
            default:
                return "normal";
        }
    }

    /**
     * If the Wi‑Fi-plus-mobile label is empty, this yields "WiFi+4G", and if the label is nonempty
     * it yields "WiFi+" plus the label. Mobile alone gives the label, or "4G" when it is empty.
     * Any type not listed falls through to "No network".
     */
    private String getNetTypeName() {

        String netText = "No network";
        NetworkHelper.ConnectionType netType = NetworkHelper.getConnectionType(this);
        switch (netType) {

            case WIFI_AND_MOBILE:
            case DUAL_WIFI_AND_MOBILE:
                String label = DiagnoseManager.getCurrentNetLabel(this);
                return label.equals("") ? "WiFi+4G" : "WiFi+" + label;
            case MOBILE:
                label = DiagnoseManager.getCurrentNetLabel(this);
                return label.equals("") ? "4G" : label;
            case WIFI:
            case DUAL_WIFI:
                return "WiFi";
        }
        return netText;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (diagnoseThread != null) {
            // Only a thread that is still running is interrupted; one that has already finished is
            // left alone.
            if (diagnoseThread.isAlive()) {
                diagnoseThread.interrupt();
            }
        }

        if (statusListener != null) {
            // Unregisters the listener that startMeasure added to the DiagnoseManager singleton,
            // then clears the field so it is removed only once.
            DiagnoseManager.getInstance().removeItem(statusListener);
            statusListener = null;
        }
    }

    /**
     * The order of the add calls fixes the indexes that the handler's arg1 values refer to. The
     * connectivity step has a longer maximum time (10000 ms) than the other two (5000 ms).
     */
    private void initSteps() {
        StepItem wifiStep = new StepItem(this);
        wifiStep.setTitle(R.string.activity_detect_internet_current_internet);
        wifiStep.setMinOnGoingTime(1000L);
        wifiStep.setShowMsgWhenError(true);
        wifiStep.setMaxOnGoingTime(5000L);

        StepItem stepSignal = new StepItem(this);
        stepSignal.setTitle(R.string.activity_detect_internet_signal);
        stepSignal.setMinOnGoingTime(1000L);
        stepSignal.setShowMsgWhenError(false);
        stepSignal.setMaxOnGoingTime(5000L);

        StepItem dnsItem = new StepItem(this);
        dnsItem.setTitle(R.string.activity_detect_internet_connect);
        dnsItem.setMinOnGoingTime(1000L);
        dnsItem.setShowMsgWhenError(true);
        // The error text is built with the flag false, while the success path in statusListener
        // passes true.
        dnsItem.setErrorMsg(DiagnoseManager.getInternetTipText(this, false));
        dnsItem.setMaxOnGoingTime(10000L);
        stepViews.add(wifiStep);
        stepViews.add(stepSignal);
        stepViews.add(dnsItem);
        stepView.setActionMode(0);
        stepView.setMode(0);
        stepView.setStepViewList(stepViews);
        stepView.setAnimStatusListener(animStatusListener);
        stepView.setAutoScrollToBottom(true);
        stepView.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The launching screen is identified by a string extra; only the two tags listed below
        // restart the diagnosis, and a missing or empty tag is ignored.
        String ActivityTag = intent.getStringExtra("cn.valnetia.gamemaster.intent.from.which");
        if (TextUtils.isEmpty(ActivityTag)) {
            return;
        }
        switch (ActivityTag) {
            // 从网络状态提示弹出的对话框进来的
            case "extra_base_network_dialog":
            case "extra_base_network_diagnose":
                restartDiagnose();
                break;
        }
    }

    /* 有网络时选择游戏，否则重新检测 */
    public void btClick(View v) {
        // Repeated taps on the action button are dropped, so a retry cannot start several threads
        // at once.
        if (UiUtils.isRepeatClick(actionButton)) {
            return;
        }
        if (hasNetwork) {
            showGameList();
        } else {
            restartDiagnose();
        }
    }

    /* 跳转选择游戏对话框 */
    public void showGameList() {
        List<GameServerItem> gameServerItems = new ArrayList<>();

        HashMap<String, String> valueMap = new HashMap<>();
        // With no supported games, the dialog still gets one built-in entry, and the statistics
        // record "Numbers" as 0 rather than 1.
        if (SupportedGameManager.getInstance().getCount() == 0) {
            GameServerItem game = new GameServerItem("com.tencent.tmgp.sgame", getString(R.string.dialog_default_activity_detect_internet_wzry), LocationType.INLAND);
            game.setIcon(getDrawable(R.drawable.wzry));
            gameServerItems.add(game);
            valueMap.put("Numbers", "0");
        } else {
            // Otherwise the manager's list is used as returned, and its size is reported.
            gameServerItems = SupportedGameManager.getInstance().getGames();
            valueMap.put("Numbers", gameServerItems.size() + "");
        }

        StatReporter.reportEventWithMap(this,StatReporter.StatEvent.NETWORK_DIAGNOSIS_SELECT_GAME_POPUP, valueMap);
        // nameList is built in the same order as gameServerItems, so position i in the dialog
        // matches item i.
        ArrayList<String> nameList = new ArrayList<>();
        for (GameServerItem gameServerItem : gameServerItems) {
            nameList.add(gameServerItem.getResolvedName());
        }
        GameSelectDialog.show(this, nameList, gameServerItems);
    }

    public void restartDiagnose() {
        // 如果线程在运行的话需要先停止线程，再开始
        if (diagnoseThread.isAlive()) {
            diagnoseThread.interrupt();
        }
        //**重新实例化线程，开始网络检测**//
        diagnoseThread = new NetworkCheckThread(this);
        diagnoseThread.start();
        stepView.reset();
    }


    /**
     * This is a static nested class, so it holds no implicit reference to the activity. The
     * activity reaches it only as owner in onMessage.
     */
    private static class DiagnoseHandler extends WeakHandler<ActivityGameSpeedDiagnoseReady> {

        /**
         * Message codes. EVENT_UPDATE_STEP carries the step index in arg1, a success or failure
         * flag in arg2, and a String[] of content lines in obj.
         */
        public final static int EVENT_START_DIAGNOSE = 2;
        public final static int EVENT_UPDATE_STEP = 1;
        public final static int EVENT_DETECT_DNS = 3;

        private ArrayList<StepItem> stepViews;
        private DiagnoseManager.ResultListener resultListener;
        private final static int DATA_ON_FAILED = 0;
        private final static int DATA_ON_SUCCESS = 1;
        /**
         * Written by runDiagnosis and read later by startMeasure to choose the argument for
         * checkNetConnect.
         */
        private NetworkHelper.ConnectionType netType;

        DiagnoseHandler(ActivityGameSpeedDiagnoseReady target, ArrayList<StepItem> stepViews) {
            super(target);
            this.stepViews = stepViews;
        }

        public void setListener(DiagnoseManager.ResultListener listener) {
            resultListener = listener;
        }

        @Override
        protected void onMessage(ActivityGameSpeedDiagnoseReady owner, Message msg) {
            switch (msg.what) {
                case EVENT_UPDATE_STEP:
                    int index = msg.arg1;
                    // An arg1 outside 0 to 2 would throw from ArrayList.get.
                    StepItem item = stepViews.get(index);
                    String[] contentLines = (String[]) msg.obj;
                    // Any arg2 other than DATA_ON_SUCCESS (1) is treated as a failure.
                    item.setDetectResult(msg.arg2 == DATA_ON_SUCCESS);
                    item.setContent(contentLines);
                    break;
                case EVENT_START_DIAGNOSE:
                    runDiagnosis(owner);
                    break;
                case EVENT_DETECT_DNS:
                    startMeasure(owner);
                    break;
            }
        }

        /**
         * For EVENT_START_DIAGNOSE and EVENT_DETECT_DNS, onMessage ignores arg1, arg2 and
         * obj, so the 1, 1 here carries no meaning.
         */
        void sendWhat(int what) {
            dispatchMessage(what, null, 1, 1);
        }

        /**
         * Despite the name, this queues a new Message through sendMessage; it does not handle the
         * message at once.
         */
        void dispatchMessage(int what, Object obj, int arg1, int arg2) {
            Message msg = new Message();
            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = obj;
            sendMessage(msg);
        }

        private void startMeasure(ActivityGameSpeedDiagnoseReady owner) {
            // With no network, step 2 is marked failed at once and no connectivity check is
            // started.
            if (!NetworkInfoProvider.getInstance().isAvailable()) {
                dispatchMessage(DiagnoseHandler.EVENT_UPDATE_STEP,
                        new String[]{DiagnoseManager.getInternetTipText(owner, false), ""},
                        2, DATA_ON_FAILED);
                return;
            }
            DiagnoseManager manager = DiagnoseManager.getInstance();
            // The listener must be added before the check starts, so that its onResult can mark
            // step 2.
            manager.addItem(resultListener);
            // A mobile-only connection passes 1 as the first argument, and every other connection
            // type passes 0.
            if (netType == NetworkHelper.ConnectionType.MOBILE) {
                manager.checkNetConnect(1, 5);
            } else {
                manager.checkNetConnect(0, 5);
            }
        }

        private void runDiagnosis(ActivityGameSpeedDiagnoseReady owner) {
            // The connection type is read again here rather than taken from the thread, because
            // the network may have changed since then.
            netType = NetworkHelper.getConnectionType(owner);
            //网络检测的主逻辑
            switch (netType) {
                case WIFI:
                case DUAL_WIFI: {
                    int rssi = NetworkHelper.getWifiRssi(owner, ConnectionType.ConnectionKind.WIFI);
                    String wifiLabel = buildWifiLabel(owner, rssi);
                    dispatchMessage(DiagnoseHandler.EVENT_UPDATE_STEP,
                            new String[]{wifiLabel, ""},
                            1, DiagnoseHandler.DATA_ON_SUCCESS);
                    // On Wi‑Fi alone, step 1 is complete right away, so the connectivity step is
                    // queued straight after it.
                    sendWhat(DiagnoseHandler.EVENT_DETECT_DNS);
                    break;
                }
                case WIFI_AND_MOBILE:
                case DUAL_WIFI_AND_MOBILE: {
                    int level = NetworkHelper.getWifiRssi(owner, ConnectionType.ConnectionKind.WIFI);
                    String name = buildWifiLabel(owner, level);
                    String opName = DiagnoseManager.getCurrentNetLabel(owner);
                    DiagnoseHandler handler = this;
                    // The mobile signal arrives in a callback, so step 1 and the request for
                    // EVENT_DETECT_DNS wait until sendDualResult runs. Posting through the queue
                    // keeps the step update on the handler's thread, whatever thread calls back.
                    NetworkHelper.getMobileSignalStrength(owner, rssi -> handler.sendDualResult(owner, opName, name, rssi));
                    break;
                }
                case MOBILE: {
                    String opName = DiagnoseManager.getCurrentNetLabel(owner);
                    DiagnoseHandler handler = this;
                    NetworkHelper.getMobileSignalStrength(owner, rssi -> handler.sendMobileResult(owner, opName, rssi));
                    break;
                }
            }
        }

        /**
         * Step 1 shows two lines, the Wi‑Fi label and the operator label, so both links are
         * reported together.
         */
        private void sendDualResult(ActivityGameSpeedDiagnoseReady owner, String opName, String name, int level) {
            String opInfo = buildOperatorLabel(owner, opName, level);
            dispatchMessage(DiagnoseHandler.EVENT_UPDATE_STEP, new String[]{name, opInfo},
                    1, DiagnoseHandler.DATA_ON_SUCCESS);
            sendWhat(DiagnoseHandler.EVENT_DETECT_DNS);
        }

        /**
         * Like sendDualResult, but with the operator line only and an empty second line.
         */
        private void sendMobileResult(ActivityGameSpeedDiagnoseReady owner, String opName, int level) {
            String info = buildOperatorLabel(owner, opName, level);
            dispatchMessage(DiagnoseHandler.EVENT_UPDATE_STEP, new String[]{info, ""},
                    1, DATA_ON_SUCCESS);
            sendWhat(EVENT_DETECT_DNS);
        }
    }

    /**
     * Produces "WiFi：" followed by DiagnoseManager's signal text for the RSSI, built with the flag
     * true.
     */
    public static String buildWifiLabel(Context context, int rssi) {
        return "WiFi：" + DiagnoseManager.getSignalText(context, rssi, true);
    }

    /**
     * Same layout as buildWifiLabel, but with the operator name in front and the flag false.
     */
    public static String buildOperatorLabel(Context context, String opName, int rssi) {
        return opName + "：" + DiagnoseManager.getSignalText(context, rssi, false);
    }

    /**
     * As an inner class, this thread holds a reference to the activity and posts through the
     * activity's messageHandler; owner is that same activity.
     */
    class NetworkCheckThread extends Thread {
        private ActivityGameSpeedDiagnoseReady owner;

        public NetworkCheckThread(ActivityGameSpeedDiagnoseReady owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            NetworkHelper.ConnectionType netType = NetworkHelper.getConnectionType(this.owner);
            String ssidText, opName;
            // When the network is unavailable, step 0 fails with empty formatted values and the
            // chain ends here, so steps 1 and 2 receive no update from this run.
            if (!NetworkInfoProvider.getInstance().isAvailable()) {
                messageHandler.dispatchMessage(DiagnoseHandler.EVENT_UPDATE_STEP,
                        new String[]{DiagnoseManager.formatWifiName(""),
                                DiagnoseManager.formatDataUsage("")},
                        0,
                        DiagnoseHandler.DATA_ON_FAILED);
                return;
            }

            // Both values start empty, so a connection type not listed below still formats two
            // empty fields.
            ssidText = opName = "";
            switch (netType) {
                case WIFI:
                case DUAL_WIFI:
                    ssidText = DiagnoseManager.getWifiSsidText(this.owner);
                    break;
                case WIFI_AND_MOBILE:
                case DUAL_WIFI_AND_MOBILE:
                    ssidText = DiagnoseManager.getWifiSsidText(this.owner);
                    opName = DiagnoseManager.getCurrentNetLabel(this.owner);
                    break;
                case MOBILE:
                    opName = DiagnoseManager.getCurrentNetLabel(this.owner);
                    break;
            }
            // Step 0 is always marked a success at this point, because the earlier availability
            // check already passed.
            messageHandler.dispatchMessage(DiagnoseHandler.EVENT_UPDATE_STEP,
                    new String[] { DiagnoseManager.formatWifiName(ssidText),
                            DiagnoseManager.formatDataUsage(opName) },
                    0,
                    DiagnoseHandler.DATA_ON_SUCCESS);
            // Queued after the step 0 update on the same handler, so that update is handled before
            // runDiagnosis starts.
            messageHandler.sendWhat(DiagnoseHandler.EVENT_START_DIAGNOSE);
        }
    }
}
