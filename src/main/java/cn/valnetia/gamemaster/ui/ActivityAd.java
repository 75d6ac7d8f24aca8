/*
 * Shows a splash ad picture with a 5-second countdown, then opens ActivityMain and finishes.
 * launch hands the picture over through a static field and the ad config through intent extras;
 * onCreate reads both, shows the picture and starts CountDownAd. There are three exits: the timer
 * finishing, a tap on the ad (it moves on only when the config has a link URL) and the skip
 * button. reportAd lets only the first of these reach AdHelper, and onDestroy cancels the timer
 * and drops the static picture.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ad.AdHelper;
import cn.valnetia.gamemaster.ad.CountDownAd;
import cn.valnetia.gamemaster.ad.PortalSplashAdConfig;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.AdImageView;

public class ActivityAd extends Activity implements View.OnClickListener {
    public static String TAG = "ActivityAd";

    private TextView countDownText;
    private AdImageView splashImage;
    /**
     * Static so that launch can pass the drawable to the instance that startActivity creates;
     * onDestroy clears it so it is not held after the screen closes.
     */
    private static Drawable splashPicture;

    private CountDownAd countDownTimer;
    private CountDownAd.Callback countDownListener = new CountDownAd.Callback() {
        @Override
        public void onFinish() {
            // The countdown ran out, so it is reported as "auto" with no click, and the main
            // screen opens without ad data.
            reportAd("auto", false);
            openMain(false, false);
        }

        @Override
        public void onClick() {
            // The click is reported even when the link URL is empty. adDispatched then blocks
            // later reports, and the screen stays until the timer ends or skip is pressed.
            reportAd("click", true);
            if(adConfig!=null && !TextUtils.isEmpty(adConfig.getLinkUrl())){
                openMain(true, false);
                StatReporter.reportEventWithLabel(ActivityAd.this, StatReporter.StatEvent.EVENT_STARTPAGE_AD_CLICK, adConfig.getLabel());
                StatReporter.reportEventWithLabel(ActivityAd.this,
                        StatReporter.StatEvent.EVENT_STARTPAGE_AD_CLICK_SUCCEED, UiUtils.isFeatureOneOn()? "huawei" : "others");
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 4999 ms shows "4s".
            countDownText.setText(millisUntilFinished / 1000 + "s");
        }
    };

    private PortalSplashAdConfig adConfig;

    /**
     * Set by the first reportAd call, so at most one of auto, click or skip is sent to AdHelper.
     */
    private boolean adDispatched;

    public static void launch(Context context, @NonNull PortalSplashAdConfig adConfig, @NonNull Drawable adPicture) {
        splashPicture = adPicture;

        Intent intent = new Intent(context, ActivityAd.class);
        // This flag is how onCreate tells a launch with config data from any other start; without
        // it adConfig stays null.
        intent.putExtra("cn.valnetia.gamemaster.activity.ad.has_config_data", true);
        intent.putExtra("cn.valnetia.gamemaster.activity.ad.config", adConfig);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent.getBooleanExtra("cn.valnetia.gamemaster.activity.ad.has_config_data", false)) {
            adConfig = intent.getParcelableExtra("cn.valnetia.gamemaster.activity.ad.config");
        }

        setContentView(R.layout.layout_splash_ad);

        findViews();

        StatReporter.reportEventWithLabel(this, StatReporter.StatEvent.EVENT_STARTPAGE_AD_SHOW, UiUtils.isFeatureOneOn()? "huawei" : "others");

        splashImage.setPicture(splashPicture);

        // The 5000 ms countdown drives onTick, onFinish and onClick in countDownListener.
        countDownTimer = new CountDownAd(splashImage, countDownListener, 5000);
        countDownTimer.start();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops a late tick or finish from calling openMain on a destroyed activity.
        countDownTimer.cancel();

        if (null != splashPicture) {
            splashImage.setPicture(null);
            splashPicture = null;
        }

        super.onDestroy();
    }

    private void findViews() {
        countDownText = (TextView) findViewById(R.id.text_count_down);
        splashImage = (AdImageView) findViewById(R.id.image_splash_ad);

        findViewById(R.id.layout_skip).setOnClickListener(this);
    }

    /**
     * withAdConfig forwards adConfig and tags the source; withBuyVipData only tags the source; if
     * both are true, the ad branch wins. Every call in this class passes false for withBuyVipData.
     */
    private void openMain(boolean withAdConfig, boolean withBuyVipData) {
        // Stops a second launch of the main screen, for example when the timer ends after skip has
        // already finished this activity.
        if (UiUtils.isActivityGone(this)) {
            return;
        }

        Intent intent = new Intent(this, ActivityMain.class);

        String fromWhich = null;

        if (withAdConfig) {
            intent.putExtra("cn.valnetia.gamemaster.activity.ad.config", adConfig);
            fromWhich = "extra_form_splash_ad";
        } else if (withBuyVipData) {
            fromWhich = "extra_to_buy_vip";
        }

        if (!TextUtils.isEmpty(fromWhich)) {
            intent.putExtra("cn.valnetia.gamemaster.intent.from.which", fromWhich);
        }

        startActivity(intent);
        // Finishing removes the ad screen, so the user does not return to it.
        finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Stays null for any view other than skip, so only skip is reported.
        String reportLabel = null;
        if (id == R.id.layout_skip) {
            StatReporter.reportEventWithLabel(this, StatReporter.StatEvent.EVENT_STARTPAGE_AD_CLICK, "skip");

            reportLabel = "skip";
            openMain(false, false);
        }

        if (!TextUtils.isEmpty(reportLabel)) {
            reportAd(reportLabel, false);
        }
    }

    /**
     * from is the label sent with the report: "auto", "click" or "skip".
     */
    private void reportAd(@NonNull String from, boolean isClick){
        if(adDispatched){
            return;
        }

        adDispatched = true;

        Context context = getApplicationContext();
        AdHelper.reportSplashAd(context, adConfig, false, isClick, from);
    }

    /**
     * Left empty so Back does nothing; the user leaves only by skip, a tap on the ad, or the
     * timer.
     */
    @Override
    public void onBackPressed() {

    }
}
