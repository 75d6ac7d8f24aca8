/*
 * Launch policy that takes over when a privacy prompt was required. It then reports two statistics
 * events and opens ActivityMain, forwarding any page named by a push.
 */
package cn.valnetia.gamemaster.ad;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.ui.ActivityAd;
import cn.valnetia.gamemaster.ui.ActivityMain;
import cn.valnetia.gamemaster.ui.image.UiUtils;

/**
 * 有过隐私授权弹窗时，不显示广告页的策略
 */
public class PrivacyAdStrategy extends AdPolicy {

    private Activity activity;
    private boolean privacyRequired;
    private String pushActivity;

    /**
     * The selector passes its needActivityAd flag in as privacyRequired.
     */
    PrivacyAdStrategy(Activity activity,boolean privacyRequired,String pushActivity){
        this.activity = activity;
        this.privacyRequired = privacyRequired;
        this.pushActivity = pushActivity;
    }

    @Override
    public boolean shouldShow() {
        // Both events are reported on every shouldShow call that returns true, so asking twice
        // reports twice.
        if(privacyRequired){
            //如果有过隐私授权弹窗，不显示广告页
            StatReporter.reportEventWithLabel(activity,StatReporter.StatEvent.REQUEST_ADVERTISEMENT,"chuanshanjia_fail");
            StatReporter.reportEventWithLabel(activity,StatReporter.StatEvent.REQUEST_ADVERTISEMENT_RESULT,"csj_newuser");
        }
        Log.d(ActivityAd.TAG,"如果有过隐私授权弹窗，不显示广告页 结果："+privacyRequired);
        return privacyRequired;
    }

    @Override
    public int showAd() {
        //从push进入时，带上push指定的页面启动ActivityMain
        if (!TextUtils.isEmpty(pushActivity)) {
            Log.d(ActivityAd.TAG,"turnActivity activityFromPush 2");
            startPushActivity(pushActivity);
        }else {
            Log.d(ActivityAd.TAG,"turnActivity turn ActivityMain");
            UiUtils.startActivity(activity,ActivityMain.class);
        }
        // Returns 3 whichever branch ran.
        return 3;
    }

    private void startPushActivity(String activityFromPush) {
        Intent intent = new Intent(activity,ActivityMain.class);
        intent.putExtra("offline_push_activity",activityFromPush);
        activity.startActivity(intent);
    }
}
