/*
 * Shows the activity_wechat_code layout; tapping text_weixin_clip copies a fixed string to the
 * clipboard and confirms with a toast.
 */
package cn.valnetia.gamemaster.ui;

import android.os.Bundle;
import android.view.View;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ui.image.UiUtils;

public class ActivityAboutWeixin extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat_code);
        findViewById(R.id.text_weixin_clip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copied text is the literal passed here, not text read from the layout.
                UiUtils.copyToClipboard(ActivityAboutWeixin.this, "example_wechat");
                UiUtils.showToastRes(R.string.about_weixin_copy);
            }
        });
    }
}
