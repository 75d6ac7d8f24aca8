package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;

/**
 * 推送消息：附加内容是网页地址时打开网页，否则显示标题和附加内容。
 */
public class ActivityJpushMessage extends ActivityBase {

    private static final String EXTRA_TITLE = "push_title";
    private static final String EXTRA_CONTENT = "push_extra";

    /**
     * Does nothing for a null activity; title and extra may be null.
     */
    public static void open(Activity activity, String title, String extra) {
        if (activity == null) {
            return;
        }
        if (isWebUrl(extra)) {
            ActivityWeb.openPage(activity, extra, title);
            return;
        }
        Intent intent = new Intent(activity, ActivityJpushMessage.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_CONTENT, extra);
        activity.startActivity(intent);
    }

    private static boolean isWebUrl(String text) {
        return !TextUtils.isEmpty(text) && (text.startsWith("http://") || text.startsWith("https://"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.activity_label_message_detail);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(this);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // A missing extra yields null, which leaves the view empty.
        titleView.setText(getIntent().getStringExtra(EXTRA_TITLE));
        body.addView(titleView);

        TextView contentView = new TextView(this);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Half the outer padding, 8 dp, separates the content from the title.
        contentView.setPadding(0, padding / 2, 0, 0);
        contentView.setText(getIntent().getStringExtra(EXTRA_CONTENT));
        body.addView(contentView);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(body);
        setContentView(scrollView);
    }
}
