/*
 * Shows one notice whose numeric index arrives in the intent. onCreate looks the notice up through
 * NoticeManager and closes when none is found. bindContent copies the notice content into fields
 * and shortens the window title. It then inflates one of three ViewStubs by content type: 1 for
 * text, 2 for image, 3 for text with an image and a jump button. The button is shown only when
 * isJumpEnabled accepts turnType and targetUrl. Tapping it reports a stats event, checks again
 * that the notice is still active, then opens the target page or shows a toast and closes.
 */
package cn.valnetia.gamemaster.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ad.AdHelper;
import cn.valnetia.gamemaster.bean.Notice;
import cn.valnetia.gamemaster.bean.NoticeContent;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.notice.NoticeManager;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dalvolin.file.DensityUtils;

public class ActivityNotice extends ActivityBase {
    /**
     * Stays -1 when the content is missing or does not parse; only 1 to 3 inflate a stub.
     */
    private int contentType = -1;
    /**
     * -1 means no jump, which keeps the button hidden.
     */
    private int turnType = -1;
    private String imageUrl;
    private String title;

    private String targetUrl;
    private String contentTitle;
    private String contentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_notice);
        Notice notice = loadNotice();
        if (notice == null) {
            finish();
        } else {
            bindContent(notice);
        }
    }

    @Nullable
    private Notice loadNotice() {
        // The extra must hold a decimal index. A missing or non-numeric value returns null, and
        // onCreate then finishes.
        String fromWhich = getIntent().getStringExtra("cn.valnetia.gamemaster.intent.from.which");
        if (fromWhich != null) {
            int index;
            try {
                index = Integer.parseInt(fromWhich);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return null;
            }
            // If the item or its notice is not found, the null result also closes the screen in
            // onCreate.
            NoticeManager.MessageItem item = NoticeManager.getInstance().getItems().findById(index);
            return NoticeManager.getInstance().getItems().findNoticeFor(item);
        }
        return null;
    }

    /**
     * 绑定内容到界面
     *
     * @param notice 内容
     */
    @SuppressWarnings("ConstantConditions")
    private void bindContent(@NonNull Notice notice) {
        title = notice.getTitle();
        // An empty notice title falls back to the screen's default title string.
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.title_activity_notice);
        }
        // A 12-character title shows as its first 9 characters plus "..."; titles of 9 characters
        // or fewer are shown whole.
        this.setTitle(title.length() > 9 ? title.substring(0, 9) + "..." : title);

        NoticeContent content = notice.getContent();
        if (content != null) {
            String contentTypeText = content.getContentType();
            String turnTypeText = content.getTurnType();
            contentTitle = content.getContentTitle();
            imageUrl = content.getUrl();
            contentText = content.getText();
            targetUrl = content.getTargetUrl();
            // A bad or missing type calls finish(), but binding continues with contentType -1, so
            // no stub is inflated.
            try {
                contentType = Integer.parseInt(contentTypeText);
            } catch (NumberFormatException e) {
                finish();
                e.printStackTrace();
            }

            // An empty turn type leaves turnType at -1, so the jump button stays hidden.
            if (!TextUtils.isEmpty(turnTypeText)) {
                try {
                    turnType = Integer.parseInt(turnTypeText);
                } catch (NumberFormatException e) {
                    finish();
                    e.printStackTrace();
                }
            }
        }
        TextView titleTV = findViewById(R.id.text_notice_title);
        titleTV.setText(contentTitle);

        // The stub must be inflated before the findViewById calls below, because those views exist
        // only inside the inflated layout.
        if (contentType > 0 && contentType < 4) {
            ViewStub viewStub = findViewById(stubIds[contentType - 1]);
            viewStub.inflate();
            if (contentType == 1) {
                TextView contentTV = findViewById(R.id.text_notice_content);
                contentTV.setText(contentText);
            } else if (contentType == 2) {
                ImageView imageView = findViewById(R.id.img_notice);
                // Image-only notices keep the image's own height; the mixed layout fixes it to a
                // ratio in resizeImage.
                resizeImage(imageView, false);
                loadImage(imageView, imageUrl);
            } else if (contentType == 3) {
                TextView contentTV = findViewById(R.id.text_notice_content_mix);
                contentTV.setText(contentText);

                ImageView imageView = findViewById(R.id.img_notice_mix);
                resizeImage(imageView, true);
                loadImage(imageView, imageUrl);

                Button goBtn = findViewById(R.id.btn_notice_mix);
                // The listener is attached even when the button is hidden.
                int visibility = isJumpEnabled() ? View.VISIBLE : View.GONE;
                goBtn.setVisibility(visibility);
                goBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StatReporter.reportEventWithLabel(ActivityNotice.this,
                                StatReporter.StatEvent.EVENT_NEWS_GO_CLICK, title);
                        // Checked at tap time, so a notice that stops being active while the
                        // screen is open cannot open its target.
                        if (NoticeManager.isNoticeActive(notice)) {
                            AdHelper.getInstance().openPage(ActivityNotice.this, turnType, targetUrl, title, false, false);
                        } else {
                            UiUtils.showToastRes(R.string.text_message_invalid);
                            finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * The order must follow contentType: index 0 is type 1 (text), 1 is image and 2 is mixed.
     */
    private final int[] stubIds = new int[]{
            R.id.stub_text, R.id.stub_img, R.id.stub_mix
    };

    /**
     * -1 disables the jump. Types 6 and 7 also need a non-empty targetUrl, and every other value
     * enables it.
     */
    private boolean isJumpEnabled() {
        switch(turnType) {
            case -1:
                return false;
            case 6:
            case 7:
                // 这两种跳转类型需要检查跳转链接是否为空
                return !TextUtils.isEmpty(targetUrl);
        }
        return true;
    }

    private void resizeImage(ImageView img, boolean modifyHeight) {
        ViewGroup.LayoutParams lp = img.getLayoutParams();
        // Width is the screen width minus 56dp. For example, on a 1080px screen at density 3: 1080
        // - 168 = 912, and the mixed height is (int)(912 * 0.46) = 419.
        int width = UiUtils.getScreenWidth(ActivityNotice.this) - DensityUtils.dpToPx(ActivityNotice.this, 56.0F);
        lp.width = width;
        if (modifyHeight) {
            lp.height = (int)(lp.width * 0.46);
        } else {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        img.setLayoutParams(lp);
    }

    private void loadImage(ImageView img, String imageUrl) {
        // Shown directly when there is no URL, and used as both the placeholder and the error
        // image when loading one.
        Drawable defaultDrawable = getResources().getDrawable(R.drawable.message_pic);
        if (TextUtils.isEmpty(imageUrl)) {
            img.setImageDrawable(defaultDrawable);
        } else {
            RequestOptions options = new RequestOptions().placeholder(defaultDrawable).error(defaultDrawable);
            try {
                // The URL is trimmed before loading, and runtime exceptions are swallowed so a
                // failing load does not close the screen.
                Glide.with(ActivityNotice.this).load(imageUrl.trim()).apply(options).into(img);
            } catch (RuntimeException ignored) {
                // 忽略图片加载时的异常
            }
        }
    }

}
