/*
 * Hosts a single in-app web page. Static launchers build an intent carrying the url and an
 * optional title, share flag or proxy details. onCreate reads the intent back, sets the title,
 * inflates the layout and loads the url into the Web view. Subclasses change the screen through
 * inflateContent, loadUrl, onPageLoaded and the title bar overrides. Back, from the system or the
 * title bar, first walks the page history and only then leaves; the page can also close the screen
 * through the callback.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ui.view.Web;

/**
 * 内置网页
 * <p>
 * Hosts a {@link Web} view that loads the url of the intent, under a title bar with the page title
 * and, for shareable pages, a share button that asks the page to share itself.
 */
public class ActivityWeb extends ActivityBase {

    /**
     * Intent keys shared with subclasses and callers in this package. Every launcher goes through
     * createIntent, so EXTRA_URL is always set.
     */
    static final String EXTRA_URL = "cn.valnetia.gamemaster.web.url";
    static final String EXTRA_TITLE = "cn.valnetia.gamemaster.web.title";
    static final String EXTRA_TITLE_RES = "cn.valnetia.gamemaster.web.title_res";
    static final String EXTRA_IS_SHARE = "cn.valnetia.gamemaster.web.is_share";
    static final String EXTRA_PROXY_HOST = "cn.valnetia.gamemaster.web.proxy_host";
    static final String EXTRA_PROXY_PORT = "cn.valnetia.gamemaster.web.proxy_port";
    static final String EXTRA_GAME_NAME = "cn.valnetia.gamemaster.web.game_name";

    /**
     * Assigned in onCreate after inflateContent and cleared in onDestroy; every use checks for
     * null.
     */
    protected Web web;
    protected String url;
    protected boolean isShare;

    /**
     * Passed to each page load. onClose lets the page finish the screen, each finished load
     * reaches onPageLoaded, and loads are never blocked here.
     */
    private final Web.WebCallback webCallback = new Web.WebCallback() {
        @Override
        public void onClose() {
            finish();
        }

        @Override
        public void onPageStarted2(String url) {
        }

        @Override
        public void onPageFinished2(String url) {
            onPageLoaded();
        }

        @Override
        public boolean isLoadBlocked() {
            return false;
        }
    };

    /**
     * 打开内置网页
     *
     * @param context  an application context starts the page in a new task
     * @param titleRes title string, 0 or less for none
     * @param isShare  whether the title bar shows the share button
     */
    public static void open(@NonNull Context context, @NonNull String url, int titleRes, boolean isShare) {
        // A titleRes of 0 or less leaves EXTRA_TITLE_RES unset, so applyTitle falls back to an
        // empty title.
        Intent intent = createIntent(context, url, ActivityWeb.class);
        if (titleRes > 0) {
            intent.putExtra(EXTRA_TITLE_RES, titleRes);
        }
        intent.putExtra(EXTRA_IS_SHARE, isShare);
        context.startActivity(intent);
    }

    /**
     * Opens url in the given web screen with a title string (0 or less for none).
     */
    public static void startWeb(@NonNull Context context, @NonNull String url, @NonNull Class<?> webActivityClass,
                                int titleRes) {
        Intent intent = createIntent(context, url, webActivityClass);
        if (titleRes > 0) {
            intent.putExtra(EXTRA_TITLE_RES, titleRes);
        }
        context.startActivity(intent);
    }

