/*
 * Privacy prompt shown before anything else starts. requireLogin builds a BaseDialog whose message
 * is the statement from buildStatement, with the agreement and policy names as tappable links to
 * their web pages. Agree reports the click and runs the caller's task; decline reports the click
 * and finishes the activity. Either way AppDialog2 then dismisses the dialog. Every showing and
 * every tap is reported through StatReporter.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.ui.ActivityWeb;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.Web;

/**
 * 隐私政策弹窗
 * <p>
 * Nothing starts before the user agrees to the service agreement and the privacy policy. Agree
 * runs the given task; decline leaves the app by finishing the calling screen.
 */
public class LoginDialogHelper {

    /**
     * Shows the privacy statement on top of activity.
     *
     * @param onAgreed run once, after the user agreed
     */
    public static void requireLogin(@NonNull final Activity activity, @NonNull final Runnable onAgreed) {
        // A gone activity gets no dialog, and onAgreed never runs for this call.
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        // Each call builds a new dialog; nothing here checks for one already showing.
        final BaseDialog dialog = new BaseDialog(activity);
        dialog.setTitle(R.string.dialog_privacy_statement_title);
        dialog.setMessage(buildStatement(activity));
        TextView messageView = dialog.getMessageView();
        // Without LinkMovementMethod the message view would not pass taps to the ClickableSpans,
        // and the links would not open.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        // A highlight color of 0 is fully transparent, so a tapped link shows no highlight box.
        messageView.setHighlightColor(0);
        dialog.setPositiveButton(R.string.dialog_privacy_statement_agree, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.PRIVACYREMINDER_PROMPT_CLICK, "agree");
                // The task runs before the dialog is dismissed.
                onAgreed.run();
            }
        });
        dialog.setNegativeButton(R.string.dialog_privacy_statement_decline, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.PRIVACYREMINDER_PROMPT_CLICK, "refuse");
                // The dialog is dismissed after this, on an activity that is already finishing.
                activity.finish();
            }
        });
        // Only the two buttons close it: back and outside touches are ignored.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The show event is reported after show() is called, so it is never sent for a gone
        // activity.
        StatReporter.reportEvent(activity, StatReporter.StatEvent.PRIVACYREMINDER_PROMPT_SHOW);
    }

    /**
     * The statement text, with the agreement and policy names as links to their pages.
     */
    private static CharSequence buildStatement(@NonNull final Activity activity) {
        String terms = activity.getString(R.string.privacy_statement_service_message);
        String privacy = activity.getString(R.string.privacy_statement_privacy_message);
        // Both link names are format arguments of the statement template, so they appear in the
        // text exactly as they are later searched for.
        String text = activity.getString(R.string.dialog_privacy_statement_message, terms, privacy);
        SpannableString spannable = new SpannableString(text);
        final int linkColor = activity.getResources().getColor(R.color.color_game_32);
        // The agreement link goes on the first match. For example, if the text read "Please read
        // Terms and Policy" with terms "Terms", tsStart would be 12 and the span would cover 12 to
        // 17. A name not found gives -1, and that link is skipped.
        int tsStart = text.indexOf(terms);
        if (tsStart >= 0) {
            spannable.setSpan(new LinkSpan(linkColor) {
                @Override
                public void onClick(@NonNull View widget) {
                    StatReporter.reportEvent(activity, StatReporter.StatEvent.PRIVACYREMINDER_PROMPT_SERVICE_CLICK);
                    ActivityWeb.open(activity, Web.getServiceAgreementUrl(activity), R.string.activity_label_service_agreement, false);
                }
            }, tsStart, tsStart + terms.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The policy name is searched from the end, so if it also appears earlier in the text,
        // only the last match becomes a link.
        int psStart = text.lastIndexOf(privacy);
        if (psStart >= 0) {
            spannable.setSpan(new LinkSpan(linkColor) {
                @Override
                public void onClick(@NonNull View widget) {
                    StatReporter.reportEvent(activity, StatReporter.StatEvent.PRIVACYREMINDER_PROMPT_PRIVACY_CLICK);
                    ActivityWeb.open(activity, Web.getPrivacyUrl(activity), R.string.activity_label_privacy_agreement, false);
                }
            }, psStart, psStart + privacy.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * Link style shared by both spans: the caller's color with an underline. updateDrawState
     * replaces the default link styling, so the theme's link color is not used.
     */
    private abstract static class LinkSpan extends ClickableSpan {
        private final int color;

        LinkSpan(int color) {
            this.color = color;
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            ds.setColor(color);
            ds.setUnderlineText(true);
        }
    }
}
