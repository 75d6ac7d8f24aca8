/*
 * Shows the outcome of a game network diagnosis: it reads every figure from the shared
 * DiagnoseManager singleton and turns it into a headline suggestion, a numbered suggestion list,
 * two delay summaries, per-network detail rows and a line chart of delay samples. onCreate
 * inflates the layout, finds all views and configures the chart, then bindData sets the two test
 * flags and fills each section from them. The flags wifiTestEnabled and mobileTestEnabled are the
 * shared state that decides which sections are shown, which averages feed the text and which
 * series are drawn. A statistics event with bucketed delays is reported once per bind, and the
 * feedback, retry and back actions leave for the help page or the diagnosis screen.
 */
package cn.valnetia.gamemaster.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.DiagnoseManager;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.Web;
import cn.valnetia.gamemaster.ui.view.detectInternet.DiagnoseResultItem;
import cn.valnetia.gamemaster.ui.view.detectInternet.MobileNetDiagnosisView;
import cn.valnetia.gamemaster.ui.view.detectInternet.SuggestAdapter;
import cn.valnetia.gamemaster.ui.view.detectInternet.SuggestItem;
import cn.valnetia.gamemaster.ui.view.detectInternet.WifiDiagnosisView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.dalvolin.file.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * 游戏加速网络诊断-> 网络诊断结果页面
 */

public class ActivityGameSpeedDiagnoseResult extends ActivityCenterTitleBase implements View.OnClickListener {

    /**
     * View references found in initViews; they are null until then, so every bind method must run
     * after it.
     */
    private WifiDiagnosisView wifiDiagnosisView;
    private MobileNetDiagnosisView mobileNetDiagnosisView;
    private LineChart udpDataChart;
    private TextView mainSuggestText;
    private TextView wifiDelayText;
    private TextView mobileNetDelayText;
    private RecyclerView suggestList;
    private ImageView gameIcon;
    private TextView gameNameText;
    private View wifiLabelLayout;
    private View mobileLabelLayout;
    private TextView mobileLabelText;
    private TextView wifiDelayTitle;
    private View wifiDelayDetailLayout;
    /**
     * Detail rows for the WiFi section, filled only when wifiTestEnabled is true.
     */
    private DiagnoseResultItem routerDelayItem;
    private DiagnoseResultItem broadbandExportItem;
    private DiagnoseResultItem wifiNetworkDelayItem;
    private DiagnoseResultItem wifiSignalItem;
    private DiagnoseResultItem wifiShareItem;
    private TextView mobileDelayTitle;
    private View mobileDelayDetailLayout;
    /**
     * Detail rows for the mobile section, filled only when mobileTestEnabled is true.
     */
    private DiagnoseResultItem baseStationDelayItem;
    private DiagnoseResultItem mobileNetworkDelayItem;
    private DiagnoseResultItem mobileSignalItem;
    /**
     * Its visibility is set here from isWifiConnected and set again from the same check in
     * showSuggestions.
     */
    private TextView overseaAlertText;

    /**
     * 已测试WiFi延迟
     */
    private boolean wifiTestEnabled;
    /**
     * 已测试移动网延迟
     */
    private boolean mobileTestEnabled;

