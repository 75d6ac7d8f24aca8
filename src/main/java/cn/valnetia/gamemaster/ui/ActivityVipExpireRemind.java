/*
 * Shows a reminder that VIP membership ends in a given number of days, read from the launching
 * intent, with buttons leading to the VIP centre and the exchange centre. The day count fills the
 * message text and, when it is 1 or 2, also picks the image and the stat label. Each button click
 * and the back press are reported through StatReporter.
 */
package cn.valnetia.gamemaster.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.ui.exchange.ActivityExchangeCenter;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.store.ActivityVip;

public class ActivityVipExpireRemind extends ActivityBase implements View.OnClickListener {

    private TextView expireTimeText;
    private TextView vipCenterButton;
    private ImageView expireImage;
    private TextView exchangeCenterButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_expire_remind);
        // A missing extra gives 0, which still fills the text but matches neither case below, so
        // no entry event is sent and the layout's own image stays.
        int time = getIntent().getIntExtra("cn.valnetia.gamemaster.day_befor_vip_expire", 0);
        setupRemind(time);
    }

    private void setupRemind(int expireTime) {
        vipCenterButton = (TextView)findViewById(R.id.text_button_to_vip_center);
        exchangeCenterButton = (TextView)findViewById(R.id.text_button_to_exchange_center);
        expireImage = (ImageView)findViewById(R.id.img_stub_vip_expire_remind);

        expireTimeText = (TextView) findViewById(R.id.vip_expire_time_text);
        // The day count is passed to String.format with the resource string, so that string needs
        // an integer placeholder.
        expireTimeText.setText(String.format(getString(R.string.activity_vip_expired_remind), expireTime));
        setTitle(R.string.label_vip_will_be_expire);
        // One day left is reported as smallprompt and two days as notification; any other count
        // sends no entry event.
        if (expireTime == 1) {
            StatReporter.reportEventWithLabel(this, StatReporter.StatEvent.SERVICE_VIPEXPIRED_IN, "smallprompt");
            expireImage.setImageResource(R.drawable.vip_expired_one_day_pic);
        } else if (expireTime == 2) {
            StatReporter.reportEventWithLabel(this, StatReporter.StatEvent.SERVICE_VIPEXPIRED_IN, "notification");
            expireImage.setImageResource(R.drawable.vip_expired_two_day_pic);
        }

        vipCenterButton.setOnClickListener(this);
        exchangeCenterButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        final int vid = v.getId();
        switch (vid) {
            case R.id.text_button_to_vip_center:
                StatReporter.reportEventWithLabel(this, StatReporter.StatEvent.SERVICE_VIPEXPIRED_CLICK, "vipcenter");
                // Opens ActivityVip with a from tag naming this reminder screen.
                UiUtils.startActivityWithFrom(this, ActivityVip.class, "from_activity_vip_expire_remind");
                break;
            case R.id.text_button_to_exchange_center:
                StatReporter.reportEventWithLabel(this, StatReporter.StatEvent.SERVICE_VIPEXPIRED_CLICK, "points");
                UiUtils.startActivity(this, ActivityExchangeCenter.class);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The back event is sent after super.onBackPressed, so it is logged as the screen starts
        // to close.
        super.onBackPressed();
        StatReporter.reportEventWithLabel(this, StatReporter.StatEvent.SERVICE_VIPEXPIRED_CLICK, "back");
    }
}
