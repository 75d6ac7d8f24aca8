/*
 * Shows one game's acceleration report. The report text passed in the launching intent is parsed
 * and summarized off the main thread, then shown as the game icon, name, duration, two statistics
 * and a before/after delay line chart. Account state is reduced once in onCreate to a mode from 0
 * to 3, and that mode picks the bottom button text, banner, rank badge, click targets and
 * analytics type. Results flow from ReportLoadTask through showReport and onReportLoaded into
 * bindReport, which fills the views and then runs updateChart, updateBottomButtons and
 * trackReport.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valnetia.gamemaster.AccelSettings;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccReport;
import cn.valnetia.gamemaster.data.AccelEffectManager;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.data.RankedItem;
import cn.valnetia.gamemaster.dialog.ShareDialog;
import cn.valnetia.gamemaster.security.AccountGate;
import cn.valnetia.gamemaster.share.ShareSource;
import cn.valnetia.gamemaster.ui.adapter.AccRepoGameAdapter;
import cn.valnetia.gamemaster.ui.image.StatusBarHelper;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.store.ActivityVip;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;
import cn.valnetia.gamemaster.ui.view.AccRepoGameIcon;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.dalvolin.common.task.TaskExecutors;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivitySingleGameAccReport extends ActivityBase implements View.OnClickListener {

    /**
     * Raw report text from the "report_body" extra. It is set in onCreate before the task starts,
     * and the background thread reads it directly through the activity.
     */
    private String reportBody;
    /**
     * Kept so onDestroy can cancel it.
     */
    private ReportLoadTask loadTask;
    /**
     * Account state code from computeAccelMode, read once in onCreate: 0 means not logged in
     * anywhere, 1 means switch mode, 2 means share, 3 means renew VIP. Later logins on other
     * screens do not update it.
     */
    private int accelMode;
    /**
     * Shown in modes 0, 1 and 3; its click action depends on accelMode.
     */
    private TextView bottomRedButton;
    /**
     * Share button, made visible only in mode 2 once the report is bound.
     */
    private TextView bottomNormalButton;
    private TextView accBeforeAvgDelay;
    private TextView accAfterAvgDelay;
    private TextView losePackageRate;
    private TextView lagCount;
    private AccRepoGameIcon gameIcon;
    private TextView gameName;
    private TextView accTime;
    private ImageView rankView;
    private ImageView bottomImage;
    /**
     * Chart container, shown only when the report has a positive accelerated time; chartBlankView
     * takes its place otherwise.
     */
    private View chartViewLayout;
    private View chartBlankView;
    private LineChart chart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_game_acc_report);
        getSupportActionBar()
                .setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.activity_acc_bg_color)));
        StatusBarHelper.setStatusBarColor(this, getResources().getColor(R.color.activity_acc_bg_color));
        Intent intent = getIntent();
        reportBody = intent.getStringExtra("report_body");
        // Computed before the views are bound because every later UI decision reads this value.
        accelMode = computeAccelMode();
        accBeforeAvgDelay = findViewById(R.id.acc_befor_avg_delay);
        accAfterAvgDelay = findViewById(R.id.acc_after_avg_delay);
        losePackageRate = findViewById(R.id.lose_package_rate);
        lagCount = findViewById(R.id.lag_count);

        bottomRedButton = findViewById(R.id.bottom_red_button);
        bottomNormalButton = findViewById(R.id.bottom_normal_button);
        // When UiUtils.isFeatureTwoOn() is true, the share button starts hidden. In mode 2,
        // updateBottomButtons shows it again after the report loads.
        int visibility = (UiUtils.isFeatureTwoOn()
                ? View.GONE : View.VISIBLE);
        bottomNormalButton.setVisibility(visibility);

        gameIcon = findViewById(R.id.game_icon);
        gameName = findViewById(R.id.game_name);
        accTime = findViewById(R.id.acc_time);
        rankView = findViewById(R.id.rank_view);
        bottomRedButton.setOnClickListener(this);
        bottomNormalButton.setOnClickListener(this);
        bottomImage = findViewById(R.id.bottom_image);
        bottomImage.setOnClickListener(this);

        chartBlankView = findViewById(R.id.chart_blank_view);
        chartViewLayout = findViewById(R.id.chart_view_layout);
        chart = findViewById(R.id.chart1);

        /*格式化图表*/
        chart.setDrawGridBackground(false);
        // The chart is display-only, with no description, legend, left axis, x-axis, dragging or
        // zoom. Only the right axis shows labels, with five of them.
        chart.getDescription().setEnabled(false);
        chart.setDrawBorders(false);
        chart.getLegend().setEnabled(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.getAxisLeft().setEnabled(false);
        chart.getAxisRight().setDrawAxisLine(false);
        chart.getAxisRight().setDrawGridLines(false);
        chart.getAxisRight().setLabelCount(5);
        chart.getXAxis().setEnabled(false);
        chart.getXAxis().setDrawAxisLine(false);
        chart.getLegend().setEnabled(false);
        chart.getAxisRight().setTextColor(getResources().getColor(R.color.chart_y_label_color));
        chart.setPinchZoom(false);
        // Started last, so every field that bindReport writes to is already assigned when the
        // result arrives.
        startLoadTask();
    }

    /**
     * Called after the report is bound. Each mode sets which bottom button shows, its text, the
     * banner image and the rank badge. No other value is expected from computeAccelMode, so no
     * default branch is needed.
     */
    private void updateBottomButtons() {
        switch (accelMode) {
            case 0: {
                bottomRedButton.setVisibility(View.VISIBLE);
                bottomRedButton.setText(R.string.single_game_acc_report_register_mode);
                bottomNormalButton.setVisibility(View.GONE);
                bottomImage.setVisibility(View.VISIBLE);
                Drawable drawable = getDrawable(R.drawable.banner_7day);
                bottomImage.setImageDrawable(drawable);
                /* 修改测速区域右上角图标*/
                Drawable drawable1 = getDrawable(R.drawable.single_game_acc_report_rating_b);
                rankView.setImageDrawable(drawable1);
            }
            break;
            case 1: {
                bottomRedButton.setVisibility(View.VISIBLE);
                bottomRedButton.setText(R.string.acc_simulate_data_text);
                bottomNormalButton.setVisibility(View.GONE);
                bottomImage.setVisibility(View.VISIBLE);
                Drawable drawable1 = getDrawable(R.drawable.banner_professional);
                bottomImage.setImageDrawable(drawable1);
               /* 修改测速区域右上角图标*/
                Drawable drawable = getDrawable(R.drawable.single_game_acc_report_rating_b);
                rankView.setImageDrawable(drawable);
            }
            break;
            case 2: {
                bottomRedButton.setVisibility(View.GONE);
                bottomNormalButton.setVisibility(View.VISIBLE);
                bottomNormalButton.setText(R.string.action_bar_activity_web_share);
                bottomImage.setVisibility(View.GONE);
               /* 修改测速区域右上角图标*/
                Drawable drawable = getDrawable(ActivityAccelMode.getCurrentModeOrdinal() != AccelSettings.AccelMode.ACCEL_MODE_STABLE.ordinal()
                        ? R.drawable.single_game_acc_report_rating_s : R.drawable.single_game_acc_report_rating_a);
                rankView.setImageDrawable(drawable);
            }
            break;
            case 3: {
                bottomRedButton.setVisibility(View.VISIBLE);
                bottomRedButton.setText(R.string.single_game_acc_report_pay);
                bottomNormalButton.setVisibility(View.GONE);
                bottomImage.setVisibility(View.VISIBLE);
                Drawable drawable1 = getDrawable(R.drawable.banner_professional);
                bottomImage.setImageDrawable(drawable1);
               /* 修改测速区域右上角图标*/
                Drawable drawable = getDrawable(R.drawable.single_game_acc_report_rating_b);
                rankView.setImageDrawable(drawable);
            }
            break;
        }
    }

    /**
     * Passes ranks 0 to 99 through unchanged. Anything else, such as -1 or 120, is replaced by a
     * random number from UiUtils.randomInt(50, 99).
     */
    private String formatPercent(int rank) {
        if (rank >= 0 && rank <= 99) {
            return rank + "";
        } else {
            return UiUtils.randomInt(50, 99) + "";
        }
    }

    /* 根据数据显示内容*/
    private void onReportLoaded(final RankedItem report) {
        // Single hop so the task can reach bindReport through the activity reference.
        bindReport(report);
    }

    /**
     * A sortTime of zero or less shows the blank placeholder and returns early. In that case the
     * average delay texts set in createDataSet keep their layout defaults.
     */
    private void updateChart(RankedItem reportFetched) {
//        如果没有使用加速,则不显示折线图
        if (reportFetched.getSortTime() > 0) {
            chartViewLayout.setVisibility(View.VISIBLE);
            chartBlankView.setVisibility(View.GONE);
        } else {
            chartBlankView.setVisibility(View.VISIBLE);
            chartViewLayout.setVisibility(View.GONE);
            return;
        }

        LineDataSet set1, set2;
        List<ILineDataSet> dataSets = new ArrayList<>();
        // Primary ids become the "after" line and secondary ids the "before" line. Either may be
        // null, and the chart then draws only the one that is present.
        if (reportFetched.getPrimaryIds() != null) {
            set1 = createDataSet(reportFetched.getPrimaryIds(), true);
            dataSets.add(set1);
        }
        if (reportFetched.getSecondaryIds() != null) {
            set2 = createDataSet(reportFetched.getSecondaryIds(), false);
            dataSets.add(set2);
        }
        LineData data = new LineData(dataSets);
        chart.setData(data);
        chart.invalidate();
    }

    /**
     * Turns a list of delays into chart entries, with the x value as the index and the y value as
     * the delay. It also sums the values to set the matching average text as a side effect. For
     * example, [30, 40, 50] gives points (0,30), (1,40), (2,50) and an average of 120 / 3 = 40.0.
     */
    private LineDataSet createDataSet(ArrayList<Integer> ids, boolean isAfter) {
        ArrayList<Entry> values = new ArrayList<>();
        int i = 0, sum = 0;
        for (Integer value : ids) {
            values.add(new Entry(i, value));
            sum += value;
            i++;
        }
        // Both sets share this label, but the legend is disabled in onCreate, so it is never
        // shown.
        LineDataSet set = new LineDataSet(values, "afterDelay ");
        set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        /*去除连接点描绘*/
        set.setDrawCircles(false);
        set.setDrawFilled(true);
        set.setDrawValues(false);
        /*去除点击点描绘*/
        set.setHighlightEnabled(false);
        set.setFillAlpha(50);
        /*去除水平辅助线描绘*/
        set.setDrawHorizontalHighlightIndicator(false);
        if (isAfter) {
            // Multiplying by 1f forces float division, so the format string gets a fractional
            // average instead of a truncated int.
            accAfterAvgDelay.setText(String.format(UiUtils.getStringRes(this, R.string.text_avg_acc_after), 1f * sum / ids.size()));
            set.setColor(getResources().getColor(R.color.after_delay_line_color));
            Drawable drawable = getDrawable(R.drawable.after_delay_gradient_color);
            set.setFillDrawable(drawable);
        } else {
            accBeforeAvgDelay.setText(String.format(UiUtils.getStringRes(this, R.string.text_avg_acc_before), 1f * sum / ids.size()));
            set.setColor(getResources().getColor(R.color.befor_delay_line_color));
            Drawable drawable = getDrawable(R.drawable.befor_delay_gradient_color);
            set.setFillDrawable(drawable);
        }
        return set;
    }

    /* 开启异步线程执行计算*/
    private void startLoadTask() {
        // Runs on the shared TaskExecutors executor instead of AsyncTask's default serial
        // executor.
        this.loadTask = new ReportLoadTask(this);
        loadTask.executeOnExecutor(TaskExecutors.getExecutor());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent _data) {
        super.onActivityResult(requestCode, resultCode, _data);
    }

    /**
     * A logged-out user gets the AccountGate login prompt plus a stat event. A logged-in user only
     * sees a toast.
     */
    private void handleVipClick() {
        if (!AccountManager.isLoggedIn()) {
            AccountGate.resetPrompt(this);
            StatReporter.reportEvent(this, StatReporter.StatEvent.ACCELERATION_REPORT_BEFORE_GETVIP_CLICK);
        } else {
            UiUtils.showToastRes(R.string.single_game_acc_gotten_vip_toast);
        }
    }

    @Override
    public void onClick(View v) {
        // The red button and the banner share branches, except in mode 3. There the red button
        // opens the VIP store, while the banner opens ActivityAccelMode like mode 1. Mode 2 has no
        // branch here because both views are hidden in that mode.
        switch (v.getId()) {
            case R.id.bottom_red_button: {
                switch (accelMode) {
                    case 0:
                        handleVipClick();
                        break;
                    case 1:
                        UiUtils.startActivity(this, ActivityAccelMode.class);
                        StatReporter.reportEvent(this, StatReporter.StatEvent.ACCELERATION_REPORT_BEFORE_MODE_CLICK);
                        break;
                    case 3:
                        UiUtils.startActivity(this, ActivityVip.class);
                        StatReporter.reportEvent(this, StatReporter.StatEvent.ACCELERATION_REPORT_BEFORE_RENEWAL_CLICK);
                        break;
                }
            }
            break;
            case R.id.bottom_normal_button: {
                StatReporter.reportEvent(this, StatReporter.StatEvent.ACCELERATION_REPORT_BEFORE_SHARE_CLICK);
                ShareDialog.createShareDialog(this, ShareSource.SHARE_FROM_REPORT);
            }
            break;
            case R.id.bottom_image:
                switch (accelMode) {
                    case 0:
                        handleVipClick();
                        break;
                    case 1:
                    case 3:
                        UiUtils.startActivity(this, ActivityAccelMode.class);
                        StatReporter.reportEvent(this, StatReporter.StatEvent.ACCELERATION_REPORT_BEFORE_MODE_CLICK);
                        break;
                }
                break;
        }
    }

    /**
     * Cancelling the task stops onPostExecute from running, so no view is touched after destroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null if onCreate ended before startLoadTask.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    /*报告数据异步线程,子线程计算*/
    public static class ReportLoadTask extends AsyncTask<Void, Void, RankedItem> {

        /**
         * A static class with a weak reference, so a running parse does not keep a finished
         * activity in memory.
         */
        private final WeakReference<ActivitySingleGameAccReport> reportRef;

        public ReportLoadTask(ActivitySingleGameAccReport activity) {
            this.reportRef = new WeakReference<>(activity);
        }

        /**
         * Checks liveness and cancellation before parsing and again before summarizing, to avoid
         * the heavier step once the screen is gone. Each early exit returns null, which showReport
         * ignores.
         */
        @Override
        protected RankedItem doInBackground(Void... unused) {
            Activity activity = reportRef.get();
            if (UiUtils.isActivityGone(activity)) {
                return null;
            }
            if (isCancelled()) {
                return null;
            }
            // The cast is needed because the reference is read into a plain Activity above. It
            // holds because the constructor only accepts ActivitySingleGameAccReport.
            List<AccReport> list = AccelEffectManager.parseEffects(((ActivitySingleGameAccReport) activity).reportBody);
            if (isCancelled()) {
                return null;
            }
            return AccelEffectManager.summarize(list);
        }

        @Override
        protected void onPostExecute(RankedItem report) {
            showReport(report);
        }

        /**
         * Runs on the main thread. It drops a null summary, and also drops any result whose
         * activity was collected or is finishing.
         */
        protected void showReport(RankedItem reportFetched) {
            if (reportFetched == null) {
                return;
            }
            ActivitySingleGameAccReport activity = reportRef.get();
            if (UiUtils.isActivityGone(activity)) {
                return;
            }
            activity.onReportLoaded(reportFetched);
        }
    }

    /**
     * Public entry point that fills every report view. It must run on the main thread, after
     * onCreate has bound the views, because it also drives the chart, buttons and analytics.
     */
    public void bindReport(RankedItem reportFetched) {
        Drawable defaultDrawable = getResources().getDrawable(R.drawable.game_list_loading_icon);
        // The summary string serves as the icon source for Glide. If it is empty, the loading
        // drawable is used directly instead of starting a request.
        if (TextUtils.isEmpty(reportFetched.getSummary())) {
            gameIcon.setGameIcon(defaultDrawable);
        } else {
            final RequestOptions options = new RequestOptions()
                    .placeholder(defaultDrawable)
                    .error(defaultDrawable);
            final AccRepoGameAdapter.AccRepoIconTarget target
                    = new AccRepoGameAdapter.AccRepoIconTarget(gameIcon);
            // Passes the target to the icon view before loading so the icon view holds the request
            // that loads into it.
            gameIcon.setGlideTarget(target);
            // Runtime exceptions from starting the Glide load are swallowed, so bindReport always
            // reaches the text, chart and button updates below.
            try {
                Glide.with(gameIcon.getContext())
                        .load(reportFetched.getSummary().trim())
                        .apply(options)
                        .into(target);
            } catch (RuntimeException ex) {
                // icon loading failures are ignored
            }
        }
        // The rank goes into the lag count view after formatPercent clamps or randomizes it.
        lagCount.setText(formatPercent(reportFetched.getRank()));
        losePackageRate.setText(AccelEffectManager.formatAvgDelay(reportFetched.getWeight()));
        gameName.setText(reportFetched.getName());
        // Without accelerated time, the duration view keeps its layout text. For example, a
        // sortTime of 180000 ms is converted by UiUtils.msToMinutes before being formatted into
        // R.string.text_min.
        if (reportFetched.getSortTime() > 0) {
            accTime.setText(String.format(getString(R.string.text_min),
                    UiUtils.msToMinutes(reportFetched.getSortTime())));
        }
        updateChart(reportFetched);
        updateBottomButtons();
        trackReport(reportFetched.getName());
    }

    /**
     * Reports one ACCELERATION_REPORT_BEFORE_IN event. The mode is mapped to a type string, and
     * the game name is sent with it.
     */
    private void trackReport(String gameName) {
        Map<String, String> params = new HashMap<>(1);
        String type;
        switch (accelMode) {
            case 0:
                type = "register";
                break;
            case 1:
                type = "switchMode";
                break;
            case 2:
                type = "share";
                break;
            case 3:
                type = "renewal";
                break;
            default:
                // Unreachable with the current computeAccelMode, which returns only 0 to 3.
                type = null;
        }
        params.put("type", type);
        params.put("gameName", gameName);
        StatReporter.reportEventWithMap(this, StatReporter.StatEvent.ACCELERATION_REPORT_BEFORE_IN, params);
    }

    /**
     * The order of checks matters, and the first match wins. Not logged in anywhere gives 0.
     * Logged in only in ConfigManager gives 1. Logged in but without VIP or free status gives 3. A
     * non-ORDINARY accel mode gives 2. Everything else, meaning a VIP user still on ORDINARY, also
     * gives 1, which prompts a mode switch.
     */
    private int computeAccelMode() {
        ConfigManager config = ConfigManager.getInstance();
        if (!config.isLogined() && !AccountManager.isLoggedIn()) {
            return 0;
        } else if (!AccountManager.isLoggedIn()) {
            return 1;
        } else if (!UserIdentifier.isVipOrFree()) {
            return 3;
        } else if (ActivityAccelMode.getCurrentModeOrdinal() != AccelSettings.AccelMode.ACCEL_MODE_ORDINARY.ordinal()) {
            return 2;
        } else {
            return 1;
        }
    }
}
