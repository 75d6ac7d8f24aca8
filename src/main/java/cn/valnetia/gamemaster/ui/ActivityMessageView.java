package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.notice.NoticeManager;

import java.util.Date;

/**
 * 消息详情：标题、时间和内容。类型 2 的内容为 HTML；带链接（extra）的消息点击内容打开链接。
 */
public class ActivityMessageView extends ActivityBase {

    private static final String EXTRA_TYPE = "message_type";
    private static final String EXTRA_TIME = "message_time";
    private static final String EXTRA_TITLE = "message_title";
    private static final String EXTRA_CONTENT = "message_content";
    private static final String EXTRA_LINK = "message_extra";
    private static final String EXTRA_FROM_NOTIFICATION = "from_notification";

    /**
     * Set in onCreate from the intent and read by onBackPressed.
     */
    private boolean fromNotification;

    /**
     * @param fromNotification true 时（从通知打开）返回后进入消息中心
     */
    public static void open(Activity activity, NoticeManager.MessageItem message, boolean fromNotification) {
        // Nothing starts when either argument is null.
        if (activity == null || message == null) {
            return;
        }
        Intent intent = new Intent(activity, ActivityMessageView.class);
        intent.putExtra(EXTRA_TYPE, message.type);
        intent.putExtra(EXTRA_TIME, message.time);
        intent.putExtra(EXTRA_TITLE, message.title);
        intent.putExtra(EXTRA_CONTENT, message.content);
        intent.putExtra(EXTRA_LINK, message.extra);
        intent.putExtra(EXTRA_FROM_NOTIFICATION, fromNotification);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.activity_label_message_detail);
        Intent intent = getIntent();
        // When an extra is absent, type defaults to 0 (plain text) and time to 0 (no date shown).
        int type = intent.getIntExtra(EXTRA_TYPE, 0);
        long time = intent.getLongExtra(EXTRA_TIME, 0L);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String content = intent.getStringExtra(EXTRA_CONTENT);
        final String link = intent.getStringExtra(EXTRA_LINK);
        fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);

        int padding = dp(16);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(this);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setText(title);
        body.addView(titleView);

        TextView timeView = new TextView(this);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        timeView.setPadding(0, dp(4), 0, dp(12));
        // time is epoch milliseconds. Only the date part is formatted, in the device's locale date
        // format, and a time of 0 or less shows an empty line.
        timeView.setText(time > 0 ? DateFormat.getDateFormat(this).format(new Date(time)) : "");
        body.addView(timeView);

        TextView contentView = new TextView(this);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        if (content != null) {
            // Type 2 parses the content as HTML so that tags become styling; every other type
            // shows the raw string, tags included.
            contentView.setText(type == 2 ? Html.fromHtml(content) : content);
        }
        // A link without an http or https prefix is ignored, and the content stays non-clickable.
        if (!TextUtils.isEmpty(link) && (link.startsWith("http://") || link.startsWith("https://"))) {
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the page with no title resource (0) and without the share button.
                    ActivityWeb.open(ActivityMessageView.this, link, 0, false);
                }
            });
        }
        body.addView(contentView);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(body);
        setContentView(scrollView);
    }

    @Override
    public void onBackPressed() {
        if (fromNotification) {
            // The message list is started before this screen finishes, so back from a notification
            // lands on it.
            startActivity(new Intent(this, ActivityMessage.class));
        }
        super.onBackPressed();
    }

    /**
     * Converts dp to pixels for the current display density, truncating; for example, dp(16) on a
     * density-2.0 screen gives 32.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
