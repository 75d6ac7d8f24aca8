/*
 * Shows an acceleration report for a weekly ("week", the default) or next-day ("morrow") report
 * type, taken from the "report_type" intent extra. onCreate finds the views and sets up the delay
 * chart, then loadReportData reads a game id and, if it is non-zero, starts ReportLoadTask on a
 * shared executor. The task loads the data in the background, turns each list of reports into one
 * RankedItem and sorts them. It then hands the list back to the activity, which stores it and uses
 * updateViewsByType to pick one of four layouts. Picking a game in the horizontal list redraws the
 * chart for that game, and the buttons lead to the share, login, mode or home screens while
 * reporting stat events.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccReport;
import cn.valnetia.gamemaster.data.AccelEffectManager;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.RankedItem;
import cn.valnetia.gamemaster.dialog.ShareDialog;
import cn.valnetia.gamemaster.notice.NoticeManager;
import cn.valnetia.gamemaster.security.AccountGate;
import cn.valnetia.gamemaster.share.ShareSource;
import cn.valnetia.gamemaster.ui.adapter.AccRepoGameAdapter;
import cn.valnetia.gamemaster.ui.gamelist.FragmentH5Game;
import cn.valnetia.gamemaster.ui.image.StatusBarHelper;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.user.LoginHelper2;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.dalvolin.common.task.TaskExecutors;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own click listener and the adapter's item listener, so onClick and
 * onItemClick receive all user input on this screen.
 */
public class ActivityAccReport extends ActivityBase implements View.OnClickListener, AccRepoGameAdapter.OnGameItemClickListener {

    /**
     * Holds "week" or "morrow" after onCreate, because an empty extra falls back to "week"; any
     * other value makes updateViewsByType change nothing.
     */
    private String reportType;
    private RecyclerView gameRecyclerView;
    /**
     * Set only by ReportLoadTask; it is null when the loaded map was null or empty.
     */
    private List<RankedItem> reportList;
    private AccRepoGameAdapter reportAdapter;
    private ReportLoadTask reportTask;
    private View accModeView, topOverSeaView, bottomOverSeaView, chartBlankView;
    private View chartLayout;
    private ImageView topShareView;
    private TextView beforeDelayAvgView, afterDelayAvgView, losePackageRateView, totalAccTimeView, lagCountView, bottomRedButton, bottomNormalButton;
    /**
     * Parsed in loadReportData, where 0 means no usable id and no load. It also seeds the fallback
     * figures in formatLagCount and formatLosePackageRate.
     */
    private long gameId;
    private LineChart delayChart;
    private View chartSimulateView;
    private View bottomSpaceView;
    /**
     * Assigned only when the week share path opens a dialog; onResume asks it to dismiss any
     * pending state.
     */
    private ShareDialog shareHelper;
    /**
     * This is static, so every instance shares it; onClick sets it to "btn" or "pic" before a
     * share starts.
     */
    public static String clickSource = "pic";//为了做一个记录

    public String getReportType() {
        return reportType;
    }

