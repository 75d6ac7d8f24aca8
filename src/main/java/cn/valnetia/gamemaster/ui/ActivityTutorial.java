/*
 * Shows one of two help screens by inflating exactly one ViewStub. The stub is chosen from the
 * launching intent and, for the anti-offline guide, from the device ROM type. Entry, back and
 * button clicks are each reported through StatReporter with the shared status parameters plus a
 * "click" label. One button opens the system settings screen. The contact entry and the
 * unsolved-problem text are shown or hidden by UiUtils.isFeatureTwoOn.
 */
package cn.valnetia.gamemaster.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.security.RomUtils;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import java.util.HashMap;

/**
 *
 * 教程(防掉线教程/稳定或竞技模式的说明页面)
 */

public class ActivityTutorial extends ActivityBase implements View.OnClickListener {

    /**
     * Found and given a click listener only on the anti-offline branch, so it stays null after the
     * mode tutorial is inflated; onClick reaches its case only through that listener.
     */
    private LinearLayout contactLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_prevent_tutorial);
        // The entry event is sent before any stub is inflated, so it is logged whichever tutorial
        // ends up being shown.
        StatReporter.reportEventWithMap(this, StatReporter.StatEvent.ANTIOFFLINE_SETTING_COURSE_IN,
                StatReporter.getStatusParams(this));
        setupTutorial();
    }

    private void setupTutorial() {
        // Any value of from other than the two checked below, including an absent extra, leads to
        // the anti-offline tutorial in the else branch.
        final String from = getIntent().getStringExtra("cn.valnetia.gamemaster.intent.from.which");
        //根据跳转进来的 页面， 做出相应处理， 以便显示不同的fragment
        if (FragmentMain.fragmentToModeTutorial.equals(from) || "activity_more_to_mode_tutorial".equals(from)) {
            //稳定优先 还是竞技优先
            final ViewStub stableOrAthleticsTutorialViewStub = (ViewStub)findViewById(R.id.stable_or_athletics_mode_tutorial);
            // The title is set only on this branch; the anti-offline branch keeps the activity's
            // default title.
            setTitle(R.string.activity_label_stable_or_athletics_mode_use);
            stableOrAthleticsTutorialViewStub.inflate();
        } else {
            //防掉线教程
            switch (RomUtils.getRomInfo().type) {
                // The ROM type from RomUtils picks a device-specific guide, and any type without
                // its own case uses the default stub.
                case MIUI:
                    ViewStub miuiViewStub = (ViewStub) findViewById(R.id.acc_prevent_stop_xiaomi_tutorial_layout);
                    miuiViewStub.inflate();
                    break;
                case EMUI:
                    ViewStub huaweiViewStub = (ViewStub) findViewById(R.id.acc_prevent_stop_huawei_tutorial_layout);
                    huaweiViewStub.inflate();
                    break;
                case OPPO:
                    ViewStub oppoViewStub = (ViewStub) findViewById(R.id.acc_prevent_stop_oppo_tutorial_layout);
                    oppoViewStub.inflate();
                    break;
                case FUNTOUCH:
                    ViewStub vivoViewStub = (ViewStub) findViewById(R.id.acc_prevent_stop_vivo_tutorial_layout);
                    vivoViewStub.inflate();
                    break;
                default:
                    ViewStub defaultViewStub = (ViewStub) findViewById(R.id.acc_prevent_stop_default_tutorial_layout);
                    defaultViewStub.inflate();
                    break;
            }
            // Looked up only after the device stub has been inflated, and only on this branch.
            contactLayout = (LinearLayout)findViewById(R.id.contact_customer_service);
            contactLayout.setOnClickListener(this);
            //根据策略决定是否显示联系客服入口
            contactLayout.setVisibility(UiUtils.isFeatureTwoOn() ? View.GONE : View.VISIBLE);
        }
        //根据策略决定是否显示未能解决按钮
        findViewById(R.id.text_unsolved_problem).setVisibility(UiUtils.isFeatureTwoOn() ? View.GONE : View.VISIBLE);

        // This listener is attached on both branches, and each click is reported with
        // click=gosetting before the settings screen opens.
        findViewById(R.id.go_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //跳转系统设置页面，并统计
                // Status parameters are fetched fresh for each click, then tagged with the button
                // label.
                HashMap<String, String> map = StatReporter.getStatusParams(ActivityTutorial.this);
                map.put("click", "gosetting");
                StatReporter.reportEventWithMap(ActivityTutorial.this,
                        StatReporter.StatEvent.ANTIOFFLINE_SETTING_COURSE_CLICK, map);
                openSystemSettings();
            }
        });
    }

    @Override
    public void onClick(View v) {
        final int vid = v.getId();
        switch (vid) {
            case R.id.contact_customer_service:
                // Returns early when UiUtils.isRepeatClick reports the tap as a repeat, so neither
                // the event nor the following call runs.
                if (UiUtils.isRepeatClick(contactLayout)) {
                    return;
                }
                HashMap<String, String> map = StatReporter.getStatusParams(this);
                map.put("click", "support");
                StatReporter.reportEventWithMap(this, StatReporter.StatEvent.ANTIOFFLINE_SETTING_COURSE_CLICK, map);
                UiUtils.noOp(this);
                break;
            default:
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // This path and handleBack both send the same click=back event before delegating to the
        // base class.
        HashMap<String, String> map = StatReporter.getStatusParams(this);
        map.put("click", "back");
        StatReporter.reportEventWithMap(this,
                StatReporter.StatEvent.ANTIOFFLINE_SETTING_COURSE_CLICK, map);
        super.onBackPressed();
    }

    @Override
    public void handleBack() {
        HashMap<String, String> map = StatReporter.getStatusParams(this);
        map.put("click", "back");
        StatReporter.reportEventWithMap(this,
                StatReporter.StatEvent.ANTIOFFLINE_SETTING_COURSE_CLICK, map);
        super.handleBack();
    }

    /**
     * 打开系统设置 */
    private void openSystemSettings() {
        try {
            // If no activity resolves ACTION_SETTINGS, the exception is caught and logged, so the
            // tutorial stays open instead of crashing.
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