    /**
     * Order matters: setContentView must come before initViews so findViewById can resolve, and
     * initViews must come before bindData because bindData writes into the fields it assigns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_speed_diagnose_result);

        initViews();
        bindData();
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    private void initViews() {
        gameIcon = (ImageView) findViewById(R.id.img_game_icon);
        gameNameText = (TextView) findViewById(R.id.text_game_name);
        mainSuggestText = (TextView) findViewById(R.id.text_main_suggest);
        overseaAlertText = (TextView) findViewById(R.id.text_oversea_game_alert);
        // 海外游戏提示
        int visibility;
        // The oversea alert is shown only while DiagnoseManager reports a WiFi connection, and is
        // gone otherwise.
        if (DiagnoseManager.getInstance().isWifiConnected()) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        UiUtils.setVisibilityIfChanged(overseaAlertText, visibility);
        wifiDelayText = (TextView) findViewById(R.id.text_wifi_delay);
        mobileNetDelayText = (TextView) findViewById(R.id.text_mobile_net_delay);
        suggestList = (RecyclerView) findViewById(R.id.recycle_view_suggest);
        wifiDiagnosisView = (WifiDiagnosisView) findViewById(R.id.wifi_diagnosis_view);
        mobileNetDiagnosisView = (MobileNetDiagnosisView) findViewById(R.id.mobile_net_diagnosis_view);
        wifiLabelLayout = findViewById(R.id.chart_wifi_label_layout);
        mobileLabelLayout = findViewById(R.id.chart_mobile_label_layout);
        mobileLabelText = (TextView) findViewById(R.id.chart_mobile_label);
        udpDataChart = (LineChart) findViewById(R.id.udp_data_chart);
        wifiDelayTitle = (TextView) findViewById(R.id.text_wifi_delay_title);
        wifiDelayDetailLayout = findViewById(R.id.layout_wifi_delay_detail);
        routerDelayItem = (DiagnoseResultItem) findViewById(R.id.view_router_delay);
        broadbandExportItem = (DiagnoseResultItem) findViewById(R.id.view_broadband_export_delay);
        wifiNetworkDelayItem = (DiagnoseResultItem) findViewById(R.id.view_wifi_network_delay);
        wifiSignalItem = (DiagnoseResultItem) findViewById(R.id.view_wifi_signal_strength);
        wifiShareItem = (DiagnoseResultItem) findViewById(R.id.view_wifi_share_num);
        mobileDelayTitle = (TextView) findViewById(R.id.text_mobile_delay_title);
        mobileDelayDetailLayout = findViewById(R.id.layout_mobile_delay_detail);
        baseStationDelayItem = (DiagnoseResultItem) findViewById(R.id.view_base_station_delay);
        mobileNetworkDelayItem = (DiagnoseResultItem) findViewById(R.id.view_mobile_network_delay);
        mobileSignalItem = (DiagnoseResultItem) findViewById(R.id.view_mobile_signal_strength);

        // Both buttons route their clicks to onClick, which switches on the view id.
        findViewById(R.id.feedback_button).setOnClickListener(this);
        findViewById(R.id.retry_button).setOnClickListener(this);

        // initChart reads getMaxDelay, so DiagnoseManager must already hold results when the
        // activity is created.
        initChart();
    }

    private void initChart() {
        // The chart is set up as a static display: it has no grid background, description, border,
        // legend, drag or scale, and no X axis or right axis.
        udpDataChart.setDrawGridBackground(false);
        udpDataChart.getDescription().setEnabled(false);
        udpDataChart.setDrawBorders(false);
        //无图例
        udpDataChart.getLegend().setEnabled(false);
        // 禁止拖动
        udpDataChart.setDragEnabled(false);
        // 禁止缩放
        udpDataChart.setScaleEnabled(false);
        // 无数据时的展示文字
        udpDataChart.setNoDataText(getString(R.string.activity_game_speed_diagnosis_chart_no_data));
        //无x坐标轴
        udpDataChart.getXAxis().setEnabled(false);
        udpDataChart.getXAxis().setDrawAxisLine(false);
        //无右边坐标
        udpDataChart.getAxisRight().setEnabled(false);
        udpDataChart.getAxisLeft().setDrawAxisLine(false);
        // The left axis keeps dashed grid lines and six labels, and it draws no axis line.
        YAxis axisLeft = udpDataChart.getAxisLeft();
        axisLeft.setDrawGridLines(true);
        udpDataChart.getAxisLeft().setLabelCount(6);
        udpDataChart.getAxisLeft().setTextColor(getResources().getColor(R.color.chart_y_label_color));
        udpDataChart.getAxisLeft().enableGridDashedLine(10, 10, 0);
        // 是否订正纵坐标
        boolean isOver120 = DiagnoseManager.getInstance().getMaxDelay() < 120;
        LimitLine limitLine = new LimitLine(120f, "120");
        limitLine.setLabelPosition(isOver120 ? LimitLine.LimitLabelPosition.LEFT_BOTTOM : LimitLine.LimitLabelPosition.LEFT_TOP);
        limitLine.setLineWidth(2f);
        limitLine.setTextColor(getResources().getColor(R.color.color_C34E5C));
        limitLine.enableDashedLine(10, 10, 0);
        limitLine.setLineColor(getResources().getColor(R.color.color_C34E5C));
        // Clearing first keeps exactly one 120 line, even if this setup runs again on the same
        // chart.
        udpDataChart.getAxisLeft().removeAllLimitLines();

        udpDataChart.getAxisLeft().addLimitLine(limitLine);
        // Delays are drawn from zero upward, so the axis never goes negative.
        udpDataChart.getAxisLeft().setAxisMinimum(0f);
        if (isOver120) {
            udpDataChart.getAxisLeft().setAxisMaximum(120f);
        }
        //无图例
        udpDataChart.getLegend().setEnabled(false);
        udpDataChart.setPinchZoom(false);
    }

    private void bindData() {
        // The flags come from isMobileConnected and isWifiFrozen, and every later section is
        // shown, hidden or fed from them.
        this.wifiTestEnabled = DiagnoseManager.getInstance().isMobileConnected();
        this.mobileTestEnabled = DiagnoseManager.getInstance().isWifiFrozen();
        // The name shown comes from getSsid. If it is empty, the name view is hidden and keeps its
        // layout text.
        String gameName = DiagnoseManager.getInstance().getSsid();
        if (TextUtils.isEmpty(gameName)) {
            UiUtils.setVisibilityIfChanged(gameNameText, View.GONE);
        } else {
            gameNameText.setText(gameName);
        }
        String operator = DiagnoseManager.getInstance().getOperator();
        // The getOperator value is passed as the icon URL, both to loadGameIcon and to the WiFi
        // diagnosis view, together with the bitmap from getIcon.
        loadGameIcon(operator, DiagnoseManager.getInstance().getIcon());
        wifiDiagnosisView.loadNetworkImage(operator, DiagnoseManager.getInstance().getIcon());
        // These calls depend on the flags set above, and reportTestResult sends whatever those
        // flags allow.
        showSuggestions();
        updateDelayViews();
        reportTestResult();
    }


    private void reportTestResult() {
        // The map holds the game name plus up to two latency buckets; HashMap grows past its
        // initial capacity as needed.
        Map<String, String> keyAndValues = new HashMap<>(1);

        String gameName = DiagnoseManager.getInstance().getSsid();
        // A single space stands in for a missing name, so the "game" key is always present and not
        // empty.
        keyAndValues.put("game", TextUtils.isEmpty(gameName) ? " " : gameName);
        if (wifiTestEnabled) {
            // 使用区间上报WiFi网络延迟
            keyAndValues.put("wifiLag", formatLatencyRange(DiagnoseManager.getInstance().getWifiDelayGap()));
        }
        if (mobileTestEnabled) {
            // 使用区间上报移动网络延迟
            keyAndValues.put(DiagnoseManager.getInstance().getNetTypeLabel() + "Lag", formatLatencyRange(DiagnoseManager.getInstance().getMobileDelayGap()));
        }
        StatReporter.reportEventWithMap(this, StatReporter.StatEvent.NETWORK_DIAGNOSIS_TESTING_RESULT_IN, keyAndValues);
    }


    /**
     * 诊断建议
     */
    private void showSuggestions() {
        // The headline comes from getMainSuggestText, which uses the test flags and the averages.
        this.mainSuggestText.setText(getMainSuggestText());
        // 当前为wifi状态的情况下，重新设置是否显示海外游戏提示
        @SuppressWarnings("UnnecessaryLocalVariable")
        int visibility = DiagnoseManager.getInstance().isWifiConnected() ? View.VISIBLE : View.GONE;
        UiUtils.setVisibilityIfChanged(this.overseaAlertText, visibility);

        List<String> suggestList = buildSuggestions();

        List<SuggestItem> suggestItemList = new ArrayList<>();
        // Items are numbered from 1 in list order. After removeDuplicateSuggestions that order is
        // the HashSet's iteration order.
        for (int i = 0; i < suggestList.size(); i++) {
            suggestItemList.add(new SuggestItem(i + 1, suggestList.get(i)));
        }
        SuggestAdapter adapter = new SuggestAdapter(this, suggestItemList);
        // A new adapter and layout manager are set on every call, replacing any earlier list.
        this.suggestList.setLayoutManager(new LinearLayoutManager(this));
        this.suggestList.setAdapter(adapter);
    }

