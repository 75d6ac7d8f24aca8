/*
 * Shows a summary of a week of accelerated sessions: a total count, game icons, per-mode success
 * rate and delay, and average packet loss and lag. onCreate binds every view and renders an empty
 * ReportData, so the no-content layout shows first. loadReport then starts LoadReportTask when it
 * finds a non-zero report time. The task builds a ReportData off the main thread from
 * AccelEffectManager's week data and hands it to showReport. showReport fills the three mode
 * panels through one shared showModeStats. Destroying the screen cancels the task, and the task
 * holds the activity only weakly.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.AccReport;
import cn.valnetia.gamemaster.data.AccelEffectManager;
import cn.valnetia.gamemaster.dialog.ShareDialog;
import cn.valnetia.gamemaster.notice.NoticeManager;
import cn.valnetia.gamemaster.security.AlarmScheduler;
import cn.valnetia.gamemaster.share.ShareSource;
import cn.valnetia.gamemaster.ui.adapter.GameIconAdapter2;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.RoundView;

import com.dalvolin.common.task.TaskExecutors;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnClickListener itself, so the single onClick below handles all four buttons
 * registered in setClickListeners.
 */
public class ActivityAccEffectReport extends ActivityBase implements View.OnClickListener {

    /**
     * Running totals for one acceleration mode, filled by LoadReportTask. count takes every
     * session of the mode, while totalCount, successCount and delaySum take only sessions with a
     * positive average delay, so count can exceed totalCount.
     */
    public static class ModeStats {
        public int count;
        public int successCount;
        public int totalCount;
        public int delaySum;
        public int lagCount;
        public int disconnectCount;

        /**
         * successCount is a sum of per-session percentages, so integer division gives their
         * truncated mean: gains of 50 and 75 over 2 sessions give 125 / 2 = 62. Zero measured
         * sessions returns 0 instead of dividing by zero.
         */
        public int getSuccessRate() {
            if (totalCount == 0){
                return 0;
            }
            return  successCount / totalCount;
        }

        /**
         * Truncated mean delay of the measured sessions, for example 30 and 45 give 75 / 2 = 37;
         * returns 0 when no session was measured.
         */
        public int getAverageDelay() {
            if (totalCount == 0){
                return 0;
            }
            return delaySum / totalCount;
        }

        /**
         * Ignores count and totalCount, so a mode whose sessions all had zero gain, zero delay and
         * no lags counts as having no data and shows its no-data text.
         */
        public boolean hasData(){
            return successCount != 0 || delaySum != 0 || lagCount != 0 || disconnectCount != 0;
        }
    }

    /**
     * Result of one report load. gameId carries the fromWhich time and decides the title, and an
     * accCount of 0 makes showReport show the no-content layout.
     */
    public static class ReportData {
        /**
         * Maps a report key to its icon URL; a repeated key keeps only the last URL put.
         */
        public Map<String, String> gameIcons = new HashMap<>();
        public int accCount;
        public ModeStats ordinaryMode = new ModeStats();
        public ModeStats stableMode = new ModeStats();
        public ModeStats athleticsMode = new ModeStats();
        public int lagCount;
        public int packetCount;
        public int lossPacketCount;
        public long gameId = 0;

        /**
         * Each session adds 100 to packetCount and its loss percent to lossPacketCount, so this is
         * the mean loss as a fraction. Sessions at 4 and 6 percent give 10 / 200 = 0.05, and no
         * sessions give 0.
         */
        public float getAvgLossRate(){
           return packetCount == 0 ? 0 : ((float)lossPacketCount / packetCount);
        }
    }

    /**
     * Created on first use by showGameIcons, then reused.
     */
    private RecyclerView accGameIcon;

    private TextView titleText;
    private TextView totalAccCount;
    private TextView losePackageRate;

    private TextView lagCountText;

    private ViewGroup contentLayout;
    private ViewGroup noContentLayout;

    private ViewGroup ordinaryLayout;
    private ViewGroup ordinaryDetailLayout;
    private TextView ordinaryAccCount;
    private RoundView ordinaryPercentCircle;
    private TextView ordinaryPercent;
    private TextView ordinaryAccTimeDelayEffect;
    private TextView ordinaryAccTimeDelayBefore;
    private TextView ordinaryAccTimeDelayAfter;

    private TextView ordinaryNoAccTx;

