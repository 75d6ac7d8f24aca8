/*
 * Alert dialog whose setContent overloads only forward to setMessage. Text given either way lands
 * in the AppDialog2 message view and makes it visible. Both constructors pass straight through to
 * the frame.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;

/**
 * The common alert dialog: the AppDialog2 frame whose message is its content.
 */
public class BaseDialog extends AppDialog2 {

    public BaseDialog(@NonNull Activity activity) {
        super(activity);
    }

    public BaseDialog(@NonNull Activity activity, @StyleRes int themeResId) {
        super(activity, themeResId);
    }

    public void setContent(@StringRes int resId) {
        setMessage(resId);
    }

    public void setContent(CharSequence content) {
        setMessage(content);
    }
}