    /**
     * 获取主诊断建议
     *
     * @return 主诊断建议
     */
    @NonNull
    private String getMainSuggestText() {
        // isWifi only picks between the WiFi and mobile wording variants. Which samples are
        // measured depends on wifiTestEnabled instead.
        boolean isWifi = DiagnoseManager.getInstance().isWifiConnected();
        int latency;
        // The WiFi average is used when wifiTestEnabled is true; otherwise the mobile average is
        // used, even when mobileTestEnabled is false.
        if (wifiTestEnabled) {
            latency = DiagnoseManager.getInstance().getWifiAverageDelay();
        } else {
            latency = DiagnoseManager.getInstance().getMobileAverageDelay();
        }
        int bigDiff;
        if (wifiTestEnabled) {
            // The spike threshold is 1.5 times the average, using integer math. For example, an
            // average of 80 counts samples above 120, and 81 counts those above 121.
            bigDiff = DiagnoseManager.getInstance().countWifiAbove(latency * 3 / 2);
        } else {
            bigDiff = DiagnoseManager.getInstance().countMobileAbove(latency * 3 / 2);
        }
        // This counts samples above 100 ms from the same network. It only matters in the
        // low-latency branch.
        int over100 = wifiTestEnabled ? DiagnoseManager.getInstance().countWifiAbove(100) : DiagnoseManager.getInstance().countMobileAbove(100);
        int resId;
        // An average of zero or less means no usable result, so the generic suggest_0 text is
        // shown.
        if (latency <= 0) {
            resId = R.string.activity_game_speed_diagnosis_main_suggest_0;
        } else if (latency < 70) {
            // With an average below 70, even one sample over 100 picks the unstable variant. For
            // example, an average of 50 with 2 samples over 100 on WiFi gives suggest_9.
            if (over100 > 0) {
                resId = isWifi ? R.string.activity_game_speed_diagnosis_main_suggest_9 : R.string.activity_game_speed_diagnosis_main_suggest_5;
            } else {
                resId = isWifi ? R.string.activity_game_speed_diagnosis_main_suggest_10 : R.string.activity_game_speed_diagnosis_main_suggest_6;
            }
        } else if (latency <= 120) {
            // For averages from 70 to 120 inclusive: more than 3 spikes gives suggest_2, 1 to 3
            // spikes gives suggest_3, and no spikes gives the WiFi or mobile steady text.
            if (bigDiff > 3) {
                resId = R.string.activity_game_speed_diagnosis_main_suggest_2;
            } else if (bigDiff >= 1) {
                resId = R.string.activity_game_speed_diagnosis_main_suggest_3;
            } else {
                resId = isWifi ? R.string.activity_game_speed_diagnosis_main_suggest_8 : R.string.activity_game_speed_diagnosis_main_suggest_4;
            }
        } else {
            // Averages above 120 always give the high-delay headline, whatever the spike counts.
            resId = isWifi ? R.string.activity_game_speed_diagnosis_main_suggest_7 : R.string.activity_game_speed_diagnosis_main_suggest_1;
        }
        return getString(resId);
    }