    /**
     * Opens url in the given web screen for a result.
     *
     * @param needFinish finishes the calling activity once the page is started
     */
    public static void startWeb(@NonNull Activity activity, @NonNull String url, @NonNull Class<?> webActivityClass,
                                @Nullable String title, int requestCode, boolean needFinish, boolean isShare) {
        // Unlike the other launchers, this one takes a title string and always puts it, even when
        // it is null.
        Intent intent = createIntent(activity, url, webActivityClass);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_IS_SHARE, isShare);
        activity.startActivityForResult(intent, requestCode);
        if (needFinish) {
            activity.finish();
        }
    }

    public static void openPage(@NonNull Activity activity, @NonNull String url, @Nullable String title) {
        Intent intent = createIntent(activity, url, ActivityWeb.class);
        intent.putExtra(EXTRA_TITLE, title);
        activity.startActivity(intent);
    }

    /**
     * Opens url in the given web screen; host and port name the local proxy the page goes
     * through (empty for none), game the game the page belongs to.
     */
    public static void openWithProxy(@NonNull Activity activity, @NonNull Class<?> webActivityClass, @NonNull String url,
                                     @Nullable String host, @Nullable String port, @Nullable String game, boolean isShare) {
        // host, port and game are stored under the proxy and game keys. No title is put, so the
        // page opens with an empty title unless a subclass sets one.
        Intent intent = createIntent(activity, url, webActivityClass);
        intent.putExtra(EXTRA_PROXY_HOST, host);
        intent.putExtra(EXTRA_PROXY_PORT, port);
        intent.putExtra(EXTRA_GAME_NAME, game);
        intent.putExtra(EXTRA_IS_SHARE, isShare);
        activity.startActivity(intent);
    }

    /**
     * Package-private so subclasses such as ActivityWebFullScreen reuse the same url key and task
     * handling.
     */
    static Intent createIntent(@NonNull Context context, @NonNull String url, @NonNull Class<?> webActivityClass) {
        Intent intent = new Intent(context, webActivityClass);
        intent.putExtra(EXTRA_URL, url);
        // Web passes the application context, which needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // url and isShare are read before super.onCreate, so they are already in place if the base
        // setup builds the title bar, where initActionBarView reads isShare.
        url = intent.getStringExtra(EXTRA_URL);
        isShare = intent.getBooleanExtra(EXTRA_IS_SHARE, false);
        super.onCreate(savedInstanceState);
        applyTitle(intent);
        inflateContent();
        // Looked up only after inflateContent, so that layout must contain R.id.web_container.
        // Anything inflateContent runs sees web as null.
        web = (Web) findViewById(R.id.web_container);
        loadUrl();
    }

    /**
     * Precedence is a non-empty title string, then a positive string resource, otherwise an empty
     * title; for example, a null title with titleRes 0 gives "".
     */
    private void applyTitle(Intent intent) {
        String title = intent.getStringExtra(EXTRA_TITLE);
        int titleRes = intent.getIntExtra(EXTRA_TITLE_RES, 0);
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        } else if (titleRes > 0) {
            setTitle(titleRes);
        } else {
            setTitle("");
        }
    }

    /**
     * Sets the content view that holds the Web view (id web_container).
     */
    protected void inflateContent() {
        setContentView(R.layout.activity_web_view);
    }

    protected void loadUrl() {
        // Nothing loads when the view is missing or the url is null or empty.
        if (web != null && !TextUtils.isEmpty(url)) {
            web.loadPageSimple(url, true, webCallback);
        }
    }

    /**
     * Called each time a page has finished loading.
     */
    protected void onPageLoaded() {
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.action_bar_for_web;
    }

    @Override
    protected View initActionBarView() {
        View view = super.initActionBarView();
        if (view != null) {
            // A layout without R.id.action_bar_share has no share button. When the button is
            // present, it is hidden for pages that are not shareable.
            View share = view.findViewById(R.id.action_bar_share);
            if (share != null) {
                share.setVisibility(isShare ? View.VISIBLE : View.GONE);
                share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (web != null) {
                            // Sharing is handed to the page through the Web view.
                            web.notifyShareClick();
                        }
                    }
                });
            }
        }
        return view;
    }

    @Override
    protected void handleBack() {
        // The title bar's back button steps back in the page history first.
        if (web != null && web.canGoBack()) {
            web.goBack();
            return;
        }
        super.handleBack();
    }

    @Override
    public void onBackPressed() {
        // Same history-first rule as handleBack, applied to the system back key.
        if (web != null && web.canGoBack()) {
            web.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (web != null) {
            // Destroyed before super.onDestroy, and the field is cleared so later share taps or
            // back presses find null and do nothing.
            web.destroy(true);
            web = null;
        }
        super.onDestroy();
    }
}
