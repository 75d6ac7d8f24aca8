/*
 * Builds each of the app's dialogs on the activity that shows it. The dialog uses the given theme,
 * or R.style.AppDialogTheme when none is given. The window title is turned off in the constructor,
 * before any subclass sets content. Subclasses reach the activity through the protected field or
 * the two getters.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.view.Window;

import cn.valnetia.gamemaster.R;

/**
 * Base of the app's dialogs: a Dialog bound to the activity that shows it.
 */
public class AppDialog extends Dialog {

    protected final Activity activity;

    public AppDialog(@NonNull Activity activity) {
        // AppDialog2 falls back to the same default theme, so the whole family looks alike unless
        // a theme is passed.
        this(activity, R.style.AppDialogTheme);
    }

    public AppDialog(@NonNull Activity activity, @StyleRes int themeResId) {
        super(activity, themeResId);
        this.activity = activity;
        // Every dialog of the app draws its own title in its layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * The activity when there is one, else the dialog's own context.
     */
    public Context getDialogContext() {
        // The constructor takes the activity as @NonNull, so getContext() is used only when a
        // caller passed null anyway.
        return activity != null ? activity : getContext();
    }
}