    /**
     * 构建诊断条目
     *
     * @return 诊断条目列表
     */
    @NonNull
    private List<String> buildSuggestions() {
        List<String> suggest = new ArrayList<>();

        int wifi = DiagnoseManager.getInstance().getWifiAverageDelay();
        int otherNet = DiagnoseManager.getInstance().getMobileAverageDelay();

        // A network counts as tested only when its flag is set and its average is positive. An
        // average of 0 or below counts as untested even if the flag is true.
        boolean wifiAndMobileNetTested = wifiTestEnabled && wifi > 0 && mobileTestEnabled && otherNet > 0;
        boolean wifiTestedWithOnlyWifi = wifiTestEnabled && wifi > 0;
        boolean mobileTestedWithOnlyMobileNet = mobileTestEnabled && otherNet > 0;

        boolean wifi120Above = wifi > 120;
        boolean mobile120Above = otherNet > 120;

        // Checked in order: both networks, then WiFi alone, then mobile alone. The first match
        // wins, so if both are usable the single-network branches are never reached.
        if (wifiAndMobileNetTested) {
            if (!wifi120Above && !mobile120Above) {
                // wifi和移动网延迟均小于等于120
                suggest.add(getString(R.string.activity_game_speed_diagnosis_network_with_low_delay_suggest));
            } else if (wifi120Above && mobile120Above) {
                // wifi和移动网延迟均大于120
                suggest = buildDelaySuggestions(false, true, 120);
                suggest.addAll(buildDelaySuggestions(true, true, 120));
                removeDuplicateSuggestions(suggest, getString(R.string.activity_game_speed_diagnosis_network_with_high_delay_suggest));
            } else {
                // 一个网络类型延迟大于120，一个小于等于120
                suggest.add(String.format(getString(R.string.activity_game_speed_diagnosis_wifi_and_mobile_net_with_one_high_delay_suggest),
                        (int) (Math.min(DiagnoseManager.getInstance().getWifiAverageDelay(), DiagnoseManager.getInstance().getMobileAverageDelay()) * 0.8f)));
            }
        } else if (wifiTestedWithOnlyWifi) {
            // If the WiFi average is 120 or lower, this returns the single low-delay suggestion.
            suggest = buildDelaySuggestions(true, wifi120Above, 120);
        } else if (mobileTestedWithOnlyMobileNet) {
            suggest = buildDelaySuggestions(false, mobile120Above, 120);
        } else {
            // Neither network has a positive average, so only the error suggestion is shown.
            suggest.add(getString(R.string.activity_game_speed_diagnosis_result_error_suggest));
        }
        return suggest;
    }

