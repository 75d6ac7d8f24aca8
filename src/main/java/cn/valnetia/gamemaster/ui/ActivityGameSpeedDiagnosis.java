/*
 * Runs a step-by-step network diagnosis screen that probes the Wi-Fi and/or mobile connection and
 * shows each result as it arrives. onCreate resets the shared DiagnoseManager singleton, records
 * which networks are present, builds the list of steps and starts the StepView. The StepView's
 * start callback launches the probes and a once-per-second poller. The poller copies whatever
 * results the manager has gathered into the matching steps. As each step finishes, its success
 * flag is written back to the manager and its delay is pushed to a diagnosis view; when all steps
 * end, the result screen opens.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.DiagnoseManager;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.detectInternet.DelayResultListener;
import cn.valnetia.gamemaster.ui.view.detectInternet.MobileNetDiagnosisView;
import cn.valnetia.gamemaster.ui.view.detectInternet.StepItem;
import cn.valnetia.gamemaster.ui.view.detectInternet.StepView;
import cn.valnetia.gamemaster.ui.view.detectInternet.WifiDiagnosisView;

import com.dalvolin.common.network2.ConnectionType;
import com.dalvolin.common.network2.NetworkHelper;
import com.dalvolin.common.network2.NetworkInfoProvider;
import com.dalvolin.common.network2.NetworkState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 诊断检测
 */

public class ActivityGameSpeedDiagnosis extends ActivityCenterTitleBase {

    private WifiDiagnosisView wifiDiagnosisView;
    private MobileNetDiagnosisView mobileNetDiagnosisView;
    private StepView stepView;
    /**
     * detectionStopped is set by stopDetection and read by the poller so it stops reposting
     * itself.
     */
    private boolean hasWifi, hasMobile, detectionStopped;
    private DiagnosisPoller pollTask;
    private ArrayList<StepItem> stepItems;
    /**
     * Per-step duration limits passed to every StepItem, derived in initData from the timeout and
     * the step count.
     */
    private int maxOnGoingTime, minOnGoingTime;
    /**
     * Shared budget: it is split across the steps for their durations and also caps how long the
     * poller keeps running.
     */
    private final int detectTimeoutMillis = 30000;

    /**
     * Fills the network-delay step only once the relevant network has a positive delay gap, so the
     * step is never marked done with empty values.
     */
    private void reportNetDelayResult() {
        if (!hasDelayData()) {
            return;
        }
        setItemResult(DiagnoseManager.DiagnoseItem.NETWORK,
                buildSummaryLines(
                        formatDelay(DiagnoseManager.getInstance().getWifiDelayGap()),
                        DiagnoseManager.getInstance().getNetTypeLabel(),
                        formatDelay(DiagnoseManager.getInstance().getMobileDelayGap()), true));
    }

    /**
     * Maps non-positive delays to null so the summary lines show "--" instead of 0 or a negative
     * value.
     */
    private String formatDelay(int delay) {
        return (delay > 0) ? String.valueOf(delay) : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: views must be found before updateViews uses them. initData must set
        // hasWifi, hasMobile and the step times before initStepItems reads them. initStepItems
        // goes last because it starts the StepView, which starts detection.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_speed_diagnosis);
        findViews();
        initData();
        updateViews();
        initStepItems();
    }

    @Override
    protected void initTitleBar() {

    }

    private void findViews() {
        wifiDiagnosisView = (WifiDiagnosisView) findViewById(R.id.wifi_diagnosis_view);
        mobileNetDiagnosisView = (MobileNetDiagnosisView) findViewById(R.id.mobile_net_diagnosis_view);
        stepView = (StepView) findViewById(R.id.step_view);
    }

    private void initData() {
        // Clears results left in the singleton by an earlier run before new probes write into it.
        DiagnoseManager.getInstance().reset();
        hasWifi = NetworkInfoProvider.getInstance().isWifi();
        hasMobile = NetworkState.isMobileDataEnabled(this);

        // Worked example: with both networks, 30000 / 6 = 5000 ms max and 4000 ms min per step;
        // Wi-Fi only gives 6000/5000; otherwise 10000/9000.
        maxOnGoingTime = detectTimeoutMillis / getStepCount(hasWifi, hasMobile);
        minOnGoingTime = maxOnGoingTime - 1 * 1000;
        DiagnoseManager.getInstance().setMobileConnected(hasWifi);
        DiagnoseManager.getInstance().setWifiFrozen(hasMobile);
        DiagnoseManager.getInstance().setMobileNetType(NetworkInfoProvider.getMobileConnectionKind(this));

        reportStartEvent();
    }

