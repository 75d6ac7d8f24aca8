/*
 * Shows a customer-service screen whose three entries each report a stat event and then open a
 * chat, a group chat or a public-account page. A VIP-only entry and its divider appear only while
 * the user's VIP status is valid, and a service-ID line appears only for logged-in users with a
 * short ID, which a long press copies. onCreate binds one shared click listener to all three
 * entries, sets those visibilities, and last wires a hidden panel inside a ViewFlipper. Eight
 * quick taps on the flipper's first child switch to an editor for the SDK config text, whose
 * button stores the edited text and exits the app.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.AppSettings;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;

import com.dalvolin.common.net.ConfigStore;

public class ActivityOnLineService extends ActivityBase  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_waiter);

        // One listener instance serves all three entries and tells them apart by view ID in its
        // switch.
        ServiceClickListener serviceClickListener = new ServiceClickListener();
        this.findViewById(R.id.qq_customer_service).setOnClickListener(serviceClickListener);
        this.findViewById(R.id.qq_customer_service_for_vip).setOnClickListener(serviceClickListener);
        this.findViewById(R.id.about_list_weixin).setOnClickListener(serviceClickListener);

        updateVipVisibility();
        updateServiceId();

        // The panel is not stored in a field; the listeners it installs on the flipper's views
        // keep it reachable.
        new DebugConfigPanel(this);
    }

    private void openWeixinPage() {
        UiUtils.startActivity(this, ActivityAboutWeixin.class);
    }

    private static class DebugConfigPanel {

        private final EditText configContent;
        private final ViewFlipper flipper;
        /**
         * Tap state lives on the panel so it carries over from one click to the next.
         */
        private int tapCount;
        private long lastTapTime;

        DebugConfigPanel(final Activity activity) {
            flipper = (ViewFlipper)activity.findViewById(R.id.flipper_explorer);
            // Eight quick taps (each within one second of the last) reveal the config editor
            flipper.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // uptimeMillis is monotonic, so wall-clock changes cannot shorten or stretch
                    // the gap between taps.
                    long currentTime = SystemClock.uptimeMillis();
                    // Only a gap over 1000 ms restarts the count, so exactly 1000 ms still counts
                    // as quick; taps at 0, 400 and 900 ms give counts 1, 2 and 3, and a next tap
                    // at 2100 ms starts over at 1.
                    if (currentTime - lastTapTime > 1000L) {
                        tapCount = 1;
                    } else {
                        tapCount += 1;
                    }
                    lastTapTime = currentTime;
                    // Every quick tap after the eighth repeats the same switch to child 1, which
                    // is already showing.
                    if (tapCount >= 8) {
                        flipper.setDisplayedChild(1);
                    }
                }
            });
            configContent = (EditText)flipper.findViewById(R.id.edit_config_content);
            View exit = flipper.findViewById(R.id.button_save_and_exit);
            exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Surrounding whitespace is trimmed before the text is saved with UI as its
                    // source, and the app exits right after the save.
                    String content = configContent.getText().toString().trim();
                    AppSettings.getSdkConfig().saveConfig(
                            activity.getApplicationContext(),
                            ConfigStore.Source.UI,
                            content);
                    AppMain.exit();
                }
            });
            // The editor is filled once, when the panel is built, so it shows the config text as
            // stored when the screen opened.
            configContent.setText(AppSettings.getSdkConfig().getConfigText());
        }
    }

    /**
     * Copies the string in the view's tag rather than its displayed text; a null tag or an empty
     * string copies nothing. Only the service-ID view also shows a confirmation toast.
     */
    private static class CopyLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            Object tag = v.getTag();
            if (tag == null) {
                return false;
            }
            String text = tag.toString();
            if (TextUtils.isEmpty(text)) {
                return false;
            }
            UiUtils.copyToClipboard(v.getContext(), text);
            if (v.getId() == R.id.text_service_id) {
                UiUtils.showToastRes(R.string.customer_service_service_copy);
            }
            return false;
        }
    }

    private class ServiceClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // IDs not listed here fall through the switch and do nothing.
            switch (v.getId()) {
                case R.id.qq_customer_service:
                    StatReporter.reportEvent(ActivityOnLineService.this, StatReporter.StatEvent.PAGE_CUSTOMERSERVICE_QQ_CLICK);
                    UiUtils.openQqService(ActivityOnLineService.this);
                    break;
                case R.id.qq_customer_service_for_vip:
                    StatReporter.reportEvent(ActivityOnLineService.this, StatReporter.StatEvent.PAGE_CUSTOMERSERVICE_GROUP_CLICK);
                    UiUtils.openQqChat(ActivityOnLineService.this, "YOUR_QQ_GROUP_KEY");
                    break;
                case R.id.about_list_weixin:
                    StatReporter.reportEvent(ActivityOnLineService.this, StatReporter.StatEvent.PAGE_CUSTOMERSERVICE_WECHATPUBLIC_CLICK);
                    openWeixinPage();
                    break;

            }
        }
    }

    /**
     * The entry and its divider share one visibility value, so the separator never shows without
     * the entry it belongs to.
     */
    private void updateVipVisibility() {
        final int visibility = UserIdentifier.isVipValid() ? View.VISIBLE : View.GONE;
        findViewById(R.id.qq_customer_service_for_vip).setVisibility(visibility);
        findViewById(R.id.qq_vip_line).setVisibility(visibility);
    }

    private void updateServiceId() {
        TextView textView = (TextView)findViewById(R.id.text_service_id);
        View two = findViewById(R.id.service_id_line);
        String serviceId = UserIdentifier.getShortId();
        // Both conditions must hold; otherwise the text and its divider are hidden together. The
        // raw ID goes into the tag for the copy listener, while the text shows it inside the
        // formatted resource string.
        if (AccountManager.isLoggedIn() && !TextUtils.isEmpty(serviceId)) {
            textView.setVisibility(View.VISIBLE);
            two.setVisibility(View.VISIBLE);
            textView.setTag(serviceId);
            textView.setText(String.format(getString(R.string.customer_service_service), serviceId));
            textView.setOnLongClickListener(new CopyLongClickListener());
        } else {
            textView.setVisibility(View.GONE);
            two.setVisibility(View.GONE);
        }
    }
}
