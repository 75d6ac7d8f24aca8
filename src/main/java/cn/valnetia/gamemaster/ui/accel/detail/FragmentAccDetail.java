/*
 * Drives the acceleration detail screen for one game package. When opened in the accelerating
 * state, it starts acceleration through the shared AccelController after 500 ms and plays loading
 * frame animations with a spinning ring until the ProgressPanel reports success or closure. It
 * then switches to the accelerated view with the game icon, a timer and a live delay chart. Delay
 * records arrive through a NoticeDispatcher listener, are queued in delayHistory and drained every
 * 2 seconds by ChartRefresher, which appends one point per series. Stop, restart, launch, mode and
 * help buttons lead to dialogs, host-activity callbacks or app launches. onDestroy unregisters
 * both listeners and releases the animations, the panel and the chart.
 */
package cn.valnetia.gamemaster.ui.accel.detail;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valnetia.gamemaster.AccelSettings;
import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.app.ApkUtil;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccelEffectManager;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.data.GameServerItem;
import cn.valnetia.gamemaster.data.RankedItem;
import cn.valnetia.gamemaster.data.SupportedGameManager;
import cn.valnetia.gamemaster.dialog.AccelModeDialog;
import cn.valnetia.gamemaster.dialog.AccelStopDialog;
import cn.valnetia.gamemaster.dialog.BaseDialog;
import cn.valnetia.gamemaster.event.NoticeDispatcher;
import cn.valnetia.gamemaster.network2.PeriodicAccelChecker;
import cn.valnetia.gamemaster.popup.AccelModeManager;
import cn.valnetia.gamemaster.security.AccountGate;
import cn.valnetia.gamemaster.security.GameServiceClient;
import cn.valnetia.gamemaster.switchaccel.SwitchDialogManager;
import cn.valnetia.gamemaster.ui.AccelPromptHelper;
import cn.valnetia.gamemaster.ui.ActivityAccelMode;
import cn.valnetia.gamemaster.ui.ActivityTutorial;
import cn.valnetia.gamemaster.ui.ActivityWeb;
import cn.valnetia.gamemaster.ui.FragmentMain;
import cn.valnetia.gamemaster.ui.accel.progress.AccelController;
import cn.valnetia.gamemaster.ui.accel.progress.AccelView;
import cn.valnetia.gamemaster.ui.accel.progress.ProgressPanel;
import cn.valnetia.gamemaster.ui.image.FrameAnimator;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;
import cn.valnetia.gamemaster.ui.view.GameAccDetailGameIconFrame;
import cn.valnetia.gamemaster.ui.view.Web;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.dalvolin.common.data.GameServerLocation;
import com.dalvolin.common.network2.NetworkInfoProvider;
import com.dalvolin.common.task.TaskExecutors;
import com.dalvolin.common.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 加速详情页
 */
