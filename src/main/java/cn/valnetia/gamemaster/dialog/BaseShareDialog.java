/*
 * Bottom sheet that takes its panel from createContentView and pins the window full width to the
 * bottom of the screen. Everything is set up in onCreate, so a subclass builds its panel only when
 * the sheet is first shown.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import cn.valnetia.gamemaster.R;

/**
 * Bottom sheet for the share panel: full width at the bottom of the screen, content from the
 * subclass.
 */
public abstract class BaseShareDialog extends AppDialog {

    protected BaseShareDialog(@NonNull Activity activity) {
        super(activity, R.style.ActionSheetDialogTheme);
    }

    /**
     * The panel shown in the sheet.
     */
    abstract View createContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // createContentView is called here, once per dialog, after the Dialog's own onCreate. The
        // window attributes are adjusted only after the content is set.
        setContentView(createContentView());
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            // The current attributes are read, changed and written back, so the theme's other
            // window settings are kept.
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
        // A tap outside the panel closes the sheet.
        setCanceledOnTouchOutside(true);
    }
}
