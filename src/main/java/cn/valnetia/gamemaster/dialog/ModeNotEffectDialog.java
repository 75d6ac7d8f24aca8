/*
 * Three-button dialog (open dual Wi-Fi, open 4G, cancel) drawn from its own layout. Callers set a
 * title and per-button callbacks through setters. onCreate inflates the layout, then initViews
 * applies the title and routes all three buttons to one shared click handler. That handler
 * forwards each click to whichever callback is set at that moment.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;

public class ModeNotEffectDialog extends BaseDialog {

    public ModeNotEffectDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_mode_not_effect);
        initViews();
    }

    /**
     * The title is read only here, during onCreate. Set it with setTitleText before the dialog is
     * first shown, or the layout's own text stays.
     */
    private void initViews() {
        TextView uiTitle = (TextView) findViewById(R.id.title_dialog_mode_not_effect);
        if (title != null)
            uiTitle.setText(title);
        findViewById(R.id.open_dual_wifi_dialog_mode_not_effect).setOnClickListener(clickListener);
        findViewById(R.id.open_4g_dialog_mode_not_effect).setOnClickListener(clickListener);
        findViewById(R.id.cancel_dialog_mode_not_effect).setOnClickListener(clickListener);
    }

    /**
     * Dispatches by view id. If no callback is set for a button, its click does nothing, and this
     * code never dismisses the dialog itself.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.cancel_dialog_mode_not_effect:
                    if (cancelListener != null)
                        cancelListener.onClick(view);
                    break;

                case R.id.open_4g_dialog_mode_not_effect:
                    if (open4gListener != null)
                        open4gListener.onClick(view);
                    break;

                case R.id.open_dual_wifi_dialog_mode_not_effect:
                    if (dualWifiListener != null)
                        dualWifiListener.onClick(view);
                    break;
            }
        }
    };

    private String title;

    public void setTitleText(String title) {
        this.title = title;
    }

    /**
     * Callbacks are looked up at click time, so unlike the title they can be set or replaced after
     * the dialog is shown.
     */
    private View.OnClickListener dualWifiListener;

    public void setDualWifiListener(View.OnClickListener dualWifiListener) {
        this.dualWifiListener = dualWifiListener;
    }

    private View.OnClickListener open4gListener;

    public void setOpen4gListener(View.OnClickListener open4gListener) {
        this.open4gListener = open4gListener;
    }

    private View.OnClickListener cancelListener;

    public void setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }
}
