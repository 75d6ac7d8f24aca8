/*
 * Shows a web page inside the FAQ layout by inflating the web view layout into its stub, with a
 * centred-title action bar whose back image gets the inherited back listener.
 */
package cn.valnetia.gamemaster.ui;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import cn.valnetia.gamemaster.R;

public class ActivityFAQDetailH5 extends ActivityWeb {

    @Override
    protected void inflateContent() {
        setContentView(R.layout.activity_faq);
        ViewStub viewStub = findViewById(R.id.custom_stub);
        viewStub.setLayoutResource(R.layout.activity_web_view);
        // The layout resource must be set before inflate, which replaces the stub with the web
        // view layout.
        viewStub.inflate();
    }

    @Override
    protected View initActionBarView() {
        View view = inflateActionBarView();
        if (view != null) {
            ImageView imageBack = view.findViewById(R.id.action_bar_back);
            setupBackButton(imageBack, backClickListener);
        }
        return view;
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.center_title_action_bar;
    }
}