    /**
     * Every duplicate in the list is removed, not only the given string; that string only decides
     * whether to skip the work when it is empty. The list is rebuilt from a HashSet, so it loses
     * its earlier order.
     */
    private void removeDuplicateSuggestions(@NonNull List<String> list, String suggest) {
        if (TextUtils.isEmpty(suggest)) {
            return;
        }
        HashSet<String> set = new HashSet<>(list);
        list.clear();
        list.addAll(set);
    }

    /**
     * 获取延迟诊断建议
     *
     * @param wifi      是否为wifi
     * @param highDelay 是否为高延迟
     * @param delay     延迟阈值
     * @return 建议列表
     */
    @NonNull
    private List<String> buildDelaySuggestions(boolean wifi, boolean highDelay, int delay) {
        // The threshold argument is compared against the gap and delay values below. Every caller
        // passes 120.
        List<String> suggest = new ArrayList<>();
        if (highDelay) {
            if (wifi) {
                suggest.add(getString(R.string.activity_game_speed_diagnosis_only_wifi_with_high_delay_suggest_1));
                // 设置信号弱的诊断建议
                if (DiagnoseManager.SignalLevel.WEAK == DiagnoseManager.getInstance().getWifiSignalLevel()) {
                    suggest.add(getString(R.string.activity_game_speed_diagnosis_only_wifi_with_high_delay_suggest_2));
                }
                // One comparison of getMobileDelay against the threshold controls both suggest_3
                // and suggest_5. suggest_4 goes between them when getWifiDelay is 10 or more.
                boolean overDelay = DiagnoseManager.getInstance().getMobileDelay() > delay;
                if (overDelay) {
                    suggest.add(getString(R.string.activity_game_speed_diagnosis_only_wifi_with_high_delay_suggest_3));
                }
                if (DiagnoseManager.getInstance().getWifiDelay() >= 10) {
                    suggest.add(getString(R.string.activity_game_speed_diagnosis_only_wifi_with_high_delay_suggest_4));
                }
                if (overDelay) {
                    suggest.add(getString(R.string.activity_game_speed_diagnosis_only_wifi_with_high_delay_suggest_5));
                }

                // The shared network-high-delay line is added when the WiFi delay gap exceeds the
                // threshold. The mobile branch has the same check.
                if (DiagnoseManager.getInstance().getWifiDelayGap() > delay) {
                    suggest.add(getString(R.string.activity_game_speed_diagnosis_network_with_high_delay_suggest));
                }
            } else {
                // On mobile, the weak-signal line is optional, but suggest_2 and suggest_3 are
                // always added.
                if (DiagnoseManager.SignalLevel.WEAK == DiagnoseManager.getInstance().getMobileSignalLevel()) {
                    suggest.add(getString(R.string.activity_game_speed_diagnosis_only_mobile_net_with_high_delay_suggest_1));
                }
                suggest.add(getString(R.string.activity_game_speed_diagnosis_only_mobile_net_with_high_delay_suggest_2));
                suggest.add(getString(R.string.activity_game_speed_diagnosis_only_mobile_net_with_high_delay_suggest_3));

                if (DiagnoseManager.getInstance().getMobileDelayGap() > delay) {
                    suggest.add(getString(R.string.activity_game_speed_diagnosis_network_with_high_delay_suggest));
                }
            }
        } else {
            // When the network is not high-delay, the result is the single low-delay line,
            // whichever network is asked for.
            suggest.add(getString(R.string.activity_game_speed_diagnosis_network_with_low_delay_suggest));
        }
        return suggest;
    }

