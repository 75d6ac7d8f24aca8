/*
 * Builds an alert frame from R.layout.dialog_base: a title bar, a message view, a container for a
 * custom body and two buttons. All of them are looked up once in the constructor and kept in final
 * fields. The buttons start hidden. Each setter shows the part it fills. bindButton gives both
 * buttons the same click behaviour: run the listener, then dismiss. updateDivider keeps the
 * divider in step with which buttons are visible. Subclasses fill the frame either with setMessage
 * or with inflateLayout and then pick their buttons.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;

/**
 * Alert-style dialog frame: a title, a message (the placeholder), a container for a custom body,
 * and up to two buttons. A button calls its listener and then closes the dialog.
 */
public class AppDialog2 extends AppDialog {

    /**
     * rootView is protected so subclasses can find views of an inflated body in it, as
     * BindFailDialog does.
     */
    protected final View rootView;
    protected final TextView titleBar;
    protected final TextView placeholderView;
    protected final ViewGroup contentContainer;
    private final TextView positiveButton;
    private final TextView negativeButton;
    private final View buttonDivider;

    public AppDialog2(@NonNull Activity activity) {
        this(activity, R.style.AppDialogTheme);
    }

    public AppDialog2(@NonNull Activity activity, @StyleRes int themeResId) {
        super(activity, themeResId);
        // The layout is inflated with no parent, so its root layout params are dropped. The window
        // size set at the end of the constructor decides the width instead.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_base, null);
        titleBar = (TextView) rootView.findViewById(R.id.dialog_base_title);
        placeholderView = (TextView) rootView.findViewById(R.id.dialog_base_message);
        contentContainer = (ViewGroup) rootView.findViewById(R.id.dialog_base_content);
        positiveButton = (TextView) rootView.findViewById(R.id.dialog_base_positive);
        negativeButton = (TextView) rootView.findViewById(R.id.dialog_base_negative);
        buttonDivider = rootView.findViewById(R.id.dialog_base_button_divider);
        // Both buttons stay hidden until setPositiveButton or setNegativeButton binds them, so a
        // dialog nobody bound shows no buttons.
        positiveButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);
        // This runs with both buttons GONE, so the divider always starts hidden.
        updateDivider();
        setContentView(rootView);
        // The frame is as wide as the screen: in a window that wraps it, a body in the match_parent content
        // container would add nothing to its width.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleBar.setText(title);
        // A null or empty title hides the bar rather than leaving an empty strip.
        titleBar.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTitle(@StringRes int titleId) {
        setTitle(getContext().getText(titleId));
    }

    public void hideTitle() {
        // Only the visibility changes; a later setTitle with text shows the bar again.
        titleBar.setVisibility(View.GONE);
    }

    public void setMessage(CharSequence message) {
        placeholderView.setText(message);
        // The message is made visible even for null or empty text, so an empty message still takes
        // its place in the layout.
        placeholderView.setVisibility(View.VISIBLE);
    }

    public void setMessage(@StringRes int messageId) {
        setMessage(getContext().getText(messageId));
    }

    public void setMessageRes(@StringRes int messageId) {
        // This and setMessageText below only forward to setMessage, under names some callers use.
        setMessage(messageId);
    }

    public void setMessageText(CharSequence message) {
        setMessage(message);
    }

    public void setMessageGravity(int gravity) {
        placeholderView.setGravity(gravity);
    }

    public TextView getMessageView() {
        return placeholderView;
    }

    /**
     * Inflates a body layout into the content container, in place of the message.
     *
     * @return the inflated body
     */
    public View inflateLayout(@LayoutRes int layoutId) {
        // Passing the container with attachToRoot false applies the container's layout params to
        // the body without attaching it. The addView on the next line attaches it. Calling this
        // twice appends a second body below the first.
        View view = LayoutInflater.from(getContext()).inflate(layoutId, contentContainer, false);
        contentContainer.addView(view);
        contentContainer.setVisibility(View.VISIBLE);
        // The message is hidden here and is not shown again by setContentVisible; only a later
        // setMessage brings it back.
        placeholderView.setVisibility(View.GONE);
        return view;
    }

    public void setContentVisible(boolean visible) {
        contentContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setPositiveButton(@StringRes int textId, DialogInterface.OnClickListener listener) {
        setPositiveButton(getContext().getText(textId), listener);
    }

    public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        bindButton(positiveButton, text, listener, DialogInterface.BUTTON_POSITIVE);
    }

    public void setNegativeButton(@StringRes int textId, DialogInterface.OnClickListener listener) {
        setNegativeButton(getContext().getText(textId), listener);
    }

    public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        bindButton(negativeButton, text, listener, DialogInterface.BUTTON_NEGATIVE);
    }

    private void bindButton(TextView button, CharSequence text, final DialogInterface.OnClickListener listener,
                            final int which) {
        // Binding a button again replaces its text and listener.
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        // There is no way to hide a button once it is bound, so the divider, once shown, stays.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The listener receives this dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE. It
                    // runs before dismiss, so the dialog is still open while it runs.
                    listener.onClick(AppDialog2.this, which);
                }
                // The dialog closes on every click, even with a null listener. A null listener
                // gives a plain "close" button.
                dismiss();
            }
        });
        updateDivider();
    }

    /**
     * The divider is shown only while both buttons are visible. For example, after
     * setPositiveButton alone it stays GONE; after setNegativeButton too it becomes VISIBLE. The
     * null check covers a layout without a divider view.
     */
    private void updateDivider() {
        if (buttonDivider != null) {
            boolean both = positiveButton.getVisibility() == View.VISIBLE
                    && negativeButton.getVisibility() == View.VISIBLE;
            buttonDivider.setVisibility(both ? View.VISIBLE : View.GONE);
        }
    }
}