public class FragmentAccDetail extends Fragment
        implements FrameAnimator.FrameListener {

    /**
     * Width of the visible x window in chart points. Once lineData holds more entries than this in
     * total, counting both series, appendChartPoint switches from refreshChart to
     * notifyDataSetChanged and keeps scrolling to the newest points.
     */
    private static final int MAX_CHART_X_VALUE = 30;

    /**
     * Data currently bound to the chart. initChart installs an empty instance and updateChartData
     * replaces it. ChartRefresher stops rescheduling while it has zero entries.
     */
    private LineData lineData;
    /**
     * Latest repeating refresher posted on MainHandler; stopAccel and onDestroy remove it through
     * this reference.
     */
    private ChartRefresher refreshTask;

    private View stopLayout;
    private View chartLayout;
    private View serverAndTimeLayout;
    private View mainModelLayout;
    private ImageView animationBg;
    private ImageView animationInside;
    private ImageView insideImage;
    private ImageView bgImage;
    private GameAccDetailGameIconFrame gameIconFrame;
    private TextView startAccelText;
    private TextView loadingText;
    private View errorLayout;
    private MyLineChart chart;
    /**
     * Series shown in the chart. updateChartData rebuilds it with the primary series first and the
     * secondary one second, and appendChartPoint writes yVals[i] into the set at index i.
     */
    private List<ILineDataSet> dataSets = new ArrayList<>();
    private View accelProgressLayout;
    private ProgressPanel accelPanel;
    private View separator;

    // 停止加速/启动游戏按钮
    private Button stopButton;
    private Button launchButton;
    private Button restartButton;

    // 外动画
    private ObjectAnimator rotationAnimator;
    private ImageView outsideImage;
    private TextView serverLocationText;
    private Chronometer timerView;

    /**
     * Package key from the arguments; every SupportedGameManager.findGame lookup in this page uses
     * it.
     */
    private String packageName;
    /**
     * Game entry found for packageName when the view is created. It stays null when there are no
     * arguments or no match, and most actions then return early.
     */
    @Nullable
    private GameServerItem accelInfo;

    /**
     * Frame animators for the loading state. Each startLoadingAnimation call creates new ones, and
     * they are stopped when the accelerated state is shown.
     */
    @Nullable
    private FrameAnimator insideAnimation;
    @Nullable
    private FrameAnimator bgAnimation;

    private View rootView;
    /**
     * True from startLoadingAnimation until a frame animator is stopped. onResume passes it to
     * setAnimationsActive to decide whether the frame animations restart.
     */
    private boolean animating;

    /**
     * Registered with SupportedGameManager in initViews and removed in onDestroy.
     */
    private AccelListener accelListener = new AccelListener();

    /**
     * Pending delay records as "first,second" strings. addDelayRecord keeps at most three and
     * pollDelay drains them from the front, always under a lock on the deque itself.
     */
    private final ArrayDeque<String> delayHistory = new ArrayDeque<>();

    /**
     * Receives raw delay records and turns a "no_network" record into zeros. It queues the pair at
     * once and schedules a slightly rescaled copy two seconds later, which gives the 2-second
     * refresher another value to draw.
     */
    private NoticeDispatcher.Listener delayListener = new NoticeDispatcher.Listener() {

        @Override
        public void onNotice(String record) {
            // A null parse result or anything other than exactly two fields is dropped without
            // touching the queue.
            String[] items = AccelEffectManager.parseRecord(record);
            if (items == null || items.length != 2) {
                return;
            }
            // Example: a record parsed as ["no_network", x] becomes "0,0", and its rescaled copy
            // is also 0,0 because 0 times any factor stays 0.
            if ("no_network".equals(items[0])) {
                items[0] = "0";
                items[1] = "0";
            }
            addDelayRecord(String.format("%s,%s", items[0], items[1]));
            addScaledDelay(items[0], items[1]);
        }
    };

    /**
     * Updates the mode label as soon as a mode is picked in the dialog opened by onModeClick.
     */
    private AccelModeDialog.OnModeSelectedListener modeListener = new AccelModeDialog.OnModeSelectedListener() {
        @Override
        public void onModeSelected(AccelSettings.AccelMode accelMode) {
            updateModeText(accelMode);
        }
    };

    /**
     * Stores the package name and the accelerating flag under the keys onCreateView reads back. A
     * true flag makes the page start acceleration and open in the loading state.
     */
    public static FragmentAccDetail newInstance(String packageName, boolean isAccelerating) {
        FragmentAccDetail acc = new FragmentAccDetail();
        Bundle bundle = new Bundle();
        bundle.putString("packageName", packageName);
        bundle.putBoolean("isAccel", isAccelerating);    // 判断是否为加速中
        acc.setArguments(bundle);
        return acc;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without arguments, packageName and accelInfo stay null and the page is built in the
        // not-accelerating state.
        Bundle bundle = getArguments();
        boolean isAccelerating = false;
        if (bundle != null) {
            this.packageName = bundle.getString("packageName");
            isAccelerating = bundle.getBoolean("isAccel");
            accelInfo = SupportedGameManager.getInstance().findGame(this.packageName);
        }

        // The layout is inflated first because every view lookup and scheduled action below works
        // on rootView.
        rootView = inflater.inflate(R.layout.fragment_acc_detail, container, false);
        Activity act = getActivity();

        // 初始化组件
        this.initViews(act, rootView, isAccelerating);

        // 点击加速后，延时 500ms 加速游戏
        this.scheduleAccelStart(act, isAccelerating);

        // 注册监听延时结果
        NoticeDispatcher.getInstance().addItem(delayListener);

        // Stats are sent on a background executor, so this returns without waiting for them.
        reportPageDisplay(act);
        return rootView;
    }

    /**
     * Starts nothing unless the page was opened accelerating, the activity is alive and the game
     * is known. The id handed to the controller depends on the item. An inactive item uses the
     * installed app's uid from PackageManager, and an active item uses the id SwitchDialogManager
     * maps for its server id. Values are copied into finals so the delayed lambda captures fixed
     * values.
     */
    private void scheduleAccelStart(Activity act, boolean isAccelerating) {
        if (isAccelerating && !UiUtils.isActivityGone(act) && accelInfo != null) {
            String locationString = null;
            if (accelInfo.getLocation() != null) {
                locationString = accelInfo.getLocation().getCode();
            }
            int currentId;
            // For an inactive item the server id is looked up as an installed package name. If
            // that lookup fails, nothing is scheduled and the loading animations started in
            // initViews keep running.
            if (!accelInfo.isActive()) {
                ApplicationInfo appInfo = findAppInfo(act, accelInfo.getServerId());
                if (appInfo == null) {
                    // app not installed
                    return;
                }
                currentId = appInfo.uid;
            } else {
                currentId = SwitchDialogManager.getInstance(act).getIdOf(accelInfo.getServerId());
                // This one server id also turns on the extra address option in GameServiceClient
                // before the start.
                if (TextUtils.equals("net.nintendo.online", accelInfo.getServerId())) {
                    GameServiceClient.setAddSwitchAddress2(true);
                }
            }
            final Activity activity = act;
            final int id = currentId;
            final String location = locationString;
            MainHandler.getInstance().postDelayed(() -> startAccel(activity, id, location), 500L);
        }
    }

    /**
     * Requires accelInfo to be non-null, which scheduleAccelStart checked before posting. The
     * item's own settings are passed together with the uid and the location code.
     */
    private void startAccel(Activity activity, int uid, String location) {
        // A shortcut screen leaves the shared controller cancelled when it is destroyed.
        AccelController.getInstance().prepare();
        AccelController.getInstance().start(activity, uid, location, accelInfo.getSettings());
    }

    /**
     * Returns the installed ApplicationInfo for a package name, or null when PackageManager throws
     * NameNotFoundException. Callers treat null as not installed.
     */
    @Nullable
    private ApplicationInfo findAppInfo(Activity activity, String packageName) {
        try {
            return activity.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Looks up the views, wires the click handlers and the game listener, and prepares the chart
     * and the progress panel. It then picks the starting visual state: loading animations when
     * accelerating, otherwise the finished accelerated view. initChart must run before
     * showAccelerated, because that path calls updateChartData on the chart.
     */
    private void initViews(Activity activity, View rootView, boolean isAccelerating) {

        // 初始化图片资源
        animationInside = rootView.findViewById(R.id.iv_acc_detail_animation_inside);
        animationBg = rootView.findViewById(R.id.iv_acc_detail_animation_bg);
        bgImage = rootView.findViewById(R.id.iv_acc_detail_bg);
        insideImage = rootView.findViewById(R.id.iv_acc_detail_inside);
        gameIconFrame = rootView.findViewById(R.id.iv_acc_detail_game_icon);
        outsideImage = rootView.findViewById(R.id.acc_detail_outside_animation);

        // 初始化部分组件
        loadingText = rootView.findViewById(R.id.text_loading);
        accelProgressLayout = rootView.findViewById(R.id.layout_accel_progress);
        startAccelText = rootView.findViewById(R.id.text_start_accel);
        startAccelText.setVisibility(isAccelerating ? View.VISIBLE : View.GONE);
        serverAndTimeLayout = rootView.findViewById(R.id.layout_server_and_time);
        mainModelLayout = rootView.findViewById(R.id.layout_main_model);
        chartLayout = rootView.findViewById(R.id.layout_accelerate_chart);
        stopLayout = rootView.findViewById(R.id.layout_stop_acc);
        serverLocationText = rootView.findViewById(R.id.text_view_server_location);
        separator = rootView.findViewById(R.id.view_separate);
        timerView = rootView.findViewById(R.id.text_acc_time);
        chart = rootView.findViewById(R.id.acc_detail_acc_chart);

        // 停止后重新加速
        restartButton = rootView.findViewById(R.id.button_restart_acc);
        restartButton.setOnClickListener(this::onRestartClick);
        stopLayout = rootView.findViewById(R.id.layout_stop_acc);
        errorLayout = rootView.findViewById(R.id.layout_error_message);
        stopButton = rootView.findViewById(R.id.button_stop_acc);
        launchButton = rootView.findViewById(R.id.button_launch_game);

        // 设置监听事件
        stopButton.setOnClickListener(this::onStopButtonClick);
        launchButton.setOnClickListener(this::onLaunchButtonClick);
        rootView.findViewById(R.id.layout_main_model).setOnClickListener(this::onMainModelClick);
        rootView.findViewById(R.id.iv_help_center_entry_button)
                .setOnClickListener(this::onHelpButtonClick);


        SupportedGameManager.getInstance().addItem(accelListener);

        initChart();

        // 初始化进度条动画
        initAccelPanel(activity, rootView);

        // 初始化背景动画
        if (isAccelerating) {
            startLoadingAnimation();
        } else {
            showAccelerated(activity);
        }
        // Sizing runs last because it adjusts views found above.
        this.applyLayoutParams(activity);
    }

    private void onRestartClick(View v) {
        // Restart goes through showAccelerating, which resets the UI and schedules a fresh start.
        showAccelerating();
    }

    private void onStopButtonClick(View v) {
        onStopRequested();
    }

    private void onLaunchButtonClick(View v) {
        launchGame();
    }

    private void onMainModelClick(View v) {
        onModeClick();
    }

    private void onHelpButtonClick(View v) {
        openHelpPage();
    }

    /**
     * Resizes the animation layers, the chart and the icon views relative to the activity through
     * UiUtils.applyMarginPercent, and is skipped when the activity is gone. The numeric arguments
     * go straight to that helper, which defines their meaning.
     */
    private void applyLayoutParams(Activity activity) {
        if (UiUtils.isActivityGone(activity)) {
            return;
        }

        // 加速中背景动画层
        View animationLayout = rootView.findViewById(R.id.layout_animation);
        animationLayout.setLayoutParams(UiUtils.applyMarginPercent(activity,
                animationLayout.getLayoutParams(),
                0.35, 0, 0, 0, 0, 0));

        // chart 图
        chartLayout.setLayoutParams(UiUtils.applyMarginPercent(activity,
                chartLayout.getLayoutParams(),
                0.37, 0, 0, 0, 0.038, 0.077));

        // 游戏图标动画层
        RelativeLayout animationArround = rootView.findViewById(R.id.layout_animation_arround_game_icon);
        animationArround.setLayoutParams(UiUtils.applyMarginPercent(activity,
                animationArround.getLayoutParams(),
                0.28, 1, 0, 0, 0, 0));

        // 游戏图标
        gameIconFrame.setLayoutParams(UiUtils.applyMarginPercent(activity,
                gameIconFrame.getLayoutParams(),
                0.153, 1, 0, 0, 0, 0));

        // 旋转的内部图标
        insideImage.setLayoutParams(UiUtils.applyMarginPercent(activity,
                insideImage.getLayoutParams(),
                0.22, 1, 0, 0, 0, 0));
        // 内部动画
        animationInside.setLayoutParams(UiUtils.applyMarginPercent(activity,
                animationInside.getLayoutParams(),
                0.22, 1, 0, 0, 0.026, 0));

        // 旋转的外部图标
        outsideImage.setLayoutParams(UiUtils.applyMarginPercent(activity,
                outsideImage.getLayoutParams(),
                0.28, 1, 0, 0, 0, 0));
    }

    /**
     * Configures a static chart with no dragging, scaling, double-tap zoom, legend, description, x
     * axis or right axis. The left axis is fixed to 0–400 with 5 forced labels, so the labels fall
     * at 0, 100, 200, 300 and 400, formatted by TimeUnitAxisFormatter.
     */
    private void initChart() {
        chart.setDrawGridBackground(false);
        chart.setDragEnabled(false);
        chart.setScaleXEnabled(false);
        chart.setScaleYEnabled(false);
        //取消双击
        chart.setDoubleTapToZoomEnabled(false);
        chart.setDrawBorders(false);
        chart.getLegend().setEnabled(false);
        Description description = new Description();
        description.setText("");
        chart.setDescription(description);
        YAxis leftAxis = chart.getAxisLeft();
        YAxis rightAxis = chart.getAxisRight();
        XAxis xAxis = chart.getXAxis();
        xAxis.setEnabled(false);
        xAxis.setDrawLabels(false);
        xAxis.setDrawAxisLine(false);
        leftAxis.setAxisMaximum(400f);
        leftAxis.setAxisMinimum(0f);
        // disable right yAxis
        rightAxis.setEnabled(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setDrawGridLines(true);
        leftAxis.setTextColor(Color.GRAY);

        // The themed grid and text colours apply only when an activity is attached; otherwise the
        // gray text colour set above stays.
        if (getActivity() != null) {
            leftAxis.setGridColor(getActivity().getResources().getColor(R.color.color_ff737893));
            leftAxis.setTextColor(getActivity().getResources().getColor(R.color.color_ff737893));
        }

        leftAxis.enableGridDashedLine(10f, 5f, 0f);
        leftAxis.setValueFormatter(new TimeUnitAxisFormatter(true, getActivity()));
        leftAxis.setLabelCount(5, true);

        // An empty LineData is bound first so the chart holds a data object before any series
        // arrives.
        lineData = new LineData();
        chart.setData(lineData);
        chart.invalidate();
    }

    /**
     * Rebuilds the chart from the summary returned by AccelEffectManager.createDemoSummary. It
     * adds up to two data sets, primary at index 0 and secondary at index 1, each only when its id
     * list is non-null. It then animates the x axis over 500 ms and posts a new ChartRefresher to
     * run 2 seconds later.
     */
    private void updateChartData() {
        RankedItem rankedItem = AccelEffectManager.createDemoSummary();
        dataSets.clear();
        if (rankedItem.getPrimaryIds() != null) {
            dataSets.add(FragmentAccReport.createDataSet(getActivity(), rankedItem.getPrimaryIds(), false));
        }
        if (rankedItem.getSecondaryIds() != null) {
            dataSets.add(FragmentAccReport.createDataSet(getActivity(), rankedItem.getSecondaryIds(), true));
        }
        lineData = new LineData(dataSets);
        chart.setData(lineData);
        chart.animateX(500);
        chart.invalidate();
        // The refresher holds only a weak reference, so a pending post does not keep a destroyed
        // fragment reachable.
        refreshTask = new ChartRefresher(new WeakReference<>(this));
        MainHandler.getInstance().postDelayed(refreshTask, 2000L);
    }

    /**
     * Repeating main-thread task that appends one chart point every 2 seconds. It ends its own
     * chain when the fragment has been collected or the chart data holds no entries.
     */
    private static class ChartRefresher implements Runnable {

        private WeakReference<FragmentAccDetail> detailRef;

        public ChartRefresher(WeakReference<FragmentAccDetail> detailRef) {
            this.detailRef = detailRef;
        }

        @Override
        public void run() {
            FragmentAccDetail detail = this.detailRef.get();
            if (detail == null) {
                return;
            }
            if (detailRef.get().lineData.getEntryCount() == 0) {
                return;
            }
            detail.appendChartPoint();
            MainHandler.getInstance().postDelayed(this, 2000L);
        }
    }

    /**
     * Drains one queued delay pair, appends it as a new point to each series and updates the three
     * text fields below. An empty queue or an unparsable field yields 0 for that value, so a point
     * is still plotted.
     */
    private void appendChartPoint() {
        // If the first series has no entries yet, the chart is rebound to a fresh LineData over
        // the same data sets before appending.
        if (dataSets.get(0).getEntryCount() == 0) {
            LineData data = new LineData(dataSets);
            chart.setData(data);
        }
        // Example: a queued "35,120" gives yVals {35, 120}, and "35,abc" gives {35, 0}.
        int[] yVals = {0, 0};
        String str = pollDelay();
        if (str != null) {
            String[] strArray = str.split(",");
            for (int i = 0; i < strArray.length; ++i) {
                if (strArray[i] != null) {
                    try {
                        yVals[i] = Integer.parseInt(strArray[i]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        for (int i = 0; i < yVals.length; ++i) {
            // Each series uses its own entry count as the next x, so both series advance 0, 1, 2
            // and so on in step.
            Entry entry = new Entry(dataSets.get(i).getEntryCount(), yVals[i]);
            lineData.addEntry(entry, i);
            lineData.notifyDataChanged();

            if (chart == null) {
                break;
            }
            // getEntryCount sums both series. More than 30 entries in total, about 15 points per
            // series, switches the chart to notifyDataSetChanged.
            if (lineData.getEntryCount() <= MAX_CHART_X_VALUE) {
                chart.refreshChart();
            } else {
                chart.notifyDataSetChanged();
            }
            // The window is limited to 30 x units and moved to start at the total entry count
            // minus 5 (30 / 6 in integer arithmetic). For example, with 40 entries the view starts
            // at x = 35.
            chart.setVisibleXRangeMaximum(MAX_CHART_X_VALUE);
            chart.moveViewToX(lineData.getEntryCount() - MAX_CHART_X_VALUE / 6);
        }

        // The two delay labels show yVals[0] and yVals[1]. The third field shows
        // AccelEffectManager's current average delay, or "--" when that is null.
        TextView afterDelay = rootView.findViewById(R.id.text_delay_after_acc_data);
        afterDelay.setText(String.format("%d", yVals[0]));

        TextView beforeDelay = rootView.findViewById(R.id.text_delay_before_acc_data);
        beforeDelay.setText(String.format("%d", yVals[1]));

        TextView packageLossRate = rootView.findViewById(R.id.text_acc_detail_lose_package_rate);
        packageLossRate.setText(AccelEffectManager.getInstance().getCurrentAvgDelay() == null ?
                "--" : AccelEffectManager.getInstance().getCurrentAvgDelay());
    }

    /**
     * Shows and runs the elapsed-time counter only while the game item is selected; otherwise it
     * stops and hides the timer and the separator. The location name is shown when the item has a
     * location; otherwise the location text and separator are hidden. Elapsed seconds are measured
     * against SystemClock.elapsedRealtime, so getSelectedAt must be on that clock.
     */
    private void updateTimer() {
        GameServerItem item = SupportedGameManager.getInstance().findGame(packageName);
        if (item == null) {
            return;
        }
        // 如果该item未在加速中，则不执行计时操作
        if (!item.isSelected()) {
            this.timerView.stop();
            this.timerView.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
            return;
        }
        this.timerView.setVisibility(View.VISIBLE);
        separator.setVisibility(View.VISIBLE);

        if (item.getLocation() != null) {
            serverLocationText.setText(item.getLocation().getDisplayName());
        } else {
            serverLocationText.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        }
        // Stopping first lets the base and tick listener be replaced without a running counter,
        // since several state changes call this method.
        this.timerView.stop();
        if (item.isSelected()) {
            if (item.isTesting()) {
                // A testing item refreshes its duration before its start time is read.
                item.refreshDuration();
            }
            // 获取加速开始的时间
            final long startMillis = item.getSelectedAt();
            this.timerView.setBase(startMillis);
            this.timerView.setOnChronometerTickListener(
                    new Chronometer.OnChronometerTickListener() {
                        @Override
                        public void onChronometerTick(Chronometer chronometer) {
                            // Example: with startMillis 65 000 ms before now, 65 seconds is passed
                            // to FragmentMain.formatElapsedTime. The integer division drops the
                            // remaining milliseconds.
                            timerView.setText(FragmentMain.formatElapsedTime(
                                    (SystemClock.elapsedRealtime() - startMillis) / 1000L));
                        }
                    });
            this.timerView.start();
        }
    }

    /**
     * Resets the page to the loading state for a restart. The chart and progress show, the icon,
     * mode and server rows hide, the counter text reads "0" and the loading animations start. When
     * the activity is alive, it tells the host ActivityAccDetail, notifies AccelStateNotifier and
     * schedules a new start with the accelerating flag forced to true.
     */
    private void showAccelerating() {
        chartLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        accelProgressLayout.setVisibility(View.VISIBLE);
        gameIconFrame.setVisibility(View.INVISIBLE);
        loadingText.setText("0");
        loadingText.setVisibility(View.VISIBLE);
        final String str = "";
        startAccelText.setText(str);
        startAccelText.setVisibility(View.VISIBLE);

        restartButton.setVisibility(View.GONE);
        mainModelLayout.setVisibility(View.GONE);
        serverAndTimeLayout.setVisibility(View.GONE);
        startLoadingAnimation();
        Activity activity = getActivity();
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        if (activity instanceof ActivityAccDetail) {
            ((ActivityAccDetail) activity).onAccelRestart();
        }
        AccelStateNotifier.getInstance().notifySelected();

        scheduleAccelStart(getActivity(), true);
    }

    /**
     * Does nothing without a game entry or a live activity; otherwise it records the click and
     * asks for confirmation before stopping.
     */
    private void onStopRequested() {
        if (accelInfo == null) {
            return;
        }
        Activity activity = getActivity();
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        StatReporter.reportEventWithLabel(activity,
                StatReporter.StatEvent.ACCELERATE_DETAILS_PAGE_CLICK, "click_stop_button");
        showStopDialog(activity, accelInfo);
    }

    /**
     * 显示停止加速时的弹窗提示
     */
    private void showStopDialog(@NonNull Activity activity, GameServerItem item) {
        // PeriodicAccelChecker.canAccelerate picks the dialog. When true, it is an AccelStopDialog
        // showing the current mode; otherwise a plain BaseDialog with the continue message. Only
        // the positive button stops acceleration, and the negative one takes no action in this
        // listener.
        BaseDialog dialog;

        boolean allowInStop = PeriodicAccelChecker.canAccelerate(activity,
                NetworkInfoProvider.getInstance(),
                ConfigManager.getInstance());
        if (allowInStop) {
            dialog = new AccelStopDialog(activity);
            ((AccelStopDialog) dialog).setCurrentMode(activity,
                    ActivityAccelMode.getCurrentModeOrdinal());
        } else {
            dialog = new BaseDialog(activity);
            dialog.setMessage(R.string.dialog_stop_accel_continue_content);
        }

        dialog.setTitle(R.string.dialog_stop_accel_title);
        DialogInterface.OnClickListener o = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int btn) {
                switch (btn) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // 确定：停止加速
                        stopAccel(false);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // 取消
                        break;
                }
            }
        };
        dialog.setPositiveButton(R.string.dialog_stop_accel_button_do_stop, o);
        dialog.setNegativeButton(R.string.cancel, o);
        dialog.show();
    }

    /**
     * 停止加速
     */
    private void stopAccel(boolean isSwitchSilent) {
        // isSwitchSilent is true only for the timer-tick callback. Then the detail page is not
        // reopened and the host is not told, but the UI still switches to the stopped state.
        Activity activity = getActivity();
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        if (accelInfo == null) {
            return;
        }
        AccelStateNotifier.getInstance().notifyGameChanged(accelInfo);
        if (!isSwitchSilent) {
            // The detail page is reopened in type 2 only when AccelEffectManager holds a single
            // effect.
            if (AccelEffectManager.getInstance().getSingleEffect() != null) {
                openAccelPage(activity);
            }

            if (activity instanceof ActivityAccDetail) {
                ((ActivityAccDetail) activity).onAccelStopped();
            }
        }

        this.stopLayout.setVisibility(View.GONE);
        this.restartButton.setVisibility(View.VISIBLE);
        // Cancelling the rotation stills the outer ring. updateTimer re-reads the item, so the
        // timer shows or hides by its current selected state, and removing the refresher stops
        // further chart points.
        rotationAnimator.cancel();

        updateTimer();

        if (refreshTask != null) {
            MainHandler.getInstance().removeCallbacks(refreshTask);
        }
    }


    /**
     * 以类型 2 打开详情页
     */
    public void openAccelPage(Activity activity) {
        ActivityAccDetail.open(activity, 2, packageName, false);
    }

    /**
     * Guarded by activity liveness and UiUtils.isRepeatClick on the launch button. It then records
     * the click and launches the app whose package is the game's server id.
     */
    private void launchGame() {
        Activity activity = getActivity();
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        if (UiUtils.isRepeatClick(launchButton)) {
            return;
        }
        StatReporter.reportEventWithLabel(activity,
                StatReporter.StatEvent.ACCELERATE_DETAILS_PAGE_CLICK, "click_start_button");
        ApkUtil.launchApp(activity, accelInfo.getServerId());
    }

    /**
     * Creates the ProgressPanel with three callbacks. Success notifies the host and then runs
     * onAccelStarted, both only when the host is an ActivityAccDetail. Close notifies such a host
     * and always switches to the stopped visual state, and failure does nothing here. If the
     * activity is already gone, accelPanel stays null, which onDestroy uses to skip view cleanup.
     */
    private void initAccelPanel(Activity hostActivity, View rootView) {
        if (UiUtils.isActivityGone(hostActivity)) {
            return;
        }
        this.accelPanel = new ProgressPanel(hostActivity,
                rootView,
                new AccelView.ViewCallback() {
                    @Override
                    public void onSucceeded() {
                        if (hostActivity instanceof ActivityAccDetail) {
                            ((ActivityAccDetail) hostActivity).onAccelSucceeded();
                            onAccelStarted();
                        }
                    }

                    @Override
                    public void onFailed(boolean isVpnPermission) {
                    }

                    @Override
                    public void onClosed() {
                        if (hostActivity instanceof ActivityAccDetail) {
                            ((ActivityAccDetail) hostActivity).onAccelPanelClosed();
                        }
                        fadeOutAnimationForPanel();
                    }
                });
    }

    /**
     * Moves from loading to accelerated. It keeps the ring spinning (fadeOutAnimation with true),
     * pops in the game icon and hides the progress row. It fades the stop, server/time and mode
     * rows in over 200 ms, starts the timer and chart, then offers the tutorial or launches the
     * game.
     */
    private void onAccelStarted() {
        FragmentActivity activity = getActivity();
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        fadeOutAnimation(activity, true);
        this.animateGameIcon(activity);
        this.startAccelText.setVisibility(View.GONE);
        this.accelProgressLayout.setVisibility(View.GONE);
        fadeIn(activity, this.stopLayout, 200);
        fadeIn(activity, this.serverAndTimeLayout, 200);
        fadeIn(activity, this.mainModelLayout, 200);
        this.updateTimer();
        this.updateChartData();
        this.showAccelAfterTutorial(activity);

    }

    /**
     * 需要时先弹出引导提示，否则直接延时启动游戏
     */
    private void showAccelAfterTutorial(@NonNull Activity activity) {
        // A false result from showTutorialIfNeeded means no prompt was shown, so the game launches
        // directly. When a prompt is shown, accepting opens the tutorial without launching and
        // declining launches.
        if (!AccelPromptHelper.showTutorialIfNeeded(activity, new AccelPromptHelper.PromptCallback() {
            @Override
            public void onAccept() {
                UiUtils.startActivity(activity, ActivityTutorial.class);
            }

            @Override
            public void onDecline() {
                launchGameDelayed(activity, accelInfo);
            }
        })) {
            launchGameDelayed(activity, accelInfo);
        }
    }

    /**
     * Disables launch and stop for one second, then launches the game and re-enables both; a toast
     * follows at five seconds. Both runnables are posted through serverAndTimeLayout, so they run
     * on that view's UI thread. A null item does nothing.
     */
    private void launchGameDelayed(@NonNull Context context, GameServerItem item) {
        if (item == null) {
            return;
        }
        launchButton.setEnabled(false);
        stopButton.setEnabled(false);
        serverAndTimeLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                ApkUtil.launchApp(context, item.getServerId());
                launchButton.setEnabled(true);
                stopButton.setEnabled(true);
            }
        }, 1000L);
        serverAndTimeLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                UiUtils.showToastWithGravity(context.getString(R.string.toast_accelerating), 0);
            }
        }, 5000L);
    }

    /**
     * Stopped state after the panel closes. The chart hides, the restart button fades in over one
     * second and the loading layers fade out with the rotation cancelled. The progress row hides
     * and the icon animates back in.
     */
    private void fadeOutAnimationForPanel() {
        this.chartLayout.setVisibility(View.GONE);
        fadeIn(getActivity(), this.restartButton, 1000);
        fadeOutAnimation(getActivity(), false);
        this.accelProgressLayout.setVisibility(View.GONE);
        this.animateGameIcon(getActivity());
    }

    /**
     * The view is made visible before the animation starts so the fade is seen. The loaded fade_in
     * resource is cast to AlphaAnimation, so it must be one.
     */
    private static void fadeIn(Activity activity, View view, int duration) {
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        AlphaAnimation animation = (AlphaAnimation) AnimationUtils.loadAnimation(activity, R.anim.fade_in);
        animation.setDuration(duration);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    /**
     * 加速 Loading 状态的动画函数整合
     */
    private void startLoadingAnimation() {
        // Each call builds new FrameAnimator instances with this fragment as listener and sets
        // animating, which onResume uses to restart them.
        this.startRotation();
        this.animationInside.setVisibility(View.VISIBLE);
        this.insideImage.setVisibility(View.GONE);
        this.animationBg.setVisibility(View.VISIBLE);
        this.bgImage.setVisibility(View.GONE);
        this.insideAnimation = new FrameAnimator(R.drawable.acc_detail_inside_animation_list,
                this.animationInside);
        this.insideAnimation.setListener(this);
        this.insideAnimation.start();
        this.bgAnimation = new FrameAnimator(R.drawable.acc_detail_bg_animation_list,
                this.animationBg);
        this.bgAnimation.setListener(this);
        this.bgAnimation.start();
        this.animating = true;
    }

    /**
     * Shows the finished state directly, with static inside and background images and the frame
     * animators stopped. When the game is found, Glide loads the icon from getTitle(), falls back
     * to getIcon() on error and crops it to a circle. The 1 ms scale animation jumps it to the end
     * size. The rows, timer and rotation then start and the chart is filled.
     */
    private void showAccelerated(Activity activity) {
        this.bgImage.setVisibility(View.VISIBLE);
        this.animationBg.setVisibility(View.INVISIBLE);
        if (insideAnimation != null) {
            animating = false;
            insideAnimation.stop();
        }
        if (bgAnimation != null) {
            animating = false;
            bgAnimation.stop();
        }
        this.animationInside.setVisibility(View.INVISIBLE);
        this.insideImage.setVisibility(View.VISIBLE);
        this.accelProgressLayout.setVisibility(View.GONE);

        GameServerItem serverItem = SupportedGameManager.getInstance().findGame(this.packageName);
        if (serverItem != null && activity != null) {
            this.gameIconFrame.setVisibility(View.VISIBLE);
            Glide.with(activity)
                    .load(serverItem.getTitle())
                    .error(serverItem.getIcon())
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .into(this.gameIconFrame);

            ScaleAnimation animation =
                    (ScaleAnimation) AnimationUtils.loadAnimation(activity, R.anim.animation_game_icon_scale);
            animation.setDuration(1);
            this.gameIconFrame.startAnimation(animation);

            this.mainModelLayout.setVisibility(View.VISIBLE);
            this.serverAndTimeLayout.setVisibility(View.VISIBLE);
            this.updateTimer();

            this.stopLayout.setVisibility(View.VISIBLE);

            this.startRotation();

            // 添加 chart 数据
            updateChartData();
        }
    }

    /**
     * Replaces rotationAnimator with a new one-second full turn that repeats forever. The evenly
     * spaced 90° keyframes with a linear interpolator give a constant speed.
     */
    private void startRotation() {
        rotationAnimator =
                ObjectAnimator.ofFloat(outsideImage, "rotation", 0f, 90f, 180f, 270f, 360f);
        rotationAnimator.setDuration(1000);
        rotationAnimator.setRepeatMode(ObjectAnimator.RESTART);
        rotationAnimator.setInterpolator(new LinearInterpolator());
        rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotationAnimator.start();
    }

    /**
     * Swaps the animated background for the static one. The animated layer fades out over 200 ms,
     * and when that ends bgImage fades in over 200 ms. Both frame animators stop and animating
     * becomes false. keepAnimationBg true leaves the outer rotation running (success path); false
     * cancels it (closed path).
     */
    private void fadeOutAnimation(final Activity activity, boolean keepAnimationBg) {
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        this.bgImage.setVisibility(View.GONE);

        AlphaAnimation animation = (AlphaAnimation) AnimationUtils.loadAnimation(activity, R.anim.fade_out);
        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation aa = (AlphaAnimation) AnimationUtils.loadAnimation(activity, R.anim.fade_in);
                aa.setDuration(200);
                bgImage.setVisibility(View.VISIBLE);
                bgImage.startAnimation(aa);
            }
        });
        this.animationBg.startAnimation(animation);
        this.animationBg.setVisibility(View.INVISIBLE);

        if (bgAnimation != null) {
            animating = false;
            bgAnimation.stop();
        }
        this.animationInside.setVisibility(View.INVISIBLE);
        if (insideAnimation != null) {
            animating = false;
            insideAnimation.stop();
        }
        this.insideImage.setVisibility(View.VISIBLE);

        if (!keepAnimationBg) {
            rotationAnimator.cancel();
        }
    }

    /**
     * Loads the game icon as showAccelerated does, then plays a fade-in with a custom scale curve
     * once the icon has been laid out.
     */
    private void animateGameIcon(Activity activity) {
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        GameServerItem gameServerItem = SupportedGameManager.getInstance().findGame(this.packageName);
        if (gameServerItem == null) {
            return;
        }
        Glide.with(activity)
                .load(gameServerItem.getTitle())
                .error(gameServerItem.getIcon())
                .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                .into(this.gameIconFrame);

        ScaleAnimation scaleAnimation =
                (ScaleAnimation) AnimationUtils.loadAnimation(activity, R.anim.animation_game_icon_scale);
        // Piecewise curve from time progress to scale progress. Input 0 maps to 0.125 and 0.4 to
        // 0.765, then it dips to 0.60 at 0.6 and rises to 1.0 at 1.0, giving a grow, shrink and
        // settle effect.
        scaleAnimation.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float input) {
                if (input <= 0.4) {
                    return (float) (0.125 + input * 1.6);
                } else if (input > 0.4 && input <= 0.6) {
                    return (float) (0.76 - (input - 0.4) * 0.8);
                } else {
                    return (float) (0.6 + (input - 0.6) * 1.0);
                }
            }
        });
        AlphaAnimation alphaAnimation = (AlphaAnimation) AnimationUtils.loadAnimation(activity, R.anim.fade_in);
        alphaAnimation.setDuration(400);
        scaleAnimation.setFillEnabled(true);
        scaleAnimation.setFillBefore(false);
        scaleAnimation.setFillAfter(true);
        // false lets each animation keep its own interpolator, so the alpha fade is not bent by
        // the scale curve. fillAfter keeps the icon at its final scale.
        final AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        // The animation starts on the first layout pass where the icon is not visible and has a
        // nonzero height. The listener then removes itself, so the animation fires once.
        this.gameIconFrame.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (gameIconFrame.getVisibility() != View.VISIBLE
                                && gameIconFrame.getHeight() != 0) {
                            gameIconFrame.setVisibility(View.VISIBLE);
                            gameIconFrame.startAnimation(animationSet);
                            gameIconFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                }
        );
    }

    /**
     * 切换加速模式
     */
    private void onModeClick() {
        Activity activity = getActivity();
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        // Logged-out users get the AccountGate prompt instead of the dialog.
        if (!AccountManager.isLoggedIn()) {
            AccountGate.resetPrompt(activity);
            return;
        }
        StatReporter.reportEventWithLabel(activity.getApplicationContext(),
                StatReporter.StatEvent.ACCELERATE_DETAILS_PAGE_CLICK, "click_mode_button");
        // 弹窗切换模式
        AccelModeDialog dialog = new AccelModeDialog(activity, this.packageName, true, modeListener);
        dialog.show();

        // The mode is read right after the dialog is shown, so the report carries the mode in
        // effect when the popup appears.
        HashMap<String, String> map = new HashMap<String, String>();
        // Athletics maps to "extreme", stable to "stable" and anything else to "normal", the same
        // labels reportPageDisplay uses.
        switch (AccelModeManager.getInstance().getAccelMode()) {
            case ACCEL_MODE_ATHLETICS:
                // 模式：竞技
                map.put("acceleration_mode", "extreme");
                break;
            case ACCEL_MODE_STABLE:
                // 模式：稳定
                map.put("acceleration_mode", "stable");
                break;
            default:
                // 模式：普通
                map.put("acceleration_mode", "normal");
                break;
        }
        map.put("userStatus", String.valueOf(UserIdentifier.getUserStatus()));
        map.put("vip_purchases_time", String.valueOf(UserIdentifier.getPurchaseTimes()));
        StatReporter.reportEventWithMap(activity,
                StatReporter.StatEvent.ACCELERATE_MODE_POPUP_DISPLAY, map);
    }

    /**
     * 查看帮助文档
     */
    private void openHelpPage() {
        Activity activity = getActivity();
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        // After recording the click, opens the H5 help page with "page=faqdelay" appended to the
        // base URL from Web.getH5Url.
        StatReporter.reportEventWithLabel(activity.getApplicationContext(),
                StatReporter.StatEvent.ACCELERATE_DETAILS_PAGE_CLICK, "click_question_button");
        // 跳转至 H5 的 FAQ 页面
        ActivityWeb.open(activity, Web.getH5Url(getActivity())
                        + "page=faqdelay",
                R.string.activity_label_help_center,
                false);
    }

    /**
     * Returns and removes the oldest pair, or null when the queue is empty, which appendChartPoint
     * plots as zeros.
     */
    @Nullable
    private String pollDelay() {
        synchronized (delayHistory) {
            return delayHistory.poll();
        }
    }

    /**
     * With more than two items the oldest is dropped before adding, so the queue never holds more
     * than three records. For example, adding d to [a, b, c] gives [b, c, d].
     */
    private void addDelayRecord(@NonNull String record) {
        synchronized (delayHistory) {
            if (delayHistory.size() > 2) {
                delayHistory.removeFirst();
            }
            delayHistory.addLast(record);
        }
    }

    /**
     * Queues, two seconds later, the same pair multiplied by a factor from UiUtils.randomInt(98,
     * 102) and divided by 100 with integer division. Example: "120" and "40" with factor 101 give
     * 121 and 40 (12120 / 100 and 4040 / 100). Empty strings are skipped, and a non-numeric value
     * drops the whole pair.
     */
    private void addScaledDelay(String beforeDelay, String afterDelay) {
        if (StringUtils.isEmpty(beforeDelay)
                || StringUtils.isEmpty(afterDelay)) {
            return;
        }
        final int factor = UiUtils.randomInt(98, 102);
        try {
            final int delay1 = Integer.parseInt(beforeDelay) * factor / 100;
            final int delay2 = Integer.parseInt(afterDelay) * factor / 100;
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    addDelayRecord(String.format("%s,%s", delay1, delay2));
                }
            }, 2000L);
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Maps the mode to its string resource and writes it to the mode label. Anything other than
     * athletics or stable gets the ordinary label.
     */
    private void updateModeText(AccelSettings.AccelMode accelMode) {
        Activity activity = getActivity();
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        // 修改切换后的模式文本
        Resources resource = activity.getResources();
        String modeText =
                (accelMode == AccelSettings.AccelMode.ACCEL_MODE_ATHLETICS) ?
                        resource.getString(R.string.view_accel_mode_athletics)
                        :
                        ((accelMode == AccelSettings.AccelMode.ACCEL_MODE_STABLE) ?
                                resource.getString(R.string.view_accel_mode_stable)
                                :
                                resource.getString(R.string.view_accel_mode_ordinary)
                        );
        TextView accelName = rootView.findViewById(R.id.text_accel_name);
        accelName.setText(modeText);
    }

    /**
     * On resume, a selected game with a rotation restarts only the rotation (accelerated state).
     * Otherwise, when animateAll is set and all three animators exist, the rotation and both frame
     * animations restart (loading state). On pause, frame animators that report isReady are
     * stopped and a running rotation is cancelled.
     */
    private void setAnimationsActive(boolean active, boolean animateAll) {
        if (active) {
            GameServerItem item =
                    SupportedGameManager.getInstance().findGame(this.packageName);

            boolean b = (item != null && item.isSelected() && rotationAnimator != null);
            if (b) {
                rotationAnimator.start();
                return;
            }
            b = (item != null && animateAll
                    && insideAnimation != null && bgAnimation != null && rotationAnimator != null);
            if (b) {
                rotationAnimator.start();
                insideAnimation.start();
                bgAnimation.start();
            }
        } else {
            if (insideAnimation != null) {
                if (insideAnimation.isReady()) {
                    insideAnimation.stop();
                }
            }
            if (bgAnimation != null) {
                if (bgAnimation.isReady()) {
                    bgAnimation.stop();
                }
            }
            if (rotationAnimator != null) {
                if (rotationAnimator.isRunning()) {
                    rotationAnimator.cancel();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the current mode from AccelModeManager each time the page returns to the
        // foreground.
        updateModeText(AccelModeManager.getInstance().getAccelMode());
        setAnimationsActive(true, this.animating);
    }

    @Override
    public void onPause() {
        super.onPause();
        setAnimationsActive(false, this.animating);
    }

    /**
     * Listeners are removed and nulled first, even when the view was never fully set up.
     * accelPanel is null only when initAccelPanel skipped creation, and then view cleanup is
     * skipped too. Otherwise the images, animations, panel, frame animators and rotation are
     * released, the pending chart refresher is removed, and the chart is cleared and nulled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        SupportedGameManager.getInstance().removeItem(accelListener);
        accelListener = null;

        NoticeDispatcher.getInstance().removeItem(delayListener);
        delayListener = null;

        if (accelPanel == null) {
            return;
        }

        gameIconFrame.clearIcon();
        clearImage(insideImage);
        clearImage(outsideImage);
        clearImage(bgImage);
        accelPanel.release();
        accelPanel = null;
        this.outsideImage.clearAnimation();
        this.animationInside.clearAnimation();
        this.animationBg.clearAnimation();
        if (insideAnimation != null) {
            insideAnimation.release();
        }
        if (bgAnimation != null) {
            bgAnimation.release();
        }
        rotationAnimator.cancel();
        this.bgImage.clearAnimation();
        this.gameIconFrame.clearAnimation();
        if (refreshTask != null) {
            MainHandler.getInstance().removeCallbacks(refreshTask);
        }
        chart.clear();
        chart = null;
    }

    /**
     * Drops the drawable so the view no longer references it; a null view is ignored.
     */
    private static void clearImage(ImageView iv) {
        if (iv == null) {
            return;
        }
        iv.setImageDrawable(null);
    }

    /**
     * Per-cycle callback from FrameAnimator; nothing needs to happen when a loop ends.
     */
    @Override
    public void onFinished() {
        // 一次动画播放完毕的回调
    }

    /**
     * Reacts to SupportedGameManager events for this page. A removed game closes the host when it
     * is an ActivityAccDetail, and each time tick stops acceleration silently, without reopening
     * the page or telling the host. Updates and location changes are ignored.
     */
    private class AccelListener implements SupportedGameManager.GameListListener {

        @Override
        public void onGameRemoved(@NonNull GameServerItem removed) {
            Activity activity = getActivity();
            if (activity instanceof ActivityAccDetail) {
                activity.finish();
            }
        }

        @Override
        public void onTimeTick(int seconds) {
            stopAccel(true);
        }

        @Override
        public void onUpdated() {
        }

        @Override
        public void onLocationChanged(@NonNull String packageName, @Nullable GameServerLocation location, boolean force) {
        }
    }

    /**
     * Reports the page display on a background executor, using the status parameters from
     * StatReporter plus the current mode label. A null activity sends nothing.
     */
    private void reportPageDisplay(final Activity activity) {
        if (activity == null) {
            return;
        }
        TaskExecutors.execute(new Runnable() {
            @Override
            public void run() {
                String modeStat;
                switch (AccelModeManager.getInstance().getAccelMode()) {
                    case ACCEL_MODE_ATHLETICS:
                        modeStat = "extreme";   // 加速模式：竞技
                        break;
                    case ACCEL_MODE_STABLE:
                        modeStat = "stable";    // 加速模式：稳定
                        break;
                    default:
                        modeStat = "normal";    // 加速模式：普通
                        break;
                }
                HashMap<String, String> params = StatReporter.getStatusParams(activity);
                params.put("acceleration_mode", modeStat);
                StatReporter.reportEventWithMap(activity.getApplicationContext(),
                        StatReporter.StatEvent.ACCELERATE_DETAILS_PAGE_DISPLAY, params);
            }
        });
    }
}