    private void reportStartEvent() {
        Map<String, String> extras = new HashMap<>(1);
        String ssid = DiagnoseManager.getInstance().getSsid();
        // An empty SSID is replaced by a single space rather than being left empty.
        extras.put("game", TextUtils.isEmpty(ssid) ? " " : ssid);

        // Stays "No network" only when neither Wi-Fi nor mobile data was detected.
        String netType = "No network";
        if (hasWifi && hasMobile) {
            netType = "WiFi" + "+" + DiagnoseManager.getInstance().getNetTypeLabel();
        } else if (hasWifi) {
            netType = "WiFi";
        } else if (hasMobile) {
            netType = DiagnoseManager.getInstance().getNetTypeLabel();
        }
        extras.put("NetType", netType);

        // 网络诊断测试中
        StatReporter.reportEventWithMap(this, StatReporter.StatEvent.NETWORK_DIAGNOSIS_LAG_TESTING_IN, extras);
    }

    private void updateViews() {
        wifiDiagnosisView.setAvailable(hasWifi);
        mobileNetDiagnosisView.setAvailable(hasMobile);
        wifiDiagnosisView.loadNetworkImage(
                DiagnoseManager.getInstance().getOperator(),
                DiagnoseManager.getInstance().getIcon());
    }

    /**
     * Steps are added in a fixed order: signal, then the three Wi-Fi steps if Wi-Fi is present,
     * then base station if mobile is present, then network delay. Each step is tagged with a
     * DiagnoseItem so results can later be found by tag instead of by position.
     */
    private void initStepItems() {
        stepItems = new ArrayList<>(6);
        StepItem si;

        // 信号强度
        si = new StepItem(this, getString(R.string.game_speed_diagnosis_signal_strength_text));
        si.setMinOnGoingTime(minOnGoingTime);
        si.setMaxOnGoingTime(maxOnGoingTime);
        // Signal values are shown without an "ms" suffix, so reportDelay is false here, unlike the
        // network-delay step.
        si.setContent(buildSummaryLines(null, DiagnoseManager.getInstance().getNetTypeLabel(), null, false));
        si.setActionTag(DiagnoseManager.DiagnoseItem.SIGNAL_STRENGTH);
        stepItems.add(si);

        if (hasWifi) {
            // 分享wifi设备数量
            si = new StepItem(this, getString(R.string.game_speed_diagnosis_share_wifi_text));
            si.setMinOnGoingTime(minOnGoingTime);
            si.setMaxOnGoingTime(maxOnGoingTime);
            // Placeholder until the poller writes a real value through setItemResult.
            si.setContent("--");
            si.setActionTag(DiagnoseManager.DiagnoseItem.SHARE_WIFI);
            stepItems.add(si);

            // 路由器延迟
            si = new StepItem(this, getString(R.string.game_speed_diagnosis_router_delay_text));
            si.setMinOnGoingTime(minOnGoingTime);
            si.setMaxOnGoingTime(maxOnGoingTime);
            si.setContent("--");
            si.setActionTag(DiagnoseManager.DiagnoseItem.ROUTER_DELAY);
            stepItems.add(si);

            // 宽带出口延迟
            si = new StepItem(this, getString(R.string.game_speed_diagnosis_broadband_delay_text));
            si.setMinOnGoingTime(minOnGoingTime);
            si.setMaxOnGoingTime(maxOnGoingTime);
            si.setContent("--");
            si.setActionTag(DiagnoseManager.DiagnoseItem.BROADBAND);
            stepItems.add(si);
        }

        if (hasMobile) {
            // 基站延迟
            si = new StepItem(this, getString(R.string.game_speed_diagnosis_base_station_delay_text));
            si.setMinOnGoingTime(minOnGoingTime);
            si.setMaxOnGoingTime(maxOnGoingTime);
            si.setContent("--");
            si.setActionTag(DiagnoseManager.DiagnoseItem.BASE_STATION);
            stepItems.add(si);
        }

        // 网络延迟
        si = new StepItem(this, getString(R.string.game_speed_diagnosis_net_delay_text));
        si.setMinOnGoingTime(minOnGoingTime);
        si.setMaxOnGoingTime(maxOnGoingTime);
        si.setContent(buildSummaryLines(null, DiagnoseManager.getInstance().getNetTypeLabel(), null, true));
        si.setActionTag(DiagnoseManager.DiagnoseItem.NETWORK);
        stepItems.add(si);

        stepView.setMode(1);
        stepView.setStepViewList(stepItems);
        stepView.setActionMode(1);
        stepView.setAutoScrollToBottom(true);
        stepView.setAnimStatusListener(new StepView.AnimStatusListener() {

            @Override
            public void onStart() {
                Log.d("jdoe", "onStart");
                // Detection starts only once the StepView starts animating, so probes and step
                // timing begin together.
                startDetection();
            }

            @Override
            public void onItemDetectStart(int itemPosition) {
                Log.d("jdoe", "onItemDetectStart position " + itemPosition);
            }

            @Override
            public void onItemDetectBeforeFinish(long onGoingTime, int itemPosition) {
                Log.d("jdoe", "onItemDetectBeforeFinish position " + itemPosition);
                // Only the network-delay step takes a final delay sample just before it finishes.
                // Its summary is written then, so it holds the latest gap values.
                super.onItemDetectBeforeFinish(onGoingTime, itemPosition);
                final StepItem si = getStepItem(itemPosition);
                if (si == null || DiagnoseManager.DiagnoseItem.NETWORK != si.getActionTag()) {
                    return;
                }
                if (hasWifi) {
                    DiagnoseManager.getInstance().sampleWifiDelays();
                }
                if (hasMobile) {
                    DiagnoseManager.getInstance().sampleMobileDelays();
                }
                reportNetDelayResult();
            }

            @Override
            public void onItemDetectFinish(int itemPosition, boolean isSuccess) {
                Log.d("jdoe", "onItemDetectFinish position " + itemPosition + " isSuccess " + isSuccess);

                final StepItem si = getStepItem(itemPosition);
                if (si == null) {
                    return;
                }
                // Records the step's outcome in the manager and updates the diagnosis views;
                // unknown positions are ignored above.
                applyDetectResult(si);
            }

            @Override
            public void onItemDetectEnd(int itemPosition, boolean isSuccess) {
                Log.d("jdoe", "onItemDetectEnd position " + itemPosition + " isSuccess " + isSuccess);
            }

            @Override
            public void onFinish() {
                Log.d("jdoe", "onFinish");
                // Probes and the poller stop first; the result screen then opens after a 2000 ms
                // pause on the main handler.
                stopDetection();
                MainHandler.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openResult();
                    }
                }, 2000);
            }
        });
        stepView.start();
    }

    /**
     * Each tag writes the step's success flag to its own manager setter. Delay steps also push the
     * manager's current delay to the Wi-Fi or mobile diagnosis view. When the broadband step (the
     * last Wi-Fi step) ends and mobile is present, the mobile view's animation starts. This is
     * needed because startDetection animates only the Wi-Fi view when Wi-Fi exists.
     */
    private void applyDetectResult(StepItem si) {
        if (si == null) return;
        final DiagnoseManager.DiagnoseItem actionTag = (DiagnoseManager.DiagnoseItem) si.getActionTag();
        if (actionTag == null) return;
        boolean isSuccess = si.isDetectSuccess();
        switch (actionTag) {
            case SIGNAL_STRENGTH:
                DiagnoseManager.getInstance().setFrozen(isSuccess);
                break;
            case SHARE_WIFI:
                DiagnoseManager.getInstance().setUdpFrozenWifi(isSuccess);
                break;
            case ROUTER_DELAY:
                DiagnoseManager.getInstance().setMobileUdpFrozen(isSuccess);
                setResultToView(wifiDiagnosisView, actionTag, DiagnoseManager.getInstance().getMobileDelay());
                break;
            case BROADBAND:
                DiagnoseManager.getInstance().setRouterFrozen(isSuccess);
                setResultToView(wifiDiagnosisView, actionTag, DiagnoseManager.getInstance().getAverageDelay());
                if (hasMobile && mobileNetDiagnosisView != null) {
                    mobileNetDiagnosisView.startAnimation();
                }
                break;
            case BASE_STATION:
                DiagnoseManager.getInstance().setStationFrozen(isSuccess);
                setResultToView(mobileNetDiagnosisView, actionTag, DiagnoseManager.getInstance().getRouterDelay());
                break;
            case NETWORK:
                DiagnoseManager.getInstance().setDetectFrozen(isSuccess);
                break;
            default:
                break;
        }
    }

    /**
     * Routes a delay to the listener method that matches the tag; tags without a delay display,
     * such as SIGNAL_STRENGTH, fall through to default and do nothing.
     */
    private static void setResultToView(DelayResultListener listener, DiagnoseManager.DiagnoseItem tag, int delay) {
        if (listener == null || tag == null) return;
        switch (tag) {
            case ROUTER_DELAY:
                listener.setRouterDelayResult(delay);
                break;
            case BROADBAND:
                listener.setBroadbandExportResult(delay);
                break;
            case BASE_STATION:
                listener.setBaseStationDelayResult(delay);
                break;
            case NETWORK:
                listener.setNetworkDelayResult(delay);
                break;
            default:
                break;
        }
    }

    /**
     * Always returns two entries, filling the first slot first. For example, with no Wi-Fi and
     * mobile line "4G: 35ms" it returns {"4G: 35ms", ""}; with both it returns {"WiFi: 12ms", "4G:
     * 35ms"}; with neither it returns {"", ""}.
     */
    @NonNull
    public String[] buildSummaryLines(String delayWifi, String netTypeDes, String delayNet, boolean reportDelay) {
        String wifi = buildWifiLine(delayWifi, reportDelay);
        String mobileNet = buildMobileLine(netTypeDes, delayNet, reportDelay);
        String[] summary = {"", ""};
        if (!TextUtils.isEmpty(wifi) && !TextUtils.isEmpty(mobileNet)) {
            summary[0] = wifi;
            summary[1] = mobileNet;
        } else if (!TextUtils.isEmpty(wifi)) {
            summary[0] = wifi;
        } else if (!TextUtils.isEmpty(mobileNet)) {
            summary[0] = mobileNet;
        }
        return summary;
    }

    public String buildWifiLine(String wifiDelay, boolean reportDelay) {
        // Null when Wi-Fi is absent; "--" when the value is empty. Otherwise the value is used,
        // with "ms" appended if reportDelay is set: ("12", true) gives "WiFi: 12ms".
        return hasWifi ? ("WiFi: " + (TextUtils.isEmpty(wifiDelay) ? "--" : (reportDelay ? (wifiDelay + "ms") : wifiDelay))) : null;
    }

    public String buildMobileLine(String netTypeDes, String mobileNetDelay, boolean reportDelay) {
        // Same rules as the Wi-Fi line, but it also needs a non-empty network type label, which
        // becomes the line prefix.
        return (hasMobile && !TextUtils.isEmpty(netTypeDes)) ? (netTypeDes + ": " + (TextUtils.isEmpty(mobileNetDelay) ? "--" : (reportDelay ? (mobileNetDelay + "ms") : mobileNetDelay))) : null;
    }

    /**
     * True once a present network reports a signal level other than UN_KNOW. With both networks
     * present, either one is enough; with neither, it is always false.
     */
    private boolean isSignalReady() {
        DiagnoseManager.SignalLevel levelWifi = DiagnoseManager.SignalLevel.UN_KNOW;
        boolean resultWifi = levelWifi != DiagnoseManager.getInstance().getWifiSignalLevel();
        DiagnoseManager.SignalLevel levelMobile = DiagnoseManager.SignalLevel.UN_KNOW;
        boolean resultMobile = levelMobile != DiagnoseManager.getInstance().getMobileSignalLevel();
        return hasWifi && hasMobile ? (resultWifi || resultMobile)
                : hasWifi ? resultWifi
                : hasMobile ? resultMobile
                : false;
    }

    /**
     * Same selection rules as isSignalReady, but tested on positive delay gaps.
     */
    private boolean hasDelayData() {
        boolean resultWifi = DiagnoseManager.getInstance().getWifiDelayGap() > 0;
        boolean resultMobile = DiagnoseManager.getInstance().getMobileDelayGap() > 0;
        return hasWifi && hasMobile ? (resultWifi || resultMobile)
                : hasWifi ? resultWifi
                : hasMobile ? resultMobile
                : false;
    }

    /**
     * No-op when no step carries the tag, such as the Wi-Fi steps on a mobile-only run, so the
     * poller can call it for every tag. Marks the step successful before setting its content
     * lines.
     */
    private void setItemResult(DiagnoseManager.DiagnoseItem actionTag, String... content) {
        if (actionTag == null || content == null) {
            return;
        }
        StepItem stepItem = findStepItem(actionTag);
        if (stepItem == null) {
            return;
        }
        stepItem.setDetectResult(true);
        stepItem.setContent(content);
    }

    private void startDetection() {
        DiagnoseManager.getInstance().setEnabled(true);
        if (hasWifi) {
            // Only one view animates at first; the mobile view is started later from
            // applyDetectResult when Wi-Fi is also present.
            wifiDiagnosisView.startAnimation();
        } else {
            mobileNetDiagnosisView.startAnimation();
        }
        // The poller is created here, so its start time, and with it the 30 s polling window,
        // counts from the start of detection.
        pollTask = new DiagnosisPoller();
        MainHandler.getInstance().post(pollTask);
        startProbes();
    }

    private void startProbes() {
        final DiagnoseManager manager = DiagnoseManager.getInstance();
        if (hasWifi) {
            manager.setWifiSignalStrength(
                    NetworkHelper.getWifiRssi(this, ConnectionType.ConnectionKind.WIFI));
            manager.startWifiDeviceScan();
            manager.startPing(getApplicationContext(), DiagnoseManager.PingType.ROUTER, 10);
            manager.startPing(getApplicationContext(), DiagnoseManager.PingType.BROADBAND, 10);
            manager.startUdpSpeedDetect(DiagnoseManager.NetType.TYPE_WIFI, 50);
        }
        if (hasMobile) {
            // Mobile signal strength arrives asynchronously through this callback; the poller
            // shows it only once the manager reports a known level.
            NetworkHelper.getMobileSignalStrength(this, new NetworkHelper.MobileSignalCallback() {
                @Override
                public void onGetMobileInfoResult(int rssi) {
                    manager.setMobileSignalStrength(rssi);
                }
            });
            manager.startPing(getApplicationContext(), DiagnoseManager.PingType.STATION, 10);
            manager.startUdpSpeedDetect(DiagnoseManager.NetType.TYPE_MOBILE, 50);
        }
    }

    /**
     * Called from onFinish, from network loss and from onDestroy, so it may run more than once.
     * The view null checks and the pollTask check let it run even if detection never started.
     */
    private void stopDetection() {
        DiagnoseManager.getInstance().setEnabled(false);
        detectionStopped = true;
        if (wifiDiagnosisView != null) {
            wifiDiagnosisView.stopAnimation();
        }
        if (mobileNetDiagnosisView != null) {
            mobileNetDiagnosisView.stopAnimation();
        }
        if (pollTask != null) {
            MainHandler.getInstance().removeCallbacks(pollTask);
        }
    }

    private StepItem getStepItem(int position) {
        // Returns null for any position outside the list instead of throwing.
        return ((stepItems != null) && (position >= 0) && (position < stepItems.size())) ? stepItems.get(position) : null;
    }

    private StepItem findStepItem(DiagnoseManager.DiagnoseItem actionTag) {
        if (actionTag != null && stepItems != null) {
            for (StepItem si : stepItems) {
                // Identity comparison is enough because the tags are enum constants; the first
                // matching step is returned.
                if (actionTag == si.getActionTag()) {
                    return si;
                }
            }
        }
        return null;
    }

    /**
     * Empty override: the back key does nothing while the diagnosis runs.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Halts probes, polling and step animation, then returns the user to the ready screen and
     * closes this one.
     */
    private void onNetworkDisconnected() {
        UiUtils.showToastRes(R.string.game_speed_diagnosis_network_disconnected_toast);
        stopDetection();
        if (stepView != null) {
            stepView.stop();
        }
        openDiagnoseReady(this);
    }

    public static void openDiagnoseReady(Activity call) {
        if (call == null) return;
        UiUtils.startActivityWithFrom(call, ActivityGameSpeedDiagnoseReady.class, "extra_base_network_diagnose");
        call.finish();
    }

    private void openResult() {
        UiUtils.startActivity(this, ActivityGameSpeedDiagnoseResult.class);
        finish();
    }

    @Override
    protected void onDestroy() {
        stopDetection();
        super.onDestroy();
    }

    /**
     * Returns 6 for both networks, 5 for Wi-Fi only, and 3 in every other case; the result divides
     * detectTimeoutMillis.
     */
    private int getStepCount(boolean hasWifi, boolean hasMobile) {
        return (hasWifi && hasMobile) ? 6 : hasWifi ? 5 : 3;
    }

    /**
     * Main-thread loop that moves results from the manager into the steps. It stops when the
     * activity is gone, when the network drops, after stopDetection, or once detectTimeoutMillis
     * has passed since it was created.
     */
    private class DiagnosisPoller implements Runnable {

        private final int intervalMillis = 1000;
        private long startTimeMillis = System.currentTimeMillis();

        private DiagnosisPoller() {
        }

        @Override
        public void run() {
            // Without this check, a run queued after the activity ended would still touch its
            // views.
            if (UiUtils.isActivityGone(ActivityGameSpeedDiagnosis.this)) {
                return;
            }
            if (!NetworkInfoProvider.getInstance().isAvailable()) {
                onNetworkDisconnected();
                return;
            }
            if (isSignalReady()) {
                setItemResult(DiagnoseManager.DiagnoseItem.SIGNAL_STRENGTH,
                        buildSummaryLines(DiagnoseManager.getInstance().getWifiSignalText(ActivityGameSpeedDiagnosis.this),
                                DiagnoseManager.getInstance().getNetTypeLabel(),
                                DiagnoseManager.getInstance().getMobileSignalText(ActivityGameSpeedDiagnosis.this),
                                false));
            }
            int udpFrozenWifi = DiagnoseManager.getInstance().getWifiDelay();
            // Uses >= 0 rather than > 0, so a count of zero is still shown, as "0台".
            boolean resultUdpFrozenWifi = udpFrozenWifi >= 0;
            if (resultUdpFrozenWifi) {
                setItemResult(DiagnoseManager.DiagnoseItem.SHARE_WIFI, udpFrozenWifi + "台");
            }
            int routerDelay = DiagnoseManager.getInstance().getMobileDelay();
            boolean resultRouterDelay = routerDelay > 0;
            if (resultRouterDelay) {
                setItemResult(DiagnoseManager.DiagnoseItem.ROUTER_DELAY, routerDelay + "ms");
            }
            int broadbandDelay = DiagnoseManager.getInstance().getAverageDelay();
            boolean resultBroadbandDelay = broadbandDelay > 0;
            if (resultBroadbandDelay) {
                setItemResult(DiagnoseManager.DiagnoseItem.BROADBAND, broadbandDelay + "ms");
            }
            int baseStationDelay = DiagnoseManager.getInstance().getRouterDelay();
            boolean resultBaseStationDelay = baseStationDelay > 0;
            if (resultBaseStationDelay) {
                setItemResult(DiagnoseManager.DiagnoseItem.BASE_STATION, baseStationDelay + "ms");
            }

            reportNetDelayResult();

            // Each run reposts itself after 1000 ms. With the 30000 ms window, this gives roughly
            // 30 updates unless it is stopped earlier.
            if (!detectionStopped && System.currentTimeMillis() - startTimeMillis < detectTimeoutMillis) {
                MainHandler.getInstance().postDelayed(this, intervalMillis);
            }
        }
    }
}
