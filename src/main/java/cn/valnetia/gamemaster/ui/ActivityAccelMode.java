/*
 * Lists the available acceleration modes and lets the user pick one. onCreate registers the
 * activity with AccelModeManager, adds each mode view that reports itself available, and clears
 * the prompter's checked flag. Each onResume runs the prompter check unless the flag is already
 * set, and it logs a notification click once. onDestroy removes the mode views and then detaches
 * from the manager.
 */
package cn.valnetia.gamemaster.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.popup.AccelModeManager;
import cn.valnetia.gamemaster.ui.accel.mode.BaseAccelModeView;

import java.util.HashMap;

public class ActivityAccelMode extends ActivityBase {

    private LinearLayout modeContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accel_mode);
        initModeViews();
        NetworkModePrompter.getInstance().setChecked(false);
    }

    private void handleNotificationClick(final Intent intent) {
        // The extra is removed after it is read, so a later onResume with the same intent does not
        // report the click again.
        if (intent == null || !intent.hasExtra("notificationUserClickChangeMode")) {
            return;
        }
        final String clickObj = intent.getStringExtra("notificationUserClickChangeMode");
        intent.removeExtra("notificationUserClickChangeMode");
        final HashMap<String, String> map = new HashMap<>();
        map.put("Name", clickObj);
        map.put("ClickObjective", "PRO mode");
        StatReporter.reportEventWithMap(this, StatReporter.StatEvent.ACCELERATING_NOTIFICATION_CLICK,
                                        map);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ensureModeLoaded();
        handleNotificationClick(getIntent());
    }

    private void ensureModeLoaded() {
        if (NetworkModePrompter.getInstance().isChecked()) {
            return;
        }
        NetworkModePrompter.getInstance().checkAndPrompt(this, false, AccelModeManager.getInstance().getAccelMode());
    }

    private void initModeViews() {
        modeContainer = (LinearLayout) findViewById(R.id.layout_activity_accel_mode);
        AccelModeManager.getInstance().attach(this);
        for (BaseAccelModeView item : AccelModeManager.getInstance().getModeItems()) {
            if (item.isAvailable()) {
                this.modeContainer.addView(item);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The mode views come from the manager, and a view can have only one parent, so they are
        // removed here before the manager is detached.
        modeContainer.removeAllViews();
        AccelModeManager.getInstance().detach();
    }

    public static int getCurrentModeOrdinal() {
        return AccelModeManager.getInstance().getAccelMode().ordinal();
    }

}