    public void setReportList(List<RankedItem> reportList) {
        this.reportList = reportList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_report);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.activity_acc_bg_color)));
        StatusBarHelper.setStatusBarColor(this, getResources().getColor(R.color.activity_acc_bg_color));
        this.reportType = getIntent().getStringExtra("report_type");
        if(TextUtils.isEmpty(reportType)) {
            this.reportType = "week";
        }
        setTitle("morrow".equals(reportType) ? R.string.acc_day_report_title : R.string.acc_week_report_title);
        this.gameRecyclerView = findViewById(R.id.acc_game_recycler_view);
        this.beforeDelayAvgView = findViewById(R.id.acc_befor_avg_delay);
        this.afterDelayAvgView = findViewById(R.id.acc_after_avg_delay);
        this.losePackageRateView = findViewById(R.id.lose_package_rate);
        this.totalAccTimeView = findViewById(R.id.all_game_total_acc_time);
        this.lagCountView = findViewById(R.id.lag_count);
        this.accModeView = findViewById(R.id.go_acc_mode);
        this.topShareView = findViewById(R.id.top_share_view);
        // This first visibility depends on the feature flag, but every show* method later sets it
        // again explicitly.
        topShareView.setVisibility(UiUtils.isFeatureTwoOn() ? View.GONE : View.VISIBLE);
        this.topOverSeaView = findViewById(R.id.top_over_sea);
        this.bottomOverSeaView = findViewById(R.id.bottom_over_sea);
        this.bottomRedButton = findViewById(R.id.bottom_red_button);
        bottomRedButton.setVisibility(UiUtils.isFeatureTwoOn() ? View.GONE : View.VISIBLE);
        this.bottomNormalButton = findViewById(R.id.bottom_normal_button);
        this.bottomSpaceView = findViewById(R.id.bottom_space);
        topShareView.setOnClickListener(this);
        accModeView.setOnClickListener(this);
        // Both over-sea blocks contain a child with the same id, so one case in onClick handles a
        // tap on either block.
        bottomOverSeaView.findViewById(R.id.over_sea_click_part).setOnClickListener(this);
        topOverSeaView.findViewById(R.id.over_sea_click_part).setOnClickListener(this);
        bottomRedButton.setOnClickListener(this);
        bottomNormalButton.setOnClickListener(this);
        chartBlankView = findViewById(R.id.chart_blank_view);
        chartLayout = findViewById(R.id.chart_view_layout);
        chartSimulateView = findViewById(R.id.acc_report_chart_simulate_view);
        delayChart = findViewById(R.id.chart1);
        // The chart is display-only: no drag, zoom, legend, description, X axis or left axis, and
        // the right axis shows five labels without its line or grid.
        delayChart.setDrawGridBackground(false);
        delayChart.getDescription().setEnabled(false);
        delayChart.setDrawBorders(false);
        delayChart.getLegend().setEnabled(false);
        delayChart.setDragEnabled(false);
        delayChart.setScaleEnabled(false);
        delayChart.getAxisLeft().setEnabled(false);
        delayChart.getAxisRight().setDrawAxisLine(false);
        delayChart.getAxisRight().setDrawGridLines(false);
        delayChart.getAxisRight().setLabelCount(5);
        delayChart.getXAxis().setEnabled(false);
        delayChart.getXAxis().setDrawAxisLine(false);
        delayChart.getLegend().setEnabled(false);
        delayChart.getAxisRight().setTextColor(getResources().getColor(R.color.chart_y_label_color));
        delayChart.setPinchZoom(false);
        // This runs after every view is found, because the task result writes to them; with a zero
        // game id no layout method is ever called.
        loadReportData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When a next-day report is resumed while logged in, the logged-in layout is applied again
        // without a reload; no stat event is sent on this path.
        if(reportType.equals("morrow") && AccountManager.isLoggedIn()) {
            showMorrowLoggedInView();
        }
        if (shareHelper != null) {
            shareHelper.dismissPendingIfNeeded();
        }
    }

    /**
     * Requires a non-empty list, because the first item (the first after sorting) fills the chart.
     * The totals are summed over all items.
     */
    private void showWeekReport(List<RankedItem> reportList) {
        //顶部现在是分享的内容
        topShareView.setVisibility(View.VISIBLE);
        topShareView.setImageDrawable(getDrawable(R.drawable.report_banner_pic_share_vip_small));
        //其他内容和布局是否显示
        topOverSeaView.setVisibility(View.GONE);
        totalAccTimeView.setVisibility(View.VISIBLE);
        gameRecyclerView.setVisibility(View.VISIBLE);
        chartSimulateView.setVisibility(View.GONE);
        //最下面的一排是分享按钮
        bottomOverSeaView.setVisibility(View.VISIBLE);
        bottomRedButton.setVisibility(View.VISIBLE);
        bottomRedButton.setText(R.string.acc_week_report_bottom_button_text);
        bottomNormalButton.setVisibility(View.GONE);
        bottomSpaceView.setVisibility(View.GONE);
        //其他的数值
        int totalCount = 0;
        long totalAccTime = 0;
        float totalLossRate = 0;
        for(RankedItem item : reportList) {
            totalAccTime += item.getSortTime();
            totalCount += item.getRank();
            totalLossRate += item.getWeight();
        }
        // When there is no acceleration time at all, both figures show "0" rather than the
        // gameId-based fallbacks.
        lagCountView.setText(totalAccTime == 0 ? "0" : formatLagCount(totalCount));
        losePackageRateView.setText(totalAccTime == 0 ? "0" : formatLosePackageRate(totalLossRate));
        long accTimeInMinutes = UiUtils.msToMinutes(totalAccTime);
        // For example, 90 total minutes is shown as 90 minutes and "30%".
        totalAccTimeView.setText(String.format(getString(R.string.acc_total_time), accTimeInMinutes, formatAccTimePercent(accTimeInMinutes)));
        //更新线图
        updateChart(reportList.get(0));
        //显示游戏列表
        initGameList(reportList);
        //统计总加速时长和游戏数量
        Map<String, String> gameStatMap = new HashMap<>(2);
        // The stat event gets a duration bucket rather than the raw milliseconds, and the game
        // count is read from the field that onReportsLoaded has just set.
        gameStatMap.put("totalDuration", formatTotalDuration(totalAccTime));
        gameStatMap.put("gameNumber", "" + this.reportList.size());
        StatReporter.reportEventWithMap(this, StatReporter.StatEvent.WEEKREPORT_FULL_PAGE_IN, gameStatMap);
    }

    /**
     * The week layout with no data shows fixed sample figures (87 and 0.6) over the simulated
     * chart, and the red button offers points instead of a share.
     */
    private void showWeekEmptyView() {
        topShareView.setVisibility(View.VISIBLE);
        topShareView.setImageDrawable(getDrawable(R.drawable.report_top_share_big_view));
        topOverSeaView.setVisibility(View.VISIBLE);
        totalAccTimeView.setVisibility(View.GONE);
        gameRecyclerView.setVisibility(View.GONE);
        chartLayout.setVisibility(View.GONE);
        chartBlankView.setVisibility(View.GONE);
        chartSimulateView.setVisibility(View.VISIBLE);
        lagCountView.setText("87");
        losePackageRateView.setText("0.6");
        bottomOverSeaView.setVisibility(View.GONE);
        bottomRedButton.setVisibility(View.VISIBLE);
        bottomRedButton.setText(R.string.week_report_bottom_button_obtain_point);
        bottomNormalButton.setVisibility(View.GONE);
        bottomSpaceView.setVisibility(View.GONE);
        StatReporter.reportEvent(this, StatReporter.StatEvent.WEEKREPORT_LOW_PAGE_IN);
    }

    /**
     * Shows the normal button and the spacer in place of the red button and the share picture. It
     * sends no stat event itself, because onResume also calls it.
     */
    private void showMorrowLoggedInView() {
        topShareView.setVisibility(View.GONE);
        topOverSeaView.setVisibility(View.VISIBLE);
        totalAccTimeView.setVisibility(View.GONE);
        gameRecyclerView.setVisibility(View.GONE);
        chartLayout.setVisibility(View.GONE);
        chartBlankView.setVisibility(View.GONE);
        chartSimulateView.setVisibility(View.VISIBLE);
        lagCountView.setText("87");
        losePackageRateView.setText("0.6");
        bottomOverSeaView.setVisibility(View.GONE);
        bottomRedButton.setVisibility(View.GONE);
        bottomNormalButton.setVisibility(View.VISIBLE);
        bottomSpaceView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the same sample figures as the empty week layout, but with the VIP banner and a red
     * button that leads to the account prompt.
     */
    private void showMorrowLoggedOutView() {
        topShareView.setVisibility(View.VISIBLE);
        topShareView.setImageDrawable(getDrawable(R.drawable.report_banner_pic_vip));
        topOverSeaView.setVisibility(View.GONE);
        totalAccTimeView.setVisibility(View.GONE);
        gameRecyclerView.setVisibility(View.GONE);
        chartLayout.setVisibility(View.GONE);
        chartBlankView.setVisibility(View.GONE);
        chartSimulateView.setVisibility(View.VISIBLE);
        lagCountView.setText("87");
        losePackageRateView.setText("0.6");
        bottomOverSeaView.setVisibility(View.GONE);
        bottomRedButton.setVisibility(View.VISIBLE);
        bottomRedButton.setText(R.string.text_bottom_red_get_vip);
        bottomNormalButton.setVisibility(View.GONE);
        bottomSpaceView.setVisibility(View.GONE);
        StatReporter.reportEvent(this, StatReporter.StatEvent.NEXTDAYREPORT_NOLOGIN_PAGE_IN);
    }


    /**
     * A count from 1 to 99 is shown as it is; any other value is replaced with gameId % 50 + 50,
     * so gameId 1234 gives 34 + 50 = "84".
     */
    private String formatLagCount(int totalCount) {
        if(totalCount >= 1 && totalCount <= 99) {
            return totalCount + "";
        }
        //超出范围时用 gameId 生成一个 50~99 的值
        long randomResult = gameId % 50 + 50;
        return String.valueOf(randomResult);
    }

    /**
     * A rate in (0, 1] is shown with one decimal place. Any other rate becomes (gameId % 5 + 1) *
     * 0.1, so gameId 1234 gives 5 * 0.1 = "0.5".
     */
    private String formatLosePackageRate(float originRate) {
        DecimalFormat format = new DecimalFormat("0.0");
        if(originRate <= 0.0f || originRate > 1.0f) {
            return format.format((gameId % 5 + 1) * 0.1);
        }
        return format.format(originRate);
    }

    //根据类型更新不同的视图
    private void updateViewsByType(List<RankedItem> reportList, String reportType) {
        // A week report chooses its layout by whether the list has items; a next-day report
        // ignores the list and chooses by login state.
        if(reportType.equals("week")) {
            if(reportList != null && reportList.size() > 0) {
                showWeekReport(reportList);
            } else {
                showWeekEmptyView();
            }
        } else if(reportType.equals("morrow")) {
            if(AccountManager.isLoggedIn()) {
                showMorrowLoggedInView();
                StatReporter.reportEvent(this, StatReporter.StatEvent.NEXTDAYREPORT_LOGIN_PAGE_IN);
            } else {
                showMorrowLoggedOutView();
            }
        }
    }


    /**
     * Maps minutes to a percentage with integer division. 0–149 gives m/3, so 90 gives 30. 150–224
     * gives (m-150)/5*2+50, so 200 gives 70. 225–325 gives (m-225)/5+80, so 325 gives 100. Every
     * other value, including negatives, keeps 99.
     */
    private String formatAccTimePercent(long accTimeInMinutes) {
        long result = 99;
        if(accTimeInMinutes >= 0 && accTimeInMinutes < 150) {
            result = accTimeInMinutes / 3;
        } else if(accTimeInMinutes < 225) {
            result = (accTimeInMinutes - 150) / 5 * 2 + 50;
        } else if(accTimeInMinutes >= 225 && accTimeInMinutes <= 325) {
            result = (accTimeInMinutes - 225) / 5 + 80;
        }
        return result + "%";
    }

    //更新线图
    private void updateChart(RankedItem reportItem) {
        //注入数据。
        if(reportItem.getSortTime() > 0) {
            this.chartLayout.setVisibility(View.VISIBLE);
            this.chartBlankView.setVisibility(View.GONE);
            List<ILineDataSet> lineDataSets = new ArrayList<>();
            if(reportItem.getPrimaryIds() != null) {
                lineDataSets.add(createDataSet(reportItem.getPrimaryIds(), true));
            }
            if(reportItem.getSecondaryIds() != null) {
                lineDataSets.add(createDataSet(reportItem.getSecondaryIds(), false));
            }
            LineData lineData = new LineData(lineDataSets);
            delayChart.setData(lineData);
            delayChart.invalidate();
        } else {
            this.chartBlankView.setVisibility(View.VISIBLE);
            this.chartLayout.setVisibility(View.GONE);
        }
    }

    //创建线图的data
    private LineDataSet createDataSet(ArrayList<Integer> delayValues, boolean isSelected) {
        // Index i becomes x and the delay becomes y, and the average is total / size as a float;
        // for example, [40, 60, 80] gives points (0,40), (1,60), (2,80) and 60.0.
        List<Entry> values = new ArrayList<>();
        int totalValue = 0;
        int index = 0;
        for (Integer delay : delayValues) {
            values.add(new Entry(index, delay));
            totalValue += delay;
            index++;
        }
        // The label is never shown, because the legend is disabled in onCreate.
        LineDataSet set1 = new LineDataSet(values, "afterDelay ");
        set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set1.setDrawCircles(false);
        set1.setDrawFilled(true);
        set1.setDrawValues(false);
        set1.setHighlightEnabled(false);
        // The fill opacity is 50 out of 255, so the gradient under the curve is faint.
        set1.setFillAlpha(50);
        set1.setDrawHorizontalHighlightIndicator(false);
        if(isSelected) {
            afterDelayAvgView.setText(String.format(UiUtils.getStringRes(this, R.string.text_avg_acc_after), (float)totalValue/delayValues.size()));
            set1.setColor(getResources().getColor(R.color.after_delay_line_color));
            set1.setFillDrawable(getDrawable(R.drawable.after_delay_gradient_color));
        } else {
            beforeDelayAvgView.setText(String.format(UiUtils.getStringRes(this, R.string.text_avg_acc_before), (float)totalValue/delayValues.size()));
            set1.setColor(getResources().getColor(R.color.befor_delay_line_color));
            set1.setFillDrawable(getDrawable(R.drawable.befor_delay_gradient_color));
        }
        return set1;
    }

    private void loadReportData() {
        // The id string comes from the intent extra, or from NoticeManager when the extra is
        // absent; a string that cannot be parsed becomes 0.
        final String which = getIntent().getStringExtra("cn.valnetia.gamemaster.intent.from.which");
        gameId = UiUtils.parseLongOr((which != null) ? which : NoticeManager.getInstance().findExtra(), 0L);
        if (gameId != 0) {
            // The task is kept so that onDestroy can cancel it.
            this.reportTask = new ReportLoadTask(this, gameId);
            this.reportTask.executeOnExecutor(TaskExecutors.getExecutor());
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each call makes a new adapter over the given list, and onItemClick later reads the items
     * back from that adapter.
     */
    private void initGameList(List<RankedItem> list) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        this.gameRecyclerView.setLayoutManager(layoutManager);
        this.reportAdapter = new AccRepoGameAdapter(getApplicationContext(), list);
        this.reportAdapter.setOnItemClickListener(this);
        this.gameRecyclerView.setAdapter(this.reportAdapter);
    }

    /**
     * With data, this opens the share dialog and keeps it for onResume. Without data, a logged-in
     * user gets requestLogin(true) and a logged-out user gets the account prompt.
     */
    private void handleShareAction() {
        if(hasReportData()) {
            this.shareHelper = ShareDialog.createShareDialog(this, ShareSource.SHARE_FROM_REPORT);
        } else {
            if (AccountManager.isLoggedIn()) {
                LoginHelper2.requestLogin(true);
            } else {
                AccountGate.resetPrompt(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_acc_mode:
                UiUtils.startActivity(this, ActivityAccelMode.class);
                proModeClick();
                break;

            // Within the morrow type, the red button is visible only in the logged-out layout, so
            // this branch always goes to the account prompt.
            case R.id.bottom_red_button://红色按钮
                clickSource = "btn";
                if(reportType.equals("week")) {
                    handleShareAction();
                } else if(reportType.equals("morrow")) {
                    AccountGate.resetPrompt(this);
                    StatReporter.reportEvent(this, StatReporter.StatEvent.NEXTDAYREPORT_NOLOGIN_REGISTER_CLICK);
                }
                break;
            // This button is visible only in the logged-in next-day layout; it opens the main
            // screen with a from marker and closes this one.
            case R.id.bottom_normal_button:
                UiUtils.startActivityWithFrom(this, ActivityMain.class, "extra_no_acc_repo_data");
                StatReporter.reportEvent(this, StatReporter.StatEvent.NEXTDAYREPORT_LOGIN_ACCELERATE_CLICK);
                finish();
                break;
            case R.id.top_share_view:
                clickSource = "pic";
                if(reportType.equals("week")) {
                    handleShareAction();
                } else if(reportType.equals("morrow")) {
                    // This dialog is not stored in shareHelper, so onResume does not dismiss it.
                    if (AccountManager.isLoggedIn()) {
                       ShareDialog.createShareDialog(this, ShareSource.SHARE_FROM_REPORT);
                    } else {
                        AccountGate.resetPrompt(this);
                    }
                }
                break;
            case R.id.over_sea_click_part:
                // If adjustTabIndex moves the request away from tab 1, the home screen opens on
                // the H5 fragment's default page instead of page 1.
                final int whichID = ActivityMain.adjustTabIndex(this, 1);
                final int subId = (1 != whichID) ? FragmentH5Game.defaultPageId : 1;
                ActivityMain.jumpToHome(this, whichID, subId, FragmentH5Game.EntrySource.ACC_REPORT);
                reportDownloadClick();
                this.finish();
                break;
        }
    }



    public boolean hasReportData() {
        return (this.reportList != null && this.reportList.size() > 0);
    }


    private void reportDownloadClick() {
        // The week event names tell the full layout from the empty one by whether report data
        // exists; every other type reports the logged-in next-day event.
        if("week".equals(reportType)) {
            StatReporter.reportEvent(this, hasReportData() ? StatReporter.StatEvent.WEEKREPORT_FULL_DOWNLOADGAME_CLICK : StatReporter.StatEvent.WEEKREPORT_LOW_DOWNLOADGAME_CLICK);
        } else {
            StatReporter.reportEvent(this, StatReporter.StatEvent.NEXTDAYREPORT_LOGIN_DOWNLOADGAME_CLICK);
        }
    }

    private void proModeClick() {
        // A week report always sends the LOW event here, even when the full layout is shown.
        if("week".equals(reportType)) {
            StatReporter.reportEvent(this, StatReporter.StatEvent.WEEKREPORT_LOW_PROMODE_CLICK);
        } else {
            StatReporter.reportEvent(this, AccountManager.isLoggedIn() ? StatReporter.StatEvent.NEXTDAYREPORT_LOGIN_PROMODE_CLICK : StatReporter.StatEvent.NEXTDAYREPORT_NOLOGIN_PROMODE_CLICK);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling makes queryReports stop at its isCancelled checks, and AsyncTask skips
        // onPostExecute for a cancelled task.
        if (reportTask != null) {
            reportTask.cancel(true);
        }
    }

    @Override
    public void onItemClick(int position) {
        // The position indexes the adapter's list, which is the one passed to initGameList.
        List<RankedItem> list = reportAdapter.getGames();
        RankedItem reportItem = list.get(position);
        this.updateChart(reportItem);
        this.reportAdapter.setSelectedPosition(position);
        this.reportAdapter.notifyDataSetChanged();
        //统计，看了哪些游戏
        Map<String, String> gameClickMap = new HashMap<>(3);
        gameClickMap.put("gameName", reportItem.getName());
        gameClickMap.put("duration", formatDuration(reportItem.getSortTime()));
        // "false" marks a game with no acceleration time, which is also the case where updateChart
        // shows the blank view.
        gameClickMap.put("isthereData", reportItem.getSortTime() == 0 ? "false" : "true");
        StatReporter.reportEventWithMap(this, StatReporter.StatEvent.WEEKREPORT_FULL_GAME_CLICK, gameClickMap);
    }

    /**
     * The thresholds are milliseconds: 3,000,000 is 50 min, 9,000,000 is 150, 13,500,000 is 225
     * and 19,500,000 is 325, the same bands as formatAccTimePercent.
     */
    private String formatTotalDuration(long totalTime) {
        if(totalTime < 3000000) {
            return "<50min";
        } else if(totalTime < 9000000) {
            return "50-150min";
        } else if(totalTime < 13500000) {
            return "150-225min";
        } else if(totalTime < 19500000) {
            return "225-325min";
        } else {
            return ">325min";
        }
    }

    /**
     * The thresholds are milliseconds: 600,000 is 10 min, 6,000,000 is 100 and 12,000,000 is 200.
     */
    private String formatDuration(long duration) {
        if(duration < 600000) {
            return "<10min";
        } else if(duration < 6000000) {
            return "10-100min";
        } else if(duration < 12000000) {
            return "100-200min";
        } else {
            return ">200min";
        }
    }

    /**
     * The class is static and reaches the activity only through a weak reference, so a running
     * load does not keep a destroyed activity alive.
     */
    public static class ReportLoadTask extends AsyncTask<Void, Void, List<RankedItem>> {

        private final WeakReference<ActivityAccReport> activityRef;
        private final long reportGameId;

        public ReportLoadTask(ActivityAccReport activity, long gameId) {
            this.activityRef = new WeakReference<>(activity);
            this.reportGameId = gameId;
        }

        @Override
        protected List<RankedItem> doInBackground(Void... params) {
            return this.queryReports(params);
        }

        @Override
        protected void onPostExecute(List<RankedItem> reps) {
            this.onReportsLoaded(reps);
        }

        protected List<RankedItem> queryReports(Void... params) {
            Activity activity = activityRef.get();
            // Returns null if the activity is gone or the task was cancelled, both before and
            // after the slow load.
            if (UiUtils.isActivityGone(activity) || isCancelled()) {
                return null;
            }
            final Context context = activity.getApplicationContext();
            // Data is loaded with the application context, not the activity.
            final Map<String, List<AccReport>> maps = AccelEffectManager.getInstance().loadWeekData(context, reportGameId);
            if (isCancelled()) {
                return null;
            }
            return buildSortedReports(maps);
        }

        /**
         * A null list reaches updateViewsByType, which shows the empty layout for a week report.
         */
        protected void onReportsLoaded(List<RankedItem> reportList) {
            ActivityAccReport activity = activityRef.get();
            if (UiUtils.isActivityGone(activity)) {
                return;
            }
            activity.setReportList(reportList);
            activity.updateViewsByType(reportList, activity.getReportType());
        }

        private List<RankedItem> buildSortedReports(Map<String, List<AccReport>> items) {
            // A null or empty map gives null rather than an empty list. Otherwise each value list
            // is summarized into one item, and the items are sorted by RankedItem's natural order.
            if (items == null || items.size() <= 0) {
                return null;
            }
            List<RankedItem> results = new ArrayList<>();
            for (List<AccReport> reports : items.values()) {
                RankedItem reportItem = AccelEffectManager.summarize(reports);
                results.add(reportItem);
            }
            if (results.size() > 0) {
                Collections.sort(results);
            }
            return results;
        }

    }

}
