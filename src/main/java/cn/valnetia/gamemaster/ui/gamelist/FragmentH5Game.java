/*
 * Hosts a web page of games inside a Web view, loaded lazily from GameConfigLoader's config URL.
 * The URL is requested when the fragment becomes visible, or when it resumes with no URL yet, so a
 * visibility call that arrives before the view exists is retried in onResume. Visibility changes
 * also refresh DisplayGameListManager, reapply the cached red-point state and report page start
 * and end to analytics, while a web callback refreshes the page once after loading. Static page
 * IDs select between the default URL and a domestic variant, and the fragment registers itself
 * with GameListFactory when its view is built.
 */
package cn.valnetia.gamemaster.ui.gamelist;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.config.GameConfigLoader;
import cn.valnetia.gamemaster.config.TaskProgress;
import cn.valnetia.gamemaster.data.DisplayGameListManager;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.Web;

import com.umeng.analytics.MobclickAgent;

public class FragmentH5Game extends Fragment {

    /**
     * 默认页面的ID
     */
    public static int defaultPageId = 1;

    /**
     * 大陆服页面的ID
     */
    public static int domesticPageId;

    private View rootView;

    private Web webView;
    private WebCallback webCallback = new WebCallback();

    private View actionBar;

    /**
     * Cached so the state can be reapplied to the web view each time the page becomes visible,
     * including when the view is created later.
     */
    private boolean redPointVisible;

    /**
     * Stays empty until loadUrl runs with a non-empty URL and a non-null web view; switchPage and
     * the visibility and resume hooks use this to choose between loading and switching in place.
     */
    private String url;

    /**
     * 表示已展示过页面至少一次。
     */
    private boolean pageShown;

    public enum EntrySource {
        NAV,
        AD,
        ADD_GAME,
        ACC_REPORT,
    }

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater,
                                @Nullable ViewGroup container,
                                @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_h5_game, container, false);
        initViews();
        GameListFactory.register(this);
        return rootView;
    }

    private void initViews() {
        webView = (Web)rootView.findViewById(R.id.web_container);
        actionBar = rootView.findViewById(R.id.action_bar);
        rootView.findViewById(R.id.text_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    private void loadUrl(String url) {
        // Returning without storing the URL when webView is null keeps url empty, so a later
        // onResume or visibility change retries.
        if (TextUtils.isEmpty(url) || webView == null) {
            return;
        }
        this.url = url;
        webView.loadPageSimple(this.url, false, webCallback);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            DisplayGameListManager.getInstance().refresh(getContext());
            setRedPointVisible(redPointVisible);
            if (TextUtils.isEmpty(url)) {
                loadUrl(GameConfigLoader.getConfigUrl());
            }
            // pageShown is set only after this check, so the first show never triggers a refresh;
            // later shows refresh only when canShowH5Task allows it.
            if (pageShown && TaskProgress.getInstance().canShowH5Task(AppMain.getContext())) {
                // 只在再次显示页面时才刷新
                if (webView != null) {
                    webView.refresh();
                }
            }
            pageShown = true;
            MobclickAgent.onPageStart("H5GameList");
        } else {
            MobclickAgent.onPageEnd("H5GameList");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers visibility hints that arrived before the web view existed.
        if (getUserVisibleHint() && TextUtils.isEmpty(url)) {
            loadUrl(GameConfigLoader.getConfigUrl());
        }
        // The local game list is pushed on every resume, whether or not a URL was loaded.
        reloadWeb();
    }

    public void reloadWeb() {
        if (webView != null) {
            webView.pushLocalGameList2();
        }
    }

    /**
     * 切换至由 page ID 指定的页面。
     *
     * @param page 目标页面的ID
     */
    public void switchPage(int page) {
        if (!isValidPage(page)) {
            return;
        }
        // Before any page has loaded, the page choice is built into the URL; afterwards the web
        // view switches in place.
        if (TextUtils.isEmpty(url)) {
            loadUrl(buildUrl(page));
        } else {
            if (webView != null) {
                webView.setCurrentPage(page);
            }
        }
    }
    private String buildUrl(int page) {
        if (!isValidPage(page)) {
            page = defaultPageId;
        }
        String baseUrl = GameConfigLoader.getConfigUrl();
        if (TextUtils.isEmpty(baseUrl)) {
            // A null result is ignored by loadUrl, leaving url empty.
            return null;
        }
        // Example: with domesticPageId 0 and page 0, the result is the base URL plus
        // "&domestic=1", while page 1 (defaultPageId) gets the base URL unchanged.
        return domesticPageId == page ? (baseUrl + "&domestic=1") : baseUrl;
    }

    private boolean isValidPage(int page) {
        return domesticPageId == page || defaultPageId == page;
    }

    /**
     * 此方法用于响应返回按钮。
     */
    public void goBack() {
        if (canGoBack()) {
            if (webView != null) {
                webView.goBack();
            }
        }
    }

    public boolean canGoBack() {
        return webView != null  && webView.canGoBack();
    }

    public boolean isWebReady() {
        return webView != null && webView.isNeedReAuthForH5Game();
    }

    public void stopWeb() {
        if (webView != null) {
            webView.clearNeedReAuthForH5Game();
        }
    }

    public void setMyGameRedPoint(boolean hasRedPoint) {
        // Ignored when the value is unchanged or when shouldShowEntry is false, so the cached
        // value only changes while the entry is shown.
        if (hasRedPoint != redPointVisible && GameConfigLoader.shouldShowEntry(getContext())) {
            redPointVisible = hasRedPoint;
            setRedPointVisible(redPointVisible);
        }
    }

    private void setRedPointVisible(boolean hasRedPoint) {
        if (webView != null) {
            webView.setMyGameRedPointVisible(hasRedPoint);
        }
    }

    public void runScript(String script) {
        if (!TextUtils.isEmpty(script) && webView != null) {
            webView.evaluateJs(script);
        }
    }

    private final class WebCallback implements Web.WebCallback {

        /**
         * Set only once a refresh actually runs; while canShowH5Task returns false, each later
         * page finish tries again.
         */
        private volatile boolean handled;

        @Override
        public void onPageFinished2(String url) {
            if (!handled) {
                // 页面加载完成后只刷新一次
                if (TaskProgress.getInstance().canShowH5Task(AppMain.getContext())) {
                    webView.refresh();
                    handled = true;
                }
            }
        }

        @Override
        public boolean isLoadBlocked() {
            return false;
        }

        @Override
        public void onPageStarted2(String url) {

        }

        @Override
        public void onClose() {

        }

    }

    public void setActionBarVisible(boolean visible) {
        if (null == actionBar) {
            return;
        }
        UiUtils.setVisibilityIfChanged(actionBar, visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy(false);
        }
        super.onDestroy();
    }
}