    private ViewGroup stableLayout;
    private ViewGroup stableDetailLayout;
    private TextView stableAccCount;
    private RoundView stablePercentCircle;
    private TextView stablePercent;
    private TextView stableAccTimeDelayEffect;
    private TextView stableAccTimeDelayBefore;
    private TextView stableAccTimeDelayAfter;

    private TextView stableNoAccTx;

    private ViewGroup athleticsLayout;
    private ViewGroup athleticsDetailLayout;
    private TextView athleticsAccCount;
    private RoundView athleticsPercentCircle;
    private TextView athleticsPercent;
    private TextView athleticsAccTimeDelayEffect;
    private TextView athleticsAccTimeDelayBefore;
    private TextView athleticsAccTimeDelayAfter;

    private TextView athleticsNoAccTx;

    private ViewGroup lossPacketLayout;

    private ViewGroup checkedShareLayout;

    /**
     * Kept so onDestroy can cancel it; stays null when no report time was found.
     */
    private LoadReportTask loadTask;

    private static String dalvolinDataTag = "DalvolinData";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_effect_report);
        // bindViews must run before loadReport because the task's result is drawn into these
        // views. bindViews also renders an empty report, so the screen starts in its no-content
        // state.
        bindViews();
        setClickListeners();
        loadReport();
        //界面沉浸式
        applyStatusBarColor(this, getResources().getColor(R.color.color_game_10));
    }

    /**
     * 设置顶部状态栏颜色
     *
     * @param activity 需要设置的activity
     * @param color    状态栏颜色值
     */
    public void applyStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // The light status bar flag needs API 23, so older versions keep the theme's bar. The
        // draw-bar-backgrounds flag must be set and the translucent flag cleared for
        // setStatusBarColor to take effect. setSystemUiVisibility replaces the whole flag set on
        // the decor view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(color);
            //设置状态栏字体颜色
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    private void bindViews() {
        titleText = (TextView) findViewById(R.id.acc_report_title);
        contentLayout = (ViewGroup) findViewById(R.id.acc_effect_report_content_layout);
        noContentLayout = (ViewGroup) findViewById(R.id.acc_effect_report_no_content_layout);
        totalAccCount = (TextView) findViewById(R.id.total_acc_count);

        ordinaryLayout = (ViewGroup) findViewById(R.id.ordinary_layout);
        ordinaryDetailLayout = (ViewGroup) findViewById(R.id.ordinary_detail_layout);
        ordinaryAccCount = (TextView) findViewById(R.id.ordinary_acc_count);
        ordinaryPercentCircle = (RoundView) findViewById(R.id.ordinary_percent_circle);
        ordinaryPercent = (TextView) findViewById(R.id.ordinary_percent);
        ordinaryAccTimeDelayEffect = (TextView) findViewById(R.id.ordinary_acc_time_delay_effect);
        ordinaryAccTimeDelayBefore = (TextView) findViewById(R.id.ordinary_acc_time_delay_before);
        ordinaryAccTimeDelayAfter = (TextView) findViewById(R.id.ordinary_acc_time_delay_after);

        ordinaryNoAccTx = (TextView) findViewById(R.id.ordinary_no_acc_enough_or_support_tx);

        stableLayout = (ViewGroup) findViewById(R.id.stable_layout);
        stableDetailLayout = (ViewGroup) findViewById(R.id.stable_detail_layout);
        stableAccCount = (TextView) findViewById(R.id.stable_acc_count);
        stablePercentCircle = (RoundView) findViewById(R.id.stable_percent_circle);
        stablePercent = (TextView) findViewById(R.id.stable_percent);
        stableAccTimeDelayEffect = (TextView) findViewById(R.id.stable_acc_time_delay_effect);
        stableAccTimeDelayBefore = (TextView) findViewById(R.id.stable_acc_time_delay_before);
        stableAccTimeDelayAfter = (TextView) findViewById(R.id.stable_acc_time_delay_after);

        stableNoAccTx = (TextView) findViewById(R.id.stable_no_acc_enough_or_support_tx);

        athleticsLayout = (ViewGroup) findViewById(R.id.athletics_layout);
        athleticsDetailLayout = (ViewGroup) findViewById(R.id.athletics_detail_layout);
        athleticsAccCount = (TextView) findViewById(R.id.athletics_acc_count);
        athleticsPercentCircle = (RoundView) findViewById(R.id.athletics_percent_circle);
        athleticsPercent = (TextView) findViewById(R.id.athletics_percent);
        athleticsAccTimeDelayEffect = (TextView) findViewById(R.id.athletics_acc_time_delay_effect);
        athleticsAccTimeDelayBefore = (TextView) findViewById(R.id.athletics_acc_time_delay_before);
        athleticsAccTimeDelayAfter = (TextView) findViewById(R.id.athletics_acc_time_delay_after);

        athleticsNoAccTx = (TextView) findViewById(R.id.athletics_no_acc_enough_or_support_tx);

        lossPacketLayout = (ViewGroup) findViewById(R.id.loss_packet_lagcount_layout);
        losePackageRate = (TextView) findViewById(R.id.lose_package_rate);
        lagCountText = (TextView) findViewById(R.id.lag_count);

        checkedShareLayout = (ViewGroup) findViewById(R.id.checked_share_layout);

        // Draws a blank ReportData with accCount 0, so the no-content layout shows until the task
        // returns, or for good if no task is started.
        showReport(new ReportData());
    }

    /**
     * A null report leaves every view as it was.
     */
    private void showReport(ReportData data) {
        if (data == null) {
            return;
        }
        Resources res = getResources();
        // gameId holds the fromWhich time, and AlarmScheduler.isActiveAt on it picks one of the
        // two title strings.
        titleText.setText(res.getString(AlarmScheduler.isActiveAt(data.gameId) ? R.string.text_acc_report_title : R.string.text_acc_report_weekly_title));
        // With no counted session, all stats are hidden; this also covers a week whose records
        // were all skipped by the task.
        if (data.accCount == 0) {
            contentLayout.setVisibility(View.GONE);
            noContentLayout.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.VISIBLE);
            noContentLayout.setVisibility(View.GONE);
            showGameIcons(data);
            totalAccCount.setText(String.format(res.getString(R.string.text_acc_count), data.accCount));
            // Computed once across all three modes. It gates the loss/lag row and the share area
            // below, independent of which mode panels showModeStats hides.
            boolean hasData = (data.ordinaryMode.hasData() || data.stableMode.hasData() || data.athleticsMode.hasData());
            //普通
            showModeStats(data.ordinaryMode,
                    ordinaryLayout,
                    ordinaryDetailLayout,
                    ordinaryAccCount,
                    ordinaryPercentCircle,
                    ordinaryPercent,
                    ordinaryAccTimeDelayEffect,
                    ordinaryAccTimeDelayBefore,
                    ordinaryAccTimeDelayAfter,
                    ordinaryNoAccTx);
            //稳定
            showModeStats(data.stableMode,
                    stableLayout,
                    stableDetailLayout,
                    stableAccCount,
                    stablePercentCircle,
                    stablePercent,
                    stableAccTimeDelayEffect,
                    stableAccTimeDelayBefore,
                    stableAccTimeDelayAfter,
                    stableNoAccTx);
            //竞技
            showModeStats(data.athleticsMode,
                    athleticsLayout,
                    athleticsDetailLayout,
                    athleticsAccCount,
                    athleticsPercentCircle,
                    athleticsPercent,
                    athleticsAccTimeDelayEffect,
                    athleticsAccTimeDelayBefore,
                    athleticsAccTimeDelayAfter,
                    athleticsNoAccTx);

            if (hasData) {
                lossPacketLayout.setVisibility(View.VISIBLE);
                // getAvgLossRate returns a fraction, not a percent, so the format string receives
                // for example 0.05 for a 5 percent mean loss.
                losePackageRate.setText(String.format(res.getString(R.string.text_avg_loss_packet), data.getAvgLossRate()));
                lagCountText.setText(String.format(res.getString(R.string.text_total_lag_count), data.lagCount));

                checkedShareLayout.setVisibility(View.VISIBLE);

            } else {
                lossPacketLayout.setVisibility(View.GONE);
                checkedShareLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows each distinct icon URL once, so two keys sharing a URL give a single icon. The order
     * follows the HashMap's iteration and is not fixed.
     */
    private void showGameIcons(ReportData data) {
        if (data == null) {
            return;
        }
        // The RecyclerView and its horizontal layout manager are set up once; later calls only
        // replace the adapter.
        if (accGameIcon == null) {
            accGameIcon = (RecyclerView) findViewById(R.id.acc_game_icon);
            LinearLayoutManager manager = new LinearLayoutManager(this);
            accGameIcon.setLayoutManager(manager);
            manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        }
        ArrayList<String> iconList = new ArrayList<>();
        for (String iconName : data.gameIcons.keySet()) {
            String icon = data.gameIcons.get(iconName);
            if (!iconList.contains(icon)) {
                iconList.add(icon);
            }
        }
        accGameIcon.setAdapter(new GameIconAdapter2(getApplicationContext(), iconList));
    }

    /**
     * Fills one mode panel in one of three states. A count of 0 hides the panel. Sessions without
     * measured data show only the count and noAccDataView. Otherwise the circle, percent and
     * delays are shown. The ordinary, stable and athletics panels all pass their own views to this
     * method.
     */
    private void showModeStats(ModeStats modeData,
                               ViewGroup root,
                               ViewGroup detailRoot,
                               TextView accStatCount,
                               RoundView circleView,
                               TextView percentView,
                               TextView timeEffectView,
                               TextView beforeDataView,
                               TextView afterDataView,
                               TextView noAccDataView) {
        Resources res = getResources();
        if (modeData.count == 0) {
            root.setVisibility(View.GONE);
        } else {
            root.setVisibility(View.VISIBLE);
            accStatCount.setText(String.format(res.getString(R.string.text_acc_mode_count), modeData.count));
            if (!modeData.hasData()) {
                detailRoot.setVisibility(View.GONE);
                noAccDataView.setVisibility(View.VISIBLE);
                return;
            }
            detailRoot.setVisibility(View.VISIBLE);
            noAccDataView.setVisibility(View.GONE);

            circleView.setPercentage(modeData.getSuccessRate());
            SpannableString spannableString = new SpannableString(modeData.getSuccessRate() + "%");
            // Only the trailing percent sign is shrunk: for a rate of 62 the text is "62%" with
            // length 3, so the span covers index 2 to 3.
            int index = spannableString.length();
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.4f); //0.4f表示默认字体大小的0.4倍
            spannableString.setSpan(sizeSpan, index -1, index, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            percentView.setText(spannableString);

            // Example: a rate of 75 and a mean delay of 30 give a before-delay of 30 / 0.25 = 120.
            // The effect shown is then 120 - 30 = 90, with 120 as the before text and 30 as the
            // after text.
            int delayBefore = calcDelayBefore(modeData.getSuccessRate(), modeData.getAverageDelay());
            timeEffectView.setText((delayBefore - modeData.getAverageDelay()) + "");
            beforeDataView.setText(String.format(res.getString(R.string.text_acc_before_data), delayBefore));
            afterDataView.setText(String.format(res.getString(R.string.text_acc_after_data), modeData.getAverageDelay()));
        }
    }

    /**
     * The share button is hidden while UiUtils.isFeatureTwoOn() is true, but it keeps its
     * listener.
     */
    private void setClickListeners() {
        findViewById(R.id.acc_report_close).setOnClickListener(this);
        findViewById(R.id.repo_checked).setOnClickListener(this);
        View shareView = findViewById(R.id.repo_share);
        shareView.setVisibility(UiUtils.isFeatureTwoOn() ? View.GONE : View.VISIBLE);
        shareView.setOnClickListener(this);
        findViewById(R.id.go_acc).setOnClickListener(this);
    }

    /**
     * The report time comes from the intent extra, or from NoticeManager.findExtra() when the
     * extra is absent. A value that parseLongOr cannot read becomes 0, and 0 starts no task, which
     * leaves the empty report on screen.
     */
    private void loadReport() {
        String fromWhich = getIntent().getStringExtra("cn.valnetia.gamemaster.intent.from.which");
        if (fromWhich == null) {
            fromWhich = NoticeManager.getInstance().findExtra();
        }
        long longFromWhich = UiUtils.parseLongOr(fromWhich, 0);
        if (longFromWhich != 0) {
            loadTask = new LoadReportTask(this, longFromWhich);
            // Runs on the executor that TaskExecutors provides instead of AsyncTask's default one.
            loadTask.executeOnExecutor(TaskExecutors.getExecutor());
        }
    }


    /**
     * A static nested class reaches the activity only through a WeakReference, so a pending load
     * does not keep a finished activity reachable; each step checks that reference first.
     */
    public static class LoadReportTask extends AsyncTask<Object, Object, Object> {

        private final WeakReference<ActivityAccEffectReport> reportRef;

        private final long fromWhich;

        public LoadReportTask(ActivityAccEffectReport report, long fromWhich) {
            reportRef = new WeakReference<>(report);
            this.fromWhich = fromWhich;
        }

        /**
         * Sums the sessions recorded on the 7 days before fromWhich, the time of the report's notice,
         * as the week report reads them. A mode's rate is the mean gain (PCTOfAcce) of its measured
         * sessions and its delay their mean AvgTimeDelay; a loss rate in percent counts as lost
         * packets out of 100. No record tells of a disconnect.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // An activity that has been collected yields null, which onPostExecute ignores.
            ActivityAccEffectReport activity = reportRef.get();
            if (activity == null) {
                return null;
            }
            Map<String, List<AccReport>> maps = AccelEffectManager.getInstance().loadWeekData(activity.getApplicationContext(), fromWhich);
            ReportData data = new ReportData();
            data.gameId = fromWhich;
            // Missing week data still returns a report, with accCount 0, so showReport shows the
            // no-content layout.
            if (maps == null) {
                return data;
            }
            // Array order maps getAccMode() values 0, 1 and 2 to the ordinary, stable and
            // athletics modes; the bounds check below drops any other value.
            ModeStats[] modes = {data.ordinaryMode, data.stableMode, data.athleticsMode};
            for (List<AccReport> list : maps.values()) {
                for (AccReport report : list) {
                    // 12188 marks the placeholder written when a session starts, not a session's effect.
                    if (12188 == report.getReturnCode() || report.getAccMode() < 0 || report.getAccMode() >= modes.length) {
                        continue;
                    }
                    ModeStats mode = modes[report.getAccMode()];
                    // Every kept record counts toward the total and its mode, whether or not it
                    // has a measured delay.
                    data.accCount++;
                    mode.count++;
                    data.gameIcons.put(report.getKey(), report.getIconUrl());
                    // Only sessions with a positive average delay feed the rate and delay means,
                    // so unmeasured sessions do not pull those means toward 0.
                    if (report.getAvgTimeDelay() > 0) {
                        mode.totalCount++;
                        mode.successCount += report.getPctOfAcc();
                        mode.delaySum += report.getAvgTimeDelay();
                    }
                    // Lags and packet loss are added for every kept session, measured or not.
                    mode.lagCount += report.getLagCount();
                    data.lagCount += report.getLagCount();
                    data.packetCount += 100;
                    data.lossPacketCount += report.getPacketLossRate();
                }
            }
            return data;
        }

        @Override
        protected void onPostExecute(Object o) {
            // onPostExecute runs on the main thread, so showReport may touch views here; a task
            // cancelled in onDestroy does not reach this method.
            ActivityAccEffectReport activity = reportRef.get();
            if (o == null || activity == null) {
                return;
            }
            ReportData data = (ReportData) o;
            activity.showReport(data);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // repo_checked and acc_report_close both end the screen. go_acc opens ActivityMain through
        // UiUtils.startActivityWithFrom with the "extra_no_acc_repo_data" tag.
        switch (v.getId()) {
            case R.id.repo_checked:
            case R.id.acc_report_close:
                finish();
                break;
            case R.id.repo_share: {
                ShareDialog.createShareDialog(this, ShareSource.SHARE_FROM_REPORT);
            }
            break;
            case R.id.go_acc:
                UiUtils.startActivityWithFrom(this, ActivityMain.class, "extra_no_acc_repo_data");
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the background load and keeps onPostExecute from drawing into
        // this destroyed activity.
        if (null != loadTask) {
            loadTask.cancel(true);
        }

    }

    // 由加速后延迟和百分比效果推算加速前延迟
    private int calcDelayBefore(int percent, int delayAfter) {
        // Treats delayAfter as the remaining (1 - percent/100) share of the earlier delay, so
        // percent 50 and delayAfter 60 give 60 / 0.5 = 120. Percent 100 returns 0 instead of
        // dividing by zero. The int cast truncates, so percent 25 and delayAfter 50 give 66.67,
        // shown as 66.
        float rate = percent / 100.0f;
        if (rate == 1.0f) {
            return 0;
        }
        return (int) (delayAfter / (1.0f - rate));
    }

}
