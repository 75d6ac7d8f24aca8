/*
 * A web page whose layout draws its own back button and title instead of the system action bar.
 * inflateContent sets the layout, wires the back button and title, then calls initViews. Loading
 * goes through loadTicket, which makes the content visible before the inherited load. Back is
 * offered first to the page itself, then to ActivityWeb's history handling.
 */
package cn.valnetia.gamemaster.ui;

import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;

/**
 * 无系统标题栏的内置网页
 * <p>
 * The page layout carries its own title and back button; subclasses give the layout, the title
 * and how back is handled.
 */
public abstract class ActivityWebNoActionBar extends ActivityWeb {

    /**
     * The view that holds the web page (id web_container).
     */
    protected View contentView;

    @Override
    protected void inflateContent() {
        setContentView(getLayoutResId());
        contentView = findViewById(R.id.web_container);
        View back = findViewById(R.id.action_bar_back);
        if (back != null) {
            // backClickListener comes from the base class; a layout without R.id.action_bar_back
            // gets no listener.
            back.setOnClickListener(backClickListener);
        }
        View title = findViewById(R.id.action_bar_title);
        // The title is set only when the view is a TextView and getTitleRes is positive; the
        // default 0 keeps the layout's own text.
        if (title instanceof TextView && getTitleRes() > 0) {
            ((TextView) title).setText(getTitleRes());
        }
        // Runs before ActivityWeb.onCreate assigns web, so initViews cannot rely on it.
        initViews();
    }

    @LayoutRes
    protected int getLayoutResId() {
        return R.layout.activity_web_no_action_bar;
    }

    @StringRes
    protected int getTitleRes() {
        return 0;
    }

    /**
     * No system action bar: the layout draws its own.
     */
    protected boolean hasActionBar() {
        return false;
    }

    @Override
    protected void initTitleBar() {
        // A subclass returning true keeps the base title bar; otherwise the support action bar is
        // hidden when one exists.
        if (hasActionBar()) {
            super.initTitleBar();
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    /**
     * Finds the views of getLayoutResId, after the content view is set.
     */
    protected void initViews() {
    }

    @Override
    protected void loadUrl() {
        loadTicket();
    }

    /**
     * (Re)loads the page of the intent.
     */
    protected void loadTicket() {
        // Shown before loading, so a reload after the content was hidden makes it visible again.
        showContent();
        super.loadUrl();
    }

    protected void showContent() {
        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
        }
    }

    protected void stopLoading() {
        if (web != null) {
            web.hideProgressBar2();
        }
    }

    /**
     * Whether the page may be pulled down to reload.
     */
    protected boolean isPullRefreshEnabled() {
        return true;
    }

    /**
     * @return true when back was consumed by the page
     */
    protected boolean handleBackPressed() {
        // Returns false when there is no Web view, letting onBackPressed fall through.
        return web != null && web.handleBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (handleBackPressed()) {
            return;
        }
        // Goes to ActivityWeb.onBackPressed, which still steps back in the page history before
        // leaving.
        super.onBackPressed();
    }
}