    private void loadGameIcon(String iconUrl, Bitmap icon) {
        // The icon is sized to a 70dp square, converted to pixels for this screen.
        final int diameter = DensityUtils.dpToPx(this, 70);
        // With no URL, the provided bitmap is set directly with no network load. A null bitmap
        // clears the image.
        if (TextUtils.isEmpty(iconUrl)) {
            Bitmap b = UiUtils.scaleBitmap(icon,diameter,diameter);
            if (b==null) {
                UiUtils.loadScaledBitmap(
                        getResources(),
                        R.drawable.game_list_loading_icon,
                        diameter,
                        diameter);
            }
            gameIcon.setImageBitmap(icon);
        } else {
            // The target requests a bitmap of diameter by diameter. A failed load does nothing, so
            // the view keeps whatever it already shows.
            SimpleTarget<Bitmap> imgTarget = new SimpleTarget<Bitmap>(diameter, diameter) {
                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                }

                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    Log.d("DiagnoseResult", "onResourceReady");
                    // The callback arrives later from Glide, so it checks the view field before
                    // using it.
                    if (gameIcon != null) {
                        gameIcon.setImageBitmap(resource);
                    }
                }
            };
            try {
                // The URL is trimmed before loading. An existing bitmap is passed to the request
                // as the placeholder, and a runtime exception while starting the load is caught
                // and ignored.
                if (icon == null) {
                    Glide.with(this).asBitmap().load(iconUrl.trim()).into(imgTarget);
                } else {
                    BitmapDrawable placeholder = new BitmapDrawable(null, icon);
                    Glide.with(this).asBitmap().load(iconUrl.trim()).placeholder(placeholder).into(imgTarget);
                }
            } catch (RuntimeException e) {
            }
        }
    }

    /**
     * 绑定图标和和诊断信息
     */
    private void updateDelayViews() {
        // -1 is passed for an untested network, so formatDelay shows "--" for it.
        this.wifiDelayText.setText(formatDelay(this.wifiTestEnabled ? DiagnoseManager.getInstance().getWifiAverageDelay() : -1));
        this.mobileNetDelayText.setText(formatDelay(this.mobileTestEnabled ? DiagnoseManager.getInstance().getMobileAverageDelay() : -1));
        // The diagnosis views, chart and detail rows all read the same flags, so their order among
        // themselves does not matter.
        updateDiagnosisViews();
        updateChart();
        updateResultItems();
    }

    private void updateDiagnosisViews() {
        // Each diagnosis view is marked available from its flag. Result values are pushed only
        // into views that are available.
        this.wifiDiagnosisView.setAvailable(this.wifiTestEnabled);
        this.mobileNetDiagnosisView.setAvailable(this.mobileTestEnabled);

        if (this.wifiTestEnabled) {
            // The router slot gets getMobileDelay, the broadband export slot gets getAverageDelay
            // and the network slot gets getWifiDelayGap. updateResultItems feeds the same values
            // into the matching rows.
            wifiDiagnosisView.setRouterDelayResult(DiagnoseManager.getInstance().getMobileDelay());
            wifiDiagnosisView.setBroadbandExportResult(DiagnoseManager.getInstance().getAverageDelay());
            wifiDiagnosisView.setNetworkDelayResult(DiagnoseManager.getInstance().getWifiDelayGap());
        }

        if (this.mobileTestEnabled) {
            // The base station slot is fed from getRouterDelay, and the mobile network slot from
            // getMobileDelayGap.
            mobileNetDiagnosisView.setBaseStationDelayResult(DiagnoseManager.getInstance().getRouterDelay());
            mobileNetDiagnosisView.setNetworkDelayResult(DiagnoseManager.getInstance().getMobileDelayGap());
        }
    }

    private String formatDelay(int delay) {
        // Zero or negative values show as "--". For example, 0 gives "--" and 45 gives "45ms".
        return delay <= 0 ? "--" : delay + "ms";
    }

    private void updateChart() {
        ArrayList<ILineDataSet> lineDataSetList = new ArrayList<>();

        {
            // 根据当前测试网络类型显示指示器
            UiUtils.setVisibilityIfChanged(wifiLabelLayout, wifiTestEnabled ? View.VISIBLE : View.GONE);
            UiUtils.setVisibilityIfChanged(mobileLabelLayout, mobileTestEnabled ? View.VISIBLE : View.GONE);
        }

        if (wifiTestEnabled) {
            // A null data set means an empty or missing list, and it is left out of the chart.
            LineDataSet lineWifiDataSet = createLineDataSet(DiagnoseManager.getInstance().getWifiDelayList(), true);
            if (lineWifiDataSet != null) {
                lineDataSetList.add(lineWifiDataSet);
            }
        }

        if (mobileTestEnabled) {
            // The mobile legend label uses the same network type label as the stats key and the
            // section title.
            mobileLabelText.setText(DiagnoseManager.getInstance().getNetTypeLabel());

            LineDataSet lineMobileNetDataSet = createLineDataSet(DiagnoseManager.getInstance().getMobileDelayList(), false);
            if (lineMobileNetDataSet != null) {
                lineDataSetList.add(lineMobileNetDataSet);
            }
        }

        // setData is called only when at least one series exists. Otherwise the chart keeps its
        // no-data text.
        if (!lineDataSetList.isEmpty()) {
            LineData lineData = new LineData(lineDataSetList);
            udpDataChart.setData(lineData);
            udpDataChart.invalidate();
        }
    }

    private LineDataSet createLineDataSet(List<Integer> delayList, boolean isWifi) {
        // A null or empty list returns null, and the only caller checks for that before adding the
        // series.
        if (delayList != null && !delayList.isEmpty()) {
            int i = 0;
            ArrayList<Entry> entries = new ArrayList<>();
            for (Integer delay : delayList) {
                // The X values are sample indexes from 0, and the Y value is the delay. For
                // example, [30, 45] gives the points (0, 30) and (1, 45).
                entries.add(new Entry(i++, delay));

            }
            LineDataSet lineDataSet = new LineDataSet(entries, "udp delay");
            // The series is drawn as a smooth curve with no point markers, value labels or
            // highlight. Only its color tells WiFi from mobile.
            lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            lineDataSet.setDrawCircles(false);
            lineDataSet.setDrawValues(false);
            lineDataSet.setHighlightEnabled(false);
            lineDataSet.setDrawHorizontalHighlightIndicator(false);
            lineDataSet.setLineWidth(2f);
            int colorId = isWifi ? R.color.game_diagnose_chart_wifi_line_color : R.color.game_diagnose_chart_mobile_net_line_color;
            @SuppressWarnings("deprecation") int color = getResources().getColor(colorId);
            lineDataSet.setColor(color);
            return lineDataSet;
        }
        return null;
    }

    /**
     * 更新网络诊断结果列表
     */
    private void updateResultItems() {
        // The titles and detail layouts follow the same flags as the chart labels, so an untested
        // network's section is hidden.
        UiUtils.setVisibilityIfChanged(wifiDelayTitle, wifiTestEnabled ? View.VISIBLE : View.GONE);
        UiUtils.setVisibilityIfChanged(wifiDelayDetailLayout, wifiTestEnabled ? View.VISIBLE : View.GONE);
        UiUtils.setVisibilityIfChanged(mobileDelayTitle, mobileTestEnabled ? View.VISIBLE : View.GONE);
        UiUtils.setVisibilityIfChanged(mobileDelayDetailLayout, mobileTestEnabled ? View.VISIBLE : View.GONE);

        // WiFi 测试结果
        if (this.wifiTestEnabled) {
            this.routerDelayItem.setResult(DiagnoseManager.getInstance().getMobileDelay());
            this.broadbandExportItem.setResult(DiagnoseManager.getInstance().getAverageDelay());
            this.wifiNetworkDelayItem.setResult(DiagnoseManager.getInstance().getWifiDelayGap());
            // The signal rows take display text from DiagnoseManager, while the other rows take
            // numbers.
            this.wifiSignalItem.setResult(DiagnoseManager.getInstance().getWifiSignalText(this));
            this.wifiShareItem.setResult(DiagnoseManager.getInstance().getWifiDelay());
        }

        // 移动网络测试结果
        if (this.mobileTestEnabled) {
            // The mobile section title is replaced by the network type label at bind time.
            this.mobileDelayTitle.setText(DiagnoseManager.getInstance().getNetTypeLabel());
            this.baseStationDelayItem.setResult(DiagnoseManager.getInstance().getRouterDelay());
            this.mobileNetworkDelayItem.setResult(DiagnoseManager.getInstance().getMobileDelayGap());
            this.mobileSignalItem.setResult(DiagnoseManager.getInstance().getMobileSignalText(this));
        }

    }

    @Override
    public void onClick(View v) {
        // Each button first reports its stats event, then navigates. Any other id is ignored.
        switch (v.getId()) {
            case R.id.feedback_button:
                reportFeedbackClick();
                openHelpCenter();
                break;
            case R.id.retry_button:
                reportRetestClick();
                openGameSpeedDiagnosis();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        openGameSpeedDiagnosis();
    }

    @Override
    protected void handleBack() {
        openGameSpeedDiagnosis();
    }

    private void openHelpCenter() {
        // "page=category" is appended directly to the H5 base URL; no separator is added here.
        ActivityWeb.open(this, Web.getH5Url(this) + "page=category",
                R.string.activity_label_help_center, false);
    }

    private void openGameSpeedDiagnosis() {
        ActivityGameSpeedDiagnosis.openDiagnoseReady(this);
    }

    private void reportFeedbackClick() {
        // A missing name is reported as a single space, the same way as in reportTestResult.
        String gameName = DiagnoseManager.getInstance().getSsid();
        StatReporter.reportEventWithKeyValue(this, StatReporter.StatEvent.NETWORK_DIAGNOSIS_TESTING_RESULT_FEEDBACK_CLICK, "game", TextUtils.isEmpty(gameName) ? " " : gameName);
    }

    private void reportRetestClick() {
        StatReporter.reportEvent(this, StatReporter.StatEvent.NETWORK_DIAGNOSIS_TESTING_RESULT_RETEST_CLICK);
    }

    /**
     * 将延迟转为区间：1. 小于20ms; 2. 20~40ms; 3. 40~60ms; 4. 60~80ms; 5. 80~100ms;
     * 6. 100~120ms; 7. 120~150ms; 8. 150~200ms; 9. 大于200ms;
     * @param latency ms, if < 0 means error
     * @return 返回可读性强的网络延时
     */
    private String formatLatencyRange(int latency) {
        // Each bucket includes its lower bound and excludes its upper bound. For example, 0 gives
        // "<20ms", 120 gives "120~150ms", 200 gives ">200ms" and -1 gives "error".
        return latency < 0 ? "error" : latency < 20 ? "<20ms"
                : latency < 40 ? "20~40ms"
                : latency < 60 ? "40~60ms"
                : latency < 80 ? "60~80ms"
                : latency < 100 ? "80~100ms"
                : latency < 120 ? "100~120ms"
                : latency < 150 ? "120~150ms"
                : latency < 200 ? "150~200ms" : ">200ms";
    }
}
