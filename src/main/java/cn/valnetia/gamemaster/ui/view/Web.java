/*
 * Hosts a WebView for the app's own H5 pages and links those pages to native screens, account
 * data, sharing, downloads and stored settings. loadPage saves the URL, toolbar flag and
 * WebCallback. After a 200 ms delay on the main handler it injects an optional page script and
 * loads the URL, or it shows a retry layout when the network is down. PageClient records the page
 * state and pageUrl and forwards page events to the callback. Pages call native code through
 * JsBridge, registered as "webapp", and native code calls the page by posting javascript: URLs
 * through evaluateJs. VideoChromeClient moves full-screen video into a container on the top
 * activity's window, and static helpers build the locale- and channel-specific page URLs.
 */
package cn.valnetia.gamemaster.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.valnetia.gamemaster.AppSettings;
import cn.valnetia.gamemaster.event2.DeepLinkRouter;
import cn.valnetia.gamemaster.JsInjector;
import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.PackageChecker;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.addgame.DownloadDialogs;
import cn.valnetia.gamemaster.addgame.DownloadErrorReporter;
import cn.valnetia.gamemaster.addgame.InstallLauncher;
import cn.valnetia.gamemaster.bean.portal.HomeChannelAPKBean;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccelGameList;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.AppInfoUtil;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.data.DisplayGameListManager;
import cn.valnetia.gamemaster.data.SessionInfo;
import cn.valnetia.gamemaster.data.SettingsStore;
import cn.valnetia.gamemaster.data.SundryConfig;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.dialog.FeedbackDialog;
import cn.valnetia.gamemaster.dialog.HomeChannelDialog;
import cn.valnetia.gamemaster.dialog.ShareDialog;
import cn.valnetia.gamemaster.event.VpnStateDispatcher;
import cn.valnetia.gamemaster.gamelist.GameItem;
import cn.valnetia.gamemaster.gamelist.GameListManager;
import cn.valnetia.gamemaster.news.NewsInfoManager;
import cn.valnetia.gamemaster.news.tencent.TencentNewsManager;
import cn.valnetia.gamemaster.popup.RiotLoginInterceptor;
import cn.valnetia.gamemaster.security.AccountGate;
import cn.valnetia.gamemaster.security.ActivityHooks;
import cn.valnetia.gamemaster.security.GameServiceClient;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.share.DefaultShareContent;
import cn.valnetia.gamemaster.share.ServerShareContent;
import cn.valnetia.gamemaster.share.SharePlatform;
import cn.valnetia.gamemaster.share.ShareSource;
import cn.valnetia.gamemaster.ui.ActivityAccelMode;
import cn.valnetia.gamemaster.ui.ActivityBase;
import cn.valnetia.gamemaster.ui.ActivityMain;
import cn.valnetia.gamemaster.ui.ActivityServiceAgreement;
import cn.valnetia.gamemaster.ui.ActivityWeb;
import cn.valnetia.gamemaster.ui.exchange.ActivityExchangeCenter;
import cn.valnetia.gamemaster.ui.freeVip.ActivityFreeVipCenter;
import cn.valnetia.gamemaster.ui.gamelist.GameListFactory;
import cn.valnetia.gamemaster.ui.image.StatusBarHelper;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.store.ActivityVip;
import cn.valnetia.gamemaster.ui.user.ActivityTaskCenter;
import cn.valnetia.gamemaster.ui.user.LoginFragment2;
import cn.valnetia.gamemaster.ui.user.LoginHandler;
import cn.valnetia.gamemaster.ui.user.TrialRefreshScheduler;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;
import cn.valnetia.gamemaster.usersetting.ActivityUserSetting;

import com.dalvolin.versions.VersionConfig;
import com.dalvolin.common.Logger;
import com.dalvolin.common.util.VersionHelper;
import com.dalvolin.common.data.AccelGame;
import com.dalvolin.common.network2.ConnectionType;
import com.dalvolin.common.network2.NetworkInfoProvider;
import com.dalvolin.file.DensityUtils;

import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Web extends RelativeLayout {
    /**
     * Read once when the class loads, so a later change to the sundry config does not reach this
     * value or defaultUrl in the same process.
     */
    public final static String baseUrl = SundryConfig.sundryValues.getH5BaseUrl();

    /**
     * Fallback prefix that getH5Url uses when the SDK config has no H5 URL; it ends in "&" so the
     * language and channel parameters can be appended directly.
     */
    private final static String defaultUrl = baseUrl + "/embedappnew/?system=android&";

    /**
     * A single static params object, passed to every addView that needs a full-size child; it is
     * never changed after creation.
     */
    protected final static FrameLayout.LayoutParams fullScreenParams =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * The client's pageState is read by handleBackPressed, so the instance is kept in a field
     * instead of being created inline.
     */
    private final PageClient pageClient = new PageClient();
    private final VideoChromeClient chromeClient = new VideoChromeClient();
    /**
     * Whatever context built the view; it is used to start activities, read settings and build
     * URLs, and to start the activities of external apps.
     */
    private final Context appContext;

    /**
     * Set to null by destroy; every later use checks for null, and loadPage rebuilds it through
     * initViews.
     */
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Inflated lazily from a ViewStub on the first error and reused afterwards.
     */
    private View errorView; //错误view
    private View customView; //自定义view，一般为视频全屏播放view
    private FrameLayout customViewContainer; //自定义view容器
    /**
     * Handed over by the WebView with the full-screen view; calling onCustomViewHidden on it tells
     * the WebView that full screen ended.
     */
    private WebChromeClient.CustomViewCallback customViewCallback; //自定义view回调接口
    /**
     * Set to true only by the page, through onWebPageStarted or getUserInfo; until then
     * handleBackPressed leaves back presses to the host.
     */
    private boolean webPageStarted = false;

    private WebCallback callback;
    /**
     * The last URL given to loadPage; refresh reloads it and onReceivedError shows the error
     * layout for it.
     */
    private String currentUrl;
    /** The page the view shows, set as each page starts; the bridge runs on another thread. */
    private volatile String pageUrl;
    /**
     * The toolbar flag from loadPage; when it is true, the error image is pushed down when the
     * error layout is first inflated.
     */
    private boolean withErrorLayout;
    /**
     * When true, shouldOverrideUrlLoading hands pay, mail, phone and QQ links to external apps.
     */
    private boolean overridePayUrls;
    /**
     * Once the page asks to hide the progress bar, this stays true for the life of the view, so
     * showWebView and the retry button keep the bar hidden.
     */
    private boolean progressBarHidden;
    /**
     * True from requestCancelAccount until its result arrives; while true, canGoBack returns false
     * and goBack does nothing.
     */
    private boolean cancellingAccount;
    /**
     * Per-view flag that the page sets; the host reads it through isNeedReAuthForH5Game and resets
     * it with clearNeedReAuthForH5Game.
     */
    private boolean needReAuthForH5Game;
    /**
     * Time of the last refreshAccelGameList request in epoch milliseconds; it starts at 0, so the
     * first request always passes the five-minute check.
     */
    private long lastRefreshTime;

    /**
     * These flags are static, so a page in any Web instance sets them for all instances; other
     * code reads and clears them through the static accessors.
     */
    private static boolean needReAuthFlag;
    private static boolean needCheckTryCoupons;
    private static boolean needReactivationDialog;

    /**
     * Stored by startAcc when no user is logged in, so the game and mode can be taken up after
     * login.
     */
    public static String pendingGameId = null;
    public static int pendingAccelMode;

    /**
     * Holds the URL last given to setShareUrl; getShareUrl falls back to a fixed page while it is
     * null or empty.
     */
    public static String shareUrl;

    /**
     * This constructor inflates no layout; the child views are looked up only when initViews runs.
     */
    Web(Context context) {
        super(context);
        appContext = context;
    }

    /**
     * Inflates layout_web_view into this view and wires the WebView, its clients and the bridge at
     * once, so loadPage finds a ready WebView.
     */
    public Web(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        appContext = context;
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_web_view, this);
        initViews();
    }

    /**
     * Shared setup, also usable for other WebViews. It turns on JavaScript and DOM storage. It
     * uses LOAD_NO_CACHE so each load goes to the network. It allows file access but blocks file:
     * URLs from reaching other files or origins, and it allows mixed content in compatibility
     * mode. Wide viewport plus overview mode fits the page to the screen width. A fixed text zoom
     * of 100 keeps the system font scale from resizing the page. Remote debugging follows the
     * debug log tag, and download links go to ExternalDownloadListener.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void setupWebView(@NonNull WebView webView, @NonNull Context context) {
        WebSettings settings = webView.getSettings();
        // Colour 0 is fully transparent, so the container's background shows until the page
        // paints.
        webView.setBackgroundColor(0); // 取消白色背景
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setSupportZoom(true);
        WebView.setWebContentsDebuggingEnabled(Logger.isDebugLoggable("DalvolinGame"));
        webView.getSettings().setTextZoom(100);
        webView.setDownloadListener(new ExternalDownloadListener(context));
    }

    /**
     * Appends the path to the configured H5 URL, or uses defaultUrl when none is set, then adds
     * the language and channel. For example, with the configured URL "X", a Chinese locale and no
     * feature flags on, the result is
     * "X/embedappnew/?system=android&language=zh-cn&channel=default&". isAppPage compares page
     * origins against this result.
     */
    @NonNull
    public static String getH5Url(Context context) {
        String url = AppSettings.getOrCreateSdkConfig(context).getH5Url();
        if (TextUtils.isEmpty(url)) {
            url = defaultUrl;
        } else {
            url += "/embedappnew/?system=android&";
        }
        String language = UiUtils.isChineseLocale(context) ?
                "language=zh-cn" : "language=en-us";

        url += language + getChannelString();
        return url;
    }

    /**
     * Feature one is checked first, so it wins when both flags are on; the leading "&" separates
     * the channel from the language parameter that comes before it.
     */
    @NonNull
    private static String getChannelString(){
        if(UiUtils.isFeatureOneOn()){
            return "&channel=huawei&";
        }else if(UiUtils.isFeatureTwoOn()){
            return "&channel=google&";
        }else
            return "&channel=default&";
    }

    /**
     * Returns the stored share URL, or a fixed home page while nothing has been stored.
     */
    @NonNull
    public static String getShareUrl(){
        return TextUtils.isEmpty(shareUrl)? "https://www.gamevendor.example/" : shareUrl;
    }

    /**
     * Stores the URL and returns the value actually stored, so a caller that passes null or empty
     * gets the fallback page back.
     */
    public static String setShareUrl(@Nullable String url){
        if(TextUtils.isEmpty(url))
            url = "https://www.gamevendor.example/";
        shareUrl = url;
        return url;
    }

    /**
     * Uses a fixed host that does not depend on the configured H5 URL; only the locale decides
     * between the Chinese and English files.
     */
    public static String getRenewAgreementUrl(@NonNull Context context){
        if(UiUtils.isChineseLocale(context)){
            return "https://pay.gamevendor-mobile.example/embedappnew/extra/renew_agreement.html";
        }else{
            return "https://pay.gamevendor-mobile.example/embedappnew/extra/renew_agreement_en.html";
        }
    }

    /**
     * The base is the configured H5 URL or baseUrl, plus the extra path, and the locale and
     * feature two together pick one of four files. For example, a non-Chinese locale with feature
     * two on gives ".../embedappnew/extra/privacy_en_google.html".
     */
    public static String getPrivacyUrl(Context context) {
        String url = AppSettings.getOrCreateSdkConfig(context).getH5Url();
        if(!TextUtils.isEmpty(url)){
            url += "/embedappnew/extra/";
        } else {
            url = baseUrl + "/embedappnew/extra/";
        }
        if(UiUtils.isChineseLocale(context)){
            if (UiUtils.isFeatureTwoOn()){
                url += "privacy_google.html";
            }else
                url += "privacy.html";
        }else {
            if (UiUtils.isFeatureTwoOn()){
                url += "privacy_en_google.html";
            }else
                url += "privacy_en.html";
        }
        return url;
    }

    /**
     * Unlike the privacy page, a Chinese locale always gets the same file; feature two only splits
     * the English variants.
     */
    public static String getServiceAgreementUrl(Context context) {
        String url = AppSettings.getOrCreateSdkConfig(context).getH5Url();
        if(!TextUtils.isEmpty(url)){
            url += "/embedappnew/extra/";
        }else{
            url = baseUrl + "/embedappnew/extra/";
        }

        if(UiUtils.isChineseLocale(context)){
            url += "service_agreement.html";
        }else if(UiUtils.isFeatureTwoOn()){
            url += "service_agreement_en_google.html";
        }else {
            url += "service_agreement_en.html";
        }
        return url;
    }

    /**
     * Returns false during account cancellation and while full-screen video is shown, so the host
     * does not step back through page history in either state.
     */
    public boolean canGoBack() {
        return !cancellingAccount && this.customView == null && this.webView != null && this.webView.canGoBack();
    }

    /**
     * The order matters: a pending cancellation swallows the press, an open full-screen video is
     * closed before any history step, and only then does the WebView go back.
     */
    public void goBack() {
        if (cancellingAccount) {
            return;
        }
        if (this.customView != null) {
            hideCustomView();
            return;
        }
        if (this.webView != null) {
            this.webView.goBack();
        }
    }

    /**
     * The clients are set after setupWebView has configured the settings. The bridge is registered
     * under "webapp", so pages reach its methods as window.webapp.
     */
    @SuppressLint("AddJavascriptInterface")
    private void initViews() {
        this.webView = findViewById(R.id.web_view);
        this.progressBar = findViewById(R.id.progress);
        setupWebView(this.webView, this.appContext);
        this.webView.setWebViewClient(this.pageClient);
        this.webView.setWebChromeClient(this.chromeClient);
        this.webView.addJavascriptInterface(new JsBridge(), "webapp");
    }

    /**
     * The callback and flags are stored before any loading, so refresh and the error layout can
     * reuse them. Each call registers a new DownloadStateCallback, so download updates go to the
     * view that loaded most recently. When online, the load waits 200 ms on the main handler and
     * injects the page script before loadUrl. The catch covers only the posting; when offline, the
     * error layout is shown at once.
     */
    public void loadPage(@NonNull final String url, final boolean withToolbar, @Nullable final String scriptName, @Nullable final String scriptArg, @Nullable WebCallback cb) {
        this.currentUrl = url;
        this.withErrorLayout = withToolbar;
        this.callback = cb;
        if (this.webView == null) {
            initViews();
        }
        DownloadErrorReporter.setStateListener(new DownloadStateCallback(this));
        UiUtils.setVisibilityIfChanged(this.webView, View.VISIBLE);
        if (NetworkInfoProvider.getInstance().isConnected()) {
            try {
                MainHandler.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // destroy may set webView to null during the 200 ms delay, so the check
                        // runs inside the task.
                        if (webView != null) {
                            JsInjector.PageScript.inject(webView, scriptName, scriptArg);
                            webView.loadUrl(url);
                        }
                    }
                }, 200L);
            } catch (Exception e) {
                e.printStackTrace();
                showErrorView(url, withToolbar);
            }
        } else {
            showErrorView(url, withToolbar);
        }
    }

    /**
     * Same as loadPage with no page script.
     */
    public void loadPageSimple(@NonNull final String url, final boolean withErrorLayout, @Nullable WebCallback cb) {
        loadPage(url, withErrorLayout, null, null, cb);
    }

    /**
     * Loads the current page again with the same settings.
     */
    public void refresh() {
        // Does nothing before the first loadPage; the page script is not injected again.
        if (this.currentUrl != null) {
            loadPage(this.currentUrl, this.withErrorLayout, null, null, this.callback);
        }
    }

    /**
     * After this, evaluateJs and pending delayed loads do nothing because webView is null, and a
     * later loadPage builds the views again through initViews.
     */
    public void destroy(boolean includingPageScript) {
        if (includingPageScript) {
            JsInjector.PageScript.release(this.webView);
        }
        PackageChecker.destroyWebView(webView);
        webView = null;
    }

    /**
     * Keeps the bar hidden once the page has asked for that through the bridge.
     */
    public void showWebView() {
        UiUtils.setVisibilityIfChanged(webView, View.VISIBLE);
        if (progressBarHidden) {
            hideProgressBar2();
        } else {
            UiUtils.setVisibilityIfChanged(progressBar, View.VISIBLE);
        }
    }

    public void hideProgressBar2() {
        UiUtils.setVisibilityIfChanged(progressBar, View.INVISIBLE);
    }

    /**
     * Sets the main bars to status and navigation bars on and action bar off, hides the page and
     * the bar, then shows the error layout. The stub is inflated only once, so the margin and the
     * retry listener come from the first error. The retry button reloads the URL given to that
     * first call, even when later errors come from other URLs.
     */
    private void showErrorView(final String url, final boolean withErrorLayout) {
        setMainBarsVisible(true, true, false);
        UiUtils.setVisibilityIfChanged(webView, INVISIBLE);
        UiUtils.setVisibilityIfChanged(progressBar, INVISIBLE);
        if (this.errorView == null) {
            ViewStub stub = findViewById(R.id.stub_exception);
            this.errorView = stub.inflate();
            if (withErrorLayout) {
                adjustErrorMargin();
            }
            errorView.findViewById(R.id.button_retry).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a network connection, a toast is shown and the error layout stays in
                    // place.
                    if (!NetworkInfoProvider.getInstance().isConnected()) {
                        UiUtils.showToastRes(R.string.message_error);
                        return;
                    }
                    UiUtils.setVisibilityIfChanged(errorView, INVISIBLE);
                    UiUtils.setVisibilityIfChanged(webView, View.VISIBLE);
                    if (progressBarHidden) {
                        hideProgressBar2();
                    } else {
                        UiUtils.setVisibilityIfChanged(progressBar, View.VISIBLE);
                    }
                    // The callback can veto the reload through isLoadBlocked; without a callback
                    // the URL always reloads.
                    if (callback == null || !callback.isLoadBlocked()) {
                        webView.loadUrl(url);
                    }
                }
            });
        }
        UiUtils.setVisibilityIfChanged(this.errorView, View.VISIBLE);
    }

    /**
     * Replaces the error image's layout params with wrap-content ones and an 80 dp top margin
     * converted to pixels, which leaves room for the toolbar above.
     */
    private void adjustErrorMargin() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, DensityUtils.dpToPx(this.appContext, 80.0f), 0, 0);
        this.errorView.findViewById(R.id.img_web_error).setLayoutParams(layoutParams);
    }

    /**
     * The callback runs when the bar is already invisible or when hiding it reports true. Because
     * of the short-circuit, the hide call is made only when the bar is not yet invisible.
     */
    private void notifyPageFinished(String url) {
        if (this.progressBar.getVisibility() == View.INVISIBLE || UiUtils.setVisibilityIfChanged(this.progressBar, View.INVISIBLE)) {
            UiUtils.setVisibilityIfChanged(this.webView, View.VISIBLE);
            if (hasCallback()) {
                this.callback.onPageFinished2(url);
            }
        }
    }

    /**
     * Turns on the external-app handling of pay and contact links for later navigations.
     */
    public void setShouldOverLoadPayUrl(boolean overridePayUrls) {
        this.overridePayUrls = overridePayUrls;
    }

    private boolean hasCallback() {
        return this.callback != null;
    }

    /**
     * Whether the page shown comes from the origin the app loads its own pages from (that of
     * {@link #getH5Url}); only such a page is handed the account's tokens.
     */
    private boolean isAppPage() {
        Uri page = Uri.parse(String.valueOf(pageUrl));
        Uri own = Uri.parse(getH5Url(appContext));
        return own.getHost() != null && own.getHost().equalsIgnoreCase(page.getHost())
                && TextUtils.equals(own.getScheme(), page.getScheme()) && own.getPort() == page.getPort();
    }

    /**
     * Every mobile generation from 2G to 5G is reported as "4g", and any kind not listed is
     * reported as "unknown".
     */
    public String getNetworkTypeName(ConnectionType.ConnectionKind connectionKind) {
        String str = "unknown";
        switch (connectionKind) {
            case DISCONNECT:
                return "notReachable";
            case WIFI:
                return "wifi";
            case MOBILE_2G:
            case MOBILE_3G:
            case MOBILE_4G:
            case MOBILE_5G:
                return "4g";
            default:
                return str;
        }
    }

    /**
     * The work is posted to the main handler because bridge calls arrive on another thread. It
     * applies only when the top activity is ActivityMain and is dropped on any other screen.
     */
    private static void setMainBarsVisible(final boolean statusBar, final boolean navbar, final boolean action) {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Activity activity = ActivityBase.getTopActivity();
                if (activity instanceof ActivityMain) {
                    ((ActivityMain) activity).setLaunchFlags(statusBar, navbar, action);
                }
            }
        });
    }

    /**
     * Read by the host after the page sets the flag through setNeedReAuthForH5Game.
     */
    public boolean isNeedReAuthForH5Game() {
        return this.needReAuthForH5Game;
    }

    public void clearNeedReAuthForH5Game() {
        this.needReAuthForH5Game = false;
    }

    /**
     * Sends the JSON of the displayed game list to the page's pushLocalGameList function as a
     * single-quoted string argument.
     */
    public void pushLocalGameList2() {
        evaluateJs(String.format("javascript:pushLocalGameList('%s')", DisplayGameListManager.getInstance().toJson2(this.appContext)));
    }

    /**
     * Set by the page through needReAuth; it stays set for every Web instance until
     * clearNeedReAuth is called.
     */
    public static boolean isNeedReAuth() {
        return needReAuthFlag;
    }

    public static void clearNeedReAuth() {
        Web.needReAuthFlag = false;
    }

    /**
     * The page sets the same flag through needCheckTryCoupons; native code can set or clear it
     * here.
     */
    public static void setNeedCheckTryCouponsForH5(boolean enable) {
        Web.needCheckTryCoupons = enable;
    }

    public static boolean isNeedCheckTryCoupons() {
        return Web.needCheckTryCoupons;
    }

    public static boolean isNeedReactivationDialog() {
        return Web.needReactivationDialog;
    }

    /**
     * Only native code sets this flag; no bridge method touches it.
     */
    public static void setNeedShowReactivationDialogForH5(boolean enable) {
        Web.needReactivationDialog = enable;
    }

    /**
     * Restarts user identification on the main thread with a callback that does nothing, so the
     * result is not reported back to the page.
     */
    public static void reAuthLogin() {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                UserIdentifier.getInstance().restartIdentify(new UserIdentifier.NoOpCallback());
            }
        });
    }

    /**
     * Opens the Weibo app at a fixed profile when the app is installed. The same toast is shown
     * when the app is missing and when starting it throws.
     */
    private void openWeiboApp(@NonNull Context context) {
        if (UiUtils.isWeiboInstalled(context)) {
            try {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setData(Uri.parse("sinaweibo://userinfo?uid=1234567890"));
                context.startActivity(intent);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                UiUtils.showToastResWithGravity(R.string.about_weibo_no, 0);
                return;
            }
        }
        UiUtils.showToastResWithGravity(R.string.about_weibo_no, 0);
    }

    /**
     * With feature two on, the site address is copied to the clipboard and a toast confirms it;
     * otherwise the address is parsed into a view intent and started. A parse failure returns
     * without any message.
     */
    void openOfficialWebsite(@NonNull Context context) {
        if (UiUtils.isFeatureTwoOn()) {
            UiUtils.copyToClipboard(context, "http://gamevendor-mobile.example");
            UiUtils.showToastRes(R.string.toast_copy_service_number_finished);
        } else {
            Intent intent;
            try {
                intent = Intent.parseUri("http://gamevendor-mobile.example", 0);
            } catch (URISyntaxException uRISyntaxException) {
                return;
            }
            context.startActivity(intent);
        }
    }

    /**
     * A second request while video is already shown is refused at once through the new callback.
     * The video goes into a VideoContainer with the back bar added after it, so the bar is drawn
     * on top. The container fills the top activity's decor view, covering the whole window, and
     * the status bar is hidden. If the activity is gone, nothing is stored and the callback is not
     * called.
     */
    private void showCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback2) {
        if (this.customView != null) {
            customViewCallback2.onCustomViewHidden();
            return;
        }
        Activity activity = ActivityBase.getTopActivity();
        if (!UiUtils.isActivityGone(activity)) {
            activity.getWindow().getDecorView();
            FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
            this.customViewContainer = new VideoContainer(activity);
            this.customViewContainer.addView(view, fullScreenParams);
            this.customViewContainer.addView(LayoutInflater.from(activity).inflate(R.layout.action_bar_for_h5_game, null));
            // goBack sees customView set and closes the video, so this button never steps back
            // through page history.
            customViewContainer.findViewById(R.id.text_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
            decorView.addView(this.customViewContainer, fullScreenParams);
            this.customView = view;
            setStatusBarVisibility(false);
            this.customViewCallback = customViewCallback2;
        }
    }

    /**
     * The status bar is restored and the container removed before the fields are cleared and the
     * WebView is told that full screen ended. If the top activity is gone, nothing happens and the
     * fields stay set.
     */
    private void hideCustomView() {
        if (this.customView != null) {
            Activity activity = ActivityBase.getTopActivity();
            if (!UiUtils.isActivityGone(activity)) {
                // Restores the status bar before the container is detached.
                setStatusBarVisibility(true);
                ((FrameLayout) activity.getWindow().getDecorView()).removeView(this.customViewContainer);
                this.customViewContainer = null;
                this.customView = null;
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                }
                if (webView != null) {
                    webView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Flips the top activity between portrait and landscape based on this view's current
     * configuration. Because both the show and the hide events call it, entering video from
     * portrait gives landscape, and leaving it gives portrait again.
     */
    private void toggleScreenOrientation() {
        Activity activity = ActivityBase.getTopActivity();
        if (!UiUtils.isActivityGone(activity)) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * FLAG_FULLSCREEN is used as the mask, so only that bit changes: value 0 clears it and shows
     * the status bar, and the flag value sets it and hides the bar. Other window flags are kept.
     */
    private void setStatusBarVisibility(boolean visible) {
        int newUiOptions = visible ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        Activity activity = ActivityBase.getTopActivity();
        if (!UiUtils.isActivityGone(activity)) {
            activity.getWindow().setFlags(newUiOptions, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Returns true, and lets the page's onBackPressed handle the press, only when the page has
     * reported that it started and the last load has finished. While a page is loading, pageState
     * is STATED, so the method returns false and the host handles back itself.
     */
    public boolean handleBackPressed() {
        if (this.webView == null || !this.webPageStarted || !PageState.WEB_STATE_PAGE_FINISHED.equals(this.pageClient.pageState)) {
            return false;
        }
        evaluateJs("javascript:onBackPressed()");
        return true;
    }

    /**
     * Sends the given id and the current mobile-video setting; the boolean is formatted as the
     * text "true" or "false".
     */
    public void notifyDeviceInfo(String mtid) {
        evaluateJs(String.format("javascript:getAPPDeviceInfo('%s','%s')", mtid, NewsInfoManager.isPlayVideoWhenUsingMobileForH5));
    }

    public void notifyShareClick() {
        evaluateJs("javascript:onShareButtonClick()");
    }

    /**
     * resultCode is always sent. Profile and token fields are added only for success codes, and
     * each null part is left out; for example, code 401 sends just {"resultCode":401}. A JSON
     * error is printed, and whatever was built so far is still sent to onUserLoginResult.
     */
    protected void notifyLoginResult(int i, @Nullable UserProfile userProfile, @Nullable String accessToken,
                                     @Nullable String jwtToken, @Nullable LoginFragment2.AccountStatus accountStatus) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("resultCode", i);
            if (isSuccessCode(i)) {
                if (userProfile != null) {
                    jSONObject.put("userId", userProfile.getUserId());
                    jSONObject.put("userName", userProfile.getDisplayName());
                    jSONObject.put("phoneNumber", userProfile.getPhoneNumber());
                }
                if (accessToken != null) {
                    jSONObject.put("accessToken", accessToken);
                }
                if (jwtToken != null) {
                    jSONObject.put("jwtToken", jwtToken);
                }
                if (accountStatus != null) {
                    jSONObject.put("loginStatus", accountStatus.getLoginStatus());
                }
            }
        } catch (JSONException jSONException) {
            jSONException.printStackTrace();
        }
        evaluateJs(String.format("javascript:onUserLoginResult('%s')", jSONObject.toString()));
    }

    /**
     * Codes 0, 200, 201 and 202 count as success; any other code sends only resultCode.
     */
    protected boolean isSuccessCode(int code) {
        return code == 200 || code == 201 || code == 202 ||
                code == 0;
    }

    /**
     * Starts from the message parsed as a JSON object, or from an empty object when the message is
     * empty, then adds responseCode and newJwtToken, which is "" when the token is empty. If the
     * message is not a JSON object, the page's onUserLoginResult receives an empty string.
     */
    protected void notifyLoginCode(int i, String message, String jwtToken) {
        JSONObject jSONObject = null;
        try {
            if (TextUtils.isEmpty(message)){
                jSONObject = new JSONObject();
            } else {
                jSONObject = new JSONObject(message);
            }
            jSONObject.put("responseCode", i);
            jSONObject.put("newJwtToken", TextUtils.isEmpty(jwtToken) ? "" : jwtToken);
        } catch (JSONException jSONException) {
            jSONException.printStackTrace();
            jSONObject = null;
        }
        evaluateJs(String.format("javascript:onUserLoginResult('%s')", jSONObject != null ? jSONObject.toString() : ""));
    }

    /**
     * The position is formatted with %d but placed inside quotes, so the page receives it as a
     * string.
     */
    public void setCurrentPage(int pagePosition){
        this.evaluateJs(String.format("javascript:setCurrentPage('%d')", pagePosition));
    }

    @JavascriptInterface
    public void setMyGameRedPointVisible(boolean isShow){
        evaluateJs(String.format("javascript:setMyGameRedPointVisible('%b')",isShow));
    }

    /**
     * Passes the label to the page's reportEntryFromEvent as a string.
     */
    public void reportEntryFromEvent(@NonNull String label){
        evaluateJs(String.format("javascript:reportEntryFromEvent('%s')",label));
    }

    /**
     * Asks the page to show its official reminder in the game page.
     */
    public void showOfficialRemind(){
        evaluateJs("javascript:showOfficialRemindInGamePage()");
    }

    /**
     * Runs the given javascript: URL on the web view's thread.
     */
    public void evaluateJs(final String jsscript) {
        // An empty script is ignored. The script is posted to the WebView's own queue, so bridge
        // threads can call this method. The null check is repeated inside the task because destroy
        // can run between posting and running; if webView is already null when this is called, the
        // script is dropped.
        if (TextUtils.isEmpty(jsscript)) {
            return;
        }
        if (this.webView != null) {
            this.webView.post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.loadUrl(jsscript);
                    }
                }
            });
        }
    }

    /**
     * pageState is null until the first page starts, and STATED is set by onPageStarted and
     * FINISHED by onPageFinished.
     */
    private enum PageState {WEB_STATE_PAGE_STATED, WEB_STATE_PAGE_FINISHED}

    /**
     * Routes full-screen video requests to this view's custom-view handling and flips the
     * orientation on both entering and leaving.
     */
    private class VideoChromeClient extends WebChromeClient {

        @Override
        public View getVideoLoadingProgressView() {
            // With a live activity, an empty full-size frame is used as the video loading view;
            // otherwise the WebView default is used.
            Activity activity = ActivityBase.getTopActivity();
            if (UiUtils.isActivityGone(activity)) {
                return super.getVideoLoadingProgressView();
            }

            FrameLayout frameLayout = new FrameLayout(activity);
            frameLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return frameLayout;
        }

        /**
         * The custom view is attached before the orientation flips, so the container is in place
         * when the activity reconfigures.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            showCustomView(view, callback);
            toggleScreenOrientation();
        }

        @Override
        public void onHideCustomView() {
            hideCustomView();
            toggleScreenOrientation();
        }
    }

    /**
     * Keeps pageState for back handling, records pageUrl for isAppPage, and forwards page start
     * and finish to the WebCallback.
     */
    private class PageClient extends WebViewClient {
        private PageState pageState;

        /**
         * Errors after the page has finished, such as late resource failures, are ignored. Before
         * that, the error layout is shown for currentUrl only when the device is offline; errors
         * with a working network leave the page as it is.
         */
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            if (PageState.WEB_STATE_PAGE_FINISHED.equals(this.pageState)) {
                return;
            }
            if (!NetworkInfoProvider.getInstance().isConnected()) {
                showErrorView(currentUrl, withErrorLayout);
            }
        }

        /**
         * Called by the WebView for every request, off the UI thread, and logs each URL. When the
         * login interceptor reports a logged-in state, it gets the request through
         * interceptRequest; otherwise handleLocalhostUrl gets it. Both receive the default
         * response so they can fall back to it.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest resourceRequest) {
            if (resourceRequest != null && resourceRequest.getUrl() != null) {
                Logger.logInfo("DalvolinData", String.format("shouldInterceptRequest -> %s", resourceRequest.getUrl().toString()));
                String url = resourceRequest.getUrl().toString();
                if (RiotLoginInterceptor.getInstance().isLoggedIn()) {
                    Logger.logInfo("DalvolinData", "shouldInterceptRequest ==> user chinese res");
                    return RiotLoginInterceptor.getInstance().interceptRequest(Web.this.webView, appContext, url, super.shouldInterceptRequest(webView, resourceRequest));
                }
                Logger.logInfo("DalvolinData", "shouldInterceptRequest ==> not user chinese res");
                return RiotLoginInterceptor.getInstance().handleLocalhostUrl(Web.this.webView, appContext, url, super.shouldInterceptRequest(webView, resourceRequest));
            }
            return super.shouldInterceptRequest(webView, resourceRequest);
        }

        /**
         * Applies only when overridePayUrls is on. FLAG_ACTIVITY_NEW_TASK is needed because
         * appContext may not be an activity. When no app handles the link, the exception is caught
         * and the default handling below lets the WebView load the URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Pay, mail, phone and QQ links are handed to external apps
            if (overridePayUrls && (url.startsWith("weixin://") || url.startsWith("alipays://") ||
                    url.startsWith("mailto://") || url.startsWith("tel://") ||
                    url.contains("http://wpa.qq.com/"))) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // Do nothing
                }
            }
            return super.shouldOverrideUrlLoading(webView, url);
        }

        /**
         * Resets the state to STATED and records the URL first, so bridge calls made during
         * loading check the new origin. A previously shown error layout is hidden.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            this.pageState = PageState.WEB_STATE_PAGE_STATED;
            pageUrl = url;
            if (errorView != null) {
                UiUtils.setVisibilityIfChanged(errorView, INVISIBLE);
            }
            if (hasCallback()) {
                callback.onPageStarted2(url);
            }
        }

        /**
         * The state is set to FINISHED before the callback runs, so handleBackPressed already sees
         * the finished page inside onPageFinished2.
         */
        @Override
        public void onPageFinished(WebView webView, String url) {
            this.pageState = PageState.WEB_STATE_PAGE_FINISHED;
            notifyPageFinished(url);
        }
    }

    /**
     * onClose is driven by the page's close call, the page events by PageClient, and isLoadBlocked
     * is consulted only by the retry button.
     */
    public interface WebCallback {
        void onClose();

        void onPageStarted2(String url);

        void onPageFinished2(String url);

        boolean isLoadBlocked();
    }

    /**
     * Exposed to pages as "webapp". The WebView calls these methods on a background thread, so the
     * ones that build dialogs or start screens post to the main handler first. Overloads differ in
     * the number of arguments the page passes.
     */
    class JsBridge {
        /**
         * Same as the two-argument form with fromH5Game false, so the URL opens in ActivityWeb.
         */
        @JavascriptInterface
        public void turnToWeb(String arg) {
            turnToWeb(arg, false);
        }

        /**
         * Links from an H5 game go to UiUtils.openUrl; every other link opens in the in-app
         * ActivityWeb with no title resource, passed as 0.
         */
        @JavascriptInterface
        public void turnToWeb(String url, boolean fromH5Game) {
            if (fromH5Game) {
                UiUtils.openUrl(appContext, url);
            } else {
                ActivityWeb.open(appContext, url, 0, false);
            }
        }

        /**
         * Maps page codes onto targets: 10 to 13 become 0 to 3 with backTwice, 14 stays 14 without
         * it, 15 stays 15 with it, and any other code passes through without it. For example, 11
         * becomes target 1, which starts ActivityExchangeCenter as clear-top and finishes the
         * current top activity. 10 becomes 0, which falls to the default branch, so its backTwice
         * has no effect.
         */
        @JavascriptInterface
        public void turnToActivity(int target){
            switch (target){
                case 10:
                    turnToActivity(0,true);
                    break;
                case 11:
                    turnToActivity(1, true);
                    break;
                case 12:
                    turnToActivity(2, true);
                    break;
                case 13:
                    turnToActivity(3, true);
                    break;
                case 14:
                    turnToActivity(14, false);
                    break;
                case 15:
                    turnToActivity(15, true);
                    break;
                default:
                    turnToActivity(target, false);
                    break;
            }
        }

        /**
         * -1 finishes the top activity. 1 to 4 and 14 or 15 map to fixed screens. Any other
         * target, 0 included, opens the VIP screen when feature two is on and otherwise jumps the
         * main activity to tab 4, then returns. With backTwice, the screen starts with clear-top
         * and the top activity at that moment is finished.
         */
        @JavascriptInterface
        public void turnToActivity(int target, boolean backTwice) {
            if(target == -1){
                closeActivity();
            }else {
                Class activityClass;
                switch (target) {
                    case 1:
                        activityClass = ActivityExchangeCenter.class;
                        break;
                    case 2:
                        activityClass = ActivityAccelMode.class;
                        break;
                    case 3:
                        activityClass = ActivityTaskCenter.class;
                        break;
                    case 4:
                        activityClass = ActivityMain.class;
                        break;
                    case 15:
                    case 14:
                        activityClass = ActivityFreeVipCenter.class;
                        break;
                    default:
                        Activity currentActivity = ActivityBase.getTopActivity();
                        if (UiUtils.isFeatureTwoOn()) {
                            UiUtils.startActivity(currentActivity, ActivityVip.class);
                        } else {
                            ActivityMain.jumpToHome(currentActivity, 4, 0, null);
                        }
                        return;
                }
                if (backTwice) {
                    UiUtils.startActivityClearTop(appContext, activityClass);
                    closeActivity();
                } else {
                    UiUtils.startActivity(appContext, activityClass);
                }
            }
        }

        /**
         * Finishes whatever activity is on top when called, which is not necessarily the one that
         * hosts this view.
         */
        private void closeActivity() {
            Activity currentAct = ActivityBase.getTopActivity();
            if (currentAct != null) {
                currentAct.finish();
            }
        }

        /**
         * Forwards the event name and extra text unchanged to the stats reporter.
         */
        @JavascriptInterface
        public void reportEvent(String stat_id, String extra) {
            StatReporter.reportEventByName(appContext, stat_id, extra);
        }

        /**
         * Marks the page as started even when it refuses, so handleBackPressed works for any page
         * that calls this. Pages from other origins get "{}". The phone number is "" when there is
         * no session or the session has no number.
         */
        @JavascriptInterface
        public String getUserInfo() {
            Web.this.webPageStarted = true;
            if (!isAppPage()) {
                return "{}";
            }
            JSONObject json = new JSONObject();
            try {
                json.put("jwtToken", UserIdentifier.getAccelToken());
                json.put("jpushAlias", ActivityHooks.getCachedValue());
                String phone = AccountManager.getInstance().getUserSession() == null ?
                        "" : AccountManager.getInstance().getUserSession().getPhoneNumber();
                if (phone == null) { // 如果获取的 phone 为 null, 传空串
                    phone = "";
                }
                json.put("phoneNumber", phone);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }
        
        /**
         * Reports the user status, app version name, channel, build fingerprint and release
         * version. The first key is always sent as an empty string.
         */
        @JavascriptInterface
        public String getEventMsgInfo(){
            JSONObject json = new JSONObject();
            try{
                json.put("dalvolinId", "");
                json.put("stat", UserIdentifier.getUserStatus());
                json.put("number", VersionHelper.getVersionName(appContext));
                json.put("channel", AppInfoUtil.getChannel(appContext));
                json.put("osVersion", Build.FINGERPRINT);
                json.put("androidVersion", Build.VERSION.RELEASE);
            }catch (JSONException e){
                e.printStackTrace();
            }
            return json.toString();
        }

        /**
         * Only forwards to the WebCallback; without a callback, nothing closes.
         */
        @JavascriptInterface
        public void close() {
            if (hasCallback()) {
                callback.onClose();
            }
        }

        /**
         * Lets handleBackPressed pass back presses to the page once its current load has finished.
         */
        @JavascriptInterface
        public void onWebPageStarted() {
            Web.this.webPageStarted = true;
        }

        @JavascriptInterface
        public void openWeibo() {
            openWeiboApp(appContext);
        }

        /**
         * An empty URL opens the built-in agreement screen; any other URL opens in ActivityWeb
         * with the agreement title.
         */
        @JavascriptInterface
        public void gotoServicAgreement(String url) {
            if (TextUtils.isEmpty(url)) {
                UiUtils.startActivity(appContext, ActivityServiceAgreement.class);
            } else {
                ActivityWeb.open(appContext, url, R.string.activity_label_service_agreement, false);
            }
        }

        /**
         * An empty URL does nothing.
         */
        @JavascriptInterface
        public void gotoPrivacyAgreement(String privacyUrl) {
            if (!TextUtils.isEmpty(privacyUrl)) {
                ActivityWeb.open(appContext, privacyUrl, R.string.activity_label_privacy_agreement, false);
            }
        }

        @JavascriptInterface
        public void openOfficialWebSite() {
            openOfficialWebsite(appContext);
        }

        /**
         * Logs in with no account types and no source label, and sends the result through
         * notifyLoginResult.
         */
        @JavascriptInterface
        public void requestLogin(String userName, @Nullable String password, String timestampSign) {
            requestLoginInternal(userName, password, timestampSign, null,null,false);
        }

        /**
         * Adds the account types and the "app_h5" source; the result still goes through
         * notifyLoginResult.
         */
        @JavascriptInterface
        public void requestLogin(String userName, @Nullable String password, String timestampSign, String[] types) {
            requestLoginInternal(userName, password, timestampSign, types, "app_h5",false);
        }

        /**
         * With needJwtCallback true, the result is sent through notifyLoginCode instead.
         */
        @JavascriptInterface
        public void requestLogin(String userName, @Nullable String password, String timestampSign, String[] types, boolean needJwtCallback) {
            requestLoginInternal(userName, password, timestampSign, types, "app_h5", needJwtCallback);
        }

        /**
         * Exactly one of the two listeners is non-null. The JWT path sends code, message and token
         * through notifyLoginCode. The other path sends full results through notifyLoginResult and
         * sends status changes as a code alone. Both end in the page's onUserLoginResult.
         */
        private void requestLoginInternal(String userName, @Nullable String password, String timestampSign, String[] types, String loginSource, boolean needJwtCallback) {
            LoginFragment2.LoginCallback loginCallback;
            LoginFragment2.ActivityResultListener accountResultListener = null;

            if(needJwtCallback){
                loginCallback = null;
                accountResultListener = new LoginFragment2.ActivityResultListener() {
                    @Override
                    public void onResult(int code, @Nullable String message, String jwtToken) {
                        notifyLoginCode(code, message, jwtToken);
                    }
                };
            }else {
                loginCallback = new LoginFragment2.LoginCallback() {
                    @Override
                    public void onLoginResult(int code, UserProfile userProfile, String accessToken,
                                              String jwtToken, LoginFragment2.AccountStatus accountStatus) {
                        notifyLoginResult(code, userProfile, accessToken, jwtToken, accountStatus);
                    }

                    @Override
                    public void onStatusChanged(int code) {
                        notifyLoginResult(code, null, null, null, null);
                    }
                };
                accountResultListener = null;
            }

            AccountApi.login(userName, password, timestampSign, loginSource, types, new LoginHandler(null, -1, userName, loginCallback, accountResultListener));
        }

        /**
         * Reports the invite-share event with the target given by the page as its label.
         */
        @JavascriptInterface
        public void reportShareInviteEvent(String to) {
            StatReporter.reportEventWithLabel(appContext, StatReporter.StatEvent.EVENT_SHARE_H5_INVITE, to);
        }

        /**
         * Pages from other origins get "{}". Profile fields are added only when a profile exists,
         * and session values are "" without a session. Token, VIP, contract and time fields are
         * always added, and the VIP statuses are sent as enum ordinals.
         */
        @JavascriptInterface
        public String getAppUserInfo() {
            if (!isAppPage()) {
                return "{}";
            }
            JSONObject json = new JSONObject();
            try {
                AccountManager manager = AccountManager.getInstance();
                UserProfile userProfile = manager.getUserSession();
                SessionInfo sessionInfo = manager.getToken();

                String sessionId = sessionInfo == null ? "" : sessionInfo.getSessionId();
                String accelToken = UserIdentifier.getAccelToken();
                String accessToken = sessionInfo == null ? "" : sessionInfo.getAccessToken();
                String refreshToken = sessionInfo == null ? "" : sessionInfo.getRefreshToken();

                if (userProfile != null) {
                    json.put("userId", userProfile.getUserId());
                    json.put("userName", userProfile.getDisplayName());
                    json.put("nickName", userProfile.getNickName());
                    json.put("phoneNumber", userProfile.getPhoneNumber());
                    json.put("qqId", userProfile.getQqId());
                    json.put("weChatId", userProfile.getWeChatId());
                    json.put("huaweiUid", userProfile.getHuaweiUid());
                    json.put("userStatus", UserIdentifier.getUserStatus());
                    json.put("points", userProfile.getScore());
                    json.put("hasPassword", userProfile.isPasswordEmpty());
                    json.put("thirdPartNickName", userProfile.getThirdPartNickName());
                    json.put("socialMedia", userProfile.getThirdPartType());
                    json.put("timestampSign",userProfile.getSigninTimestamp());
                }
                json.put("sessionId", sessionId);
                json.put("deviceToken", DeepLinkRouter.reportTag);
                json.put("vipStatus", UserIdentifier.getVipStatus().ordinal());
                json.put("vipExpiredTimeStr", UserIdentifier.getAccelExpiredTime());
                json.put("svipStatus", UserIdentifier.getVipStatusFromExpiry().ordinal());
                json.put("svipExpiredTimeStr", UserIdentifier.getPcInternationalExpiry());
                json.put("contractStatus",UserIdentifier.getContractStatus());
                json.put("purchaseTimes",UserIdentifier.getPurchaseTimes());

                json.put("accessToken", accessToken);
                json.put("refreshToken", refreshToken);
                json.put("jwtToken", accelToken);
                json.put("currentTime", UserIdentifier.getCurrentTime());

                json.put("shortId", UserIdentifier.getShortId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }

        /**
         * Stores the mode through the config manager and then tells the VPN state dispatcher,
         * passing the same value to both.
         */
        @JavascriptInterface
        public void setWiFiAutoDownload(boolean mode){
            ConfigManager.getInstance().setCommonFlag2Bit6Inverse(mode);
            VpnStateDispatcher.getInstance().notifyVpnState(mode);
        }

        /**
         * Posts the identity restart to the main thread through reAuthLogin.
         */
        @JavascriptInterface
        public void reAuthByH5() {
            reAuthLogin();
        }

        /**
         * Appends the group key to a fixed QQ link as given. It returns false and shows a toast
         * when no app can open the link, and false without a toast when there is no live activity.
         */
        @JavascriptInterface
        public boolean joinQQGroup(String key) {
            final Activity activity = ActivityBase.getTopActivity();
            if (UiUtils.isActivityGone(activity)) {
                return false;
            }
            Intent intent = new Intent();
            intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
            try {
                activity.startActivity(intent);
                return true;
            } catch (Exception e) {
                UiUtils.showToast(activity.getString(R.string.qq_no_install));
                return false;
            }
        }

        /**
         * An empty argument opens a built-in service link; otherwise the page's string is used as
         * the URL. Success shows a toast saying QQ is being opened.
         */
        @JavascriptInterface
        public boolean openServiceQQ(String data) {
            final Activity activity = ActivityBase.getTopActivity();
            if (UiUtils.isActivityGone(activity)) {
                return false;
            }
            String url = TextUtils.isEmpty(data) ? "http://q.url.cn/EXAMPLE?_type=wpa&qidian=true" : data;
            try {
                Uri uri = Uri.parse(url);
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                UiUtils.showToastRes(R.string.qq_goto);
            } catch (Exception e) {
                UiUtils.showToast(activity.getString(R.string.qq_no_install));
                return false;
            }
            return true;
        }

        /**
         * Sets the sticky flag before hiding, so later showWebView calls and retries keep the bar
         * hidden.
         */
        @JavascriptInterface
        public void hideProgressBar() {
            Web.this.progressBarHidden = true;
            hideProgressBar2();
        }

        /**
         * Sets the static flag for all Web instances; native code clears it with clearNeedReAuth.
         */
        @JavascriptInterface
        public void needReAuth() {
            Web.needReAuthFlag = true;
        }

        @JavascriptInterface
        public void needCheckTryCoupons() {
            Web.needCheckTryCoupons = true;
        }

        /**
         * One listener shared by every share dialog this bridge opens; it sends the event name and
         * result to the page's onShareResultByApp as a JSON object.
         */
        private ShareDialog.ShareCallback shareListener = new ShareDialog.ShareCallback() {
            @Override
            public void onShareResult(String eventName, String showBar) {
                evaluateJs(String.format("javascript:onShareResultByApp(JSON.stringify({type: '%s', result: '%s'}))", eventName, showBar));
            }
        };

        /**
         * Same as the two-argument form with the invite source.
         */
        @JavascriptInterface
        public void share(String jsonStr) {
            share(jsonStr, false);
        }

        /**
         * Posted to the main handler because dialogs need the UI thread; it is dropped when the
         * top activity is gone.
         */
        @JavascriptInterface
        public void share(final String jsonStr, final boolean fromH5Game) {
            MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    final Activity activity = ActivityBase.getTopActivity();
                    if (UiUtils.isActivityGone(activity)) {
                        return;
                    }
                    ShareDialog.createWithCallback(activity, fromH5Game ? ShareSource.SHARE_FROM_H5_GAME : ShareSource.SHARE_FROM_INVITE, jsonStr, shareListener);
                }
            });
        }

        /**
         * Opens the share dialog with the page's content and the information source.
         */
        @JavascriptInterface
        public void customShare(final String content) {
            MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    final Activity activity = ActivityBase.getTopActivity();
                    if (UiUtils.isActivityGone(activity)) {
                        return;
                    }
                    ShareDialog.createWithCallback(activity, ShareSource.SHARE_FROM_INFORMATION, content, shareListener);
                }
            });
        }

        /**
         * Shares directly, without showing the dialog's choices. Matching is exact and
         * case-sensitive: "QQ", "wechat", "Qzone" and "moment" map to their platforms, and any
         * other string falls to the last branch.
         */
        @JavascriptInterface
        public void customShare(final String content, final String platform) {
            MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    final Activity activity = ActivityBase.getTopActivity();
                    if (UiUtils.isActivityGone(activity)) {
                        return;
                    }
                    ShareDialog shareDialog = new ShareDialog(activity,
                            DefaultShareContent.create(ShareSource.SHARE_FROM_INFORMATION, content));
                    shareDialog.setCallback(shareListener);
                    ServerShareContent shareContent = new ServerShareContent(ShareSource.SHARE_FROM_INFORMATION, content);
                    if(platform.equals("QQ")){
                        shareDialog.share(activity, shareContent, SharePlatform.SHARE_TO_QQ);
                    }else if(platform.equals("wechat")){
                        shareDialog.share(activity, shareContent, SharePlatform.SHARE_TO_WEIXIN);
                    }else if(platform.equals("Qzone")){
                        shareDialog.share(activity, shareContent, SharePlatform.SHARE_TO_ZONE);
                    }else if(platform.equals("moment")){
                        shareDialog.share(activity, shareContent, SharePlatform.SHARE_TO_FRIENDS);
                    }else {
                        shareDialog.share(activity, shareContent, SharePlatform.SHARE_TO_SINA);
                    }
                }
            });
        }

        /**
         * Returns the app version code through VersionHelper.
         */
        @JavascriptInterface
        public int getAppVersionCode() {
            return VersionHelper.getVersionCode(appContext);
        }

        @JavascriptInterface
        public String getAppVersionName() {
            return VersionHelper.getVersionName(appContext);
        }

        /**
         * Blocks back navigation until the scheduler reports back. Then the flag is cleared and
         * the page's onCancelAccountResult receives the error code as a quoted string.
         */
        @JavascriptInterface
        public void requestCancelAccount() {
            cancellingAccount = true;
            TrialRefreshScheduler.getInstance().start(new TrialRefreshScheduler.RefreshCallback() {
                @Override
                public void onResult(int errorCode) {
                    cancellingAccount = false;
                    evaluateJs(String.format("javascript:onCancelAccountResult('%d')", errorCode));
                }
            });
        }

        /**
         * Returns the scheduler's error code for the current network state, so the page can check
         * before it requests a cancellation.
         */
        @JavascriptInterface
        public int getSupportCancelAccountState() {
            return TrialRefreshScheduler.getErrorCode(NetworkInfoProvider.getInstance());
        }

        /**
         * Logs out with the after-cancellation reason, using the top activity; nothing happens
         * when it is gone.
         */
        @JavascriptInterface
        public void logout() {
            Activity activity = ActivityBase.getTopActivity();
            if (UiUtils.isActivityGone(activity)) {
                return;
            }
            ActivityUserSetting.logoutSession(activity, AccountManager.LogoutReason.AFTER_CANCEL_ACCOUNT, false, false);
        }

        /**
         * Hides the soft keyboard for the WebView when both the context and the WebView exist.
         */
        @JavascriptInterface
        public void hideKeyboard() {
            if (appContext != null && webView != null) {
                UiUtils.hideKeyboard(appContext, webView);
            }
        }

        @JavascriptInterface
        public String getChannel() {
            return AppInfoUtil.getChannel(appContext);
        }

        /**
         * Joins model and release with "-"; for example, model "X1" and release "13" give "X1-13".
         * When one is empty the other is returned alone, and "" when both are empty.
         */
        @JavascriptInterface
        public String getPhoneInfo(){
            String phoneModel = "";
            String version = Build.VERSION.RELEASE;
            if(!TextUtils.isEmpty(Build.MODEL) && !TextUtils.isEmpty(version)){
                phoneModel = Build.MODEL + "-" + version;
            }else if(!TextUtils.isEmpty(Build.MODEL)) {
                phoneModel = Build.MODEL;
            }else if(!TextUtils.isEmpty(version)){
                phoneModel = version;
            }
            return phoneModel;
        }

        /**
         * Returns the status bar height as a fraction of the screen height; for example, 72 px on
         * a 1600 px screen gives 0.045. A screen height of 0 returns 0 instead of dividing by
         * zero.
         */
        @JavascriptInterface
        public float getStatusBarHeightRatio(){
            int screenHeight = UiUtils.getScreenHeight(appContext);
            int statusBarHeight = StatusBarHelper.getStatusBarHeight(appContext);
            return screenHeight == 0? 0 :statusBarHeight * 1.0f / screenHeight;
        }

        /**
         * Forwards to setMainBarsVisible, which applies the change on the main thread only on
         * ActivityMain.
         */
        @JavascriptInterface
        public void setStatusBarAndNavVisible(boolean statusBar, boolean navBar, boolean action) {
            setMainBarsVisible(statusBar, navBar, action);
        }

        /**
         * On the main thread, looks up the displayed game by package name and passes it to
         * InstallLauncher with the top activity.
         */
        @JavascriptInterface
        public void install(final String packageName){
            MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    InstallLauncher.launch(ActivityBase.getTopActivity(), DisplayGameListManager.getInstance().findGame(packageName), null, true, true);
                }
            });
        }

        /**
         * Opens the game list only when ActivityMain is on top, and reports that the H5 game list
         * page was used.
         */
        @JavascriptInterface
        public void jumpToMyGame() {
            MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = ActivityBase.getTopActivity();
                    if (activity instanceof ActivityMain) {
                        GameListFactory.openGameList(activity, "extra_from_h5_fragment");
                        StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.MY_GAME_LIST_PAGE, "have_h5_game_list_page");
                    }
                }
            });
        }

        /**
         * Works only when ActivityMain is on top. Without a login, it stores the game and mode in
         * the static pending fields, resets the login prompt and sets the "list_boost" source.
         * Otherwise it opens the game, passing whether the mode is an acceleration-list type.
         */
        @JavascriptInterface
        public void startAcc(final String gameId, final int mode){
            MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = ActivityBase.getTopActivity();
                    if (!(activity instanceof ActivityMain)) { //不在主界面请忽略本次要求
                        return;
                    }
                    if(!AccountManager.isLoggedIn()) {
                        AccountGate.resetPrompt(activity);
                        pendingGameId = gameId;
                        pendingAccelMode = mode;
                        AccountGate.setPendingSource("list_boost");
                    }else {
                        ((ActivityMain) activity).openGameFromLink(gameId, AccelGame.isAccelListType(mode));
                    }
                }
            });
        }

        /**
         * Sets this view's flag, which the host reads through isNeedReAuthForH5Game.
         */
        @JavascriptInterface
        public void setNeedReAuthForH5Game() {
            needReAuthForH5Game = true;
        }

        /**
         * Returns false when the game list factory has no instance yet.
         */
        @JavascriptInterface
        public boolean isRedPointShow(){
            return GameListFactory.getInstance() != null
                    && GameListFactory.getInstance().hasRedPoint();
        }

        @JavascriptInterface
        public void showTellUsDialogWithInputName(String inputName){
            Activity activity = ActivityBase.getTopActivity();
            if(activity instanceof ActivityMain){
                FeedbackDialog.showFeedbackDialog(activity, inputName);
            }
        }

        /**
         * Works only when ActivityMain is on top. Without a login, it resets the prompt and
         * records the source: downloadType 1 counts as an update and any other value as a
         * download. Once logged in, all details go to DownloadDialogs.
         */
        @JavascriptInterface
        public void startDownloadForWeb(final String url, final String name, final String iconUrl, final String packageName, final int versionCode, final int downloadType,
                                        final String md5, final String apkNameSuffix, final int size){
            MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = ActivityBase.getTopActivity();
                    if(!(activity instanceof ActivityMain)){ //不在主界面请忽略本次要求
                        return;
                    }
                    if(!AccountManager.isLoggedIn()){
                        AccountGate.resetPrompt(activity);
                        if(downloadType == 1){
                            AccountGate.setPendingSource("list_update");
                        }else{
                            AccountGate.setPendingSource("list_download");
                        }
                    }else{
                        DownloadDialogs.startWebDownload(activity, name, packageName, url, iconUrl, versionCode,
                                downloadType, md5, apkNameSuffix, size);
                    }
                }
            });
        }

        /**
         * Posted to the main handler and acts only when ActivityMain is on top, passing the
         * package name to DownloadDialogs.resumeDownload with mode 1.
         */
        @JavascriptInterface
        public void pauseDownloadForWeb(final String packageName, final int gameid){
            MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = ActivityBase.getTopActivity();
                    if(activity instanceof ActivityMain){
                        DownloadDialogs.resumeDownload(activity, packageName, 1);
                    }
                }
            });
        }

        /**
         * Same JSON that pushLocalGameList2 pushes, returned here on request.
         */
        @JavascriptInterface
        public String getLocalGameList() {
            return DisplayGameListManager.getInstance().toJson2(appContext);
        }

        /**
         * An empty package name or a missing context gives false without asking the package
         * checker.
         */
        @JavascriptInterface
        public boolean isInstalled(String packageName) {
            if (appContext == null || TextUtils.isEmpty(packageName)) {
                return false;
            }

            return PackageChecker.isPackageInstalled(appContext, packageName);
        }

        @JavascriptInterface
        public boolean isInXunyouApp(){
            return true;
        }

        /**
         * Returns "" when there is no context or the checker returns null, so the page never
         * receives null.
         */
        @JavascriptInterface
        public String getImei() {
            if (appContext == null) {
                return "";
            }
            String imei = PackageChecker.getImei(appContext);
            return imei == null ? "" : imei;
        }

        /**
         * For acceleration-list types, the package is looked up directly in the game list.
         * Otherwise the app's game is found in AccelGameList under "a" and the game list is
         * searched by that game's label. The result is true only when that search returns at least
         * one item.
         */
        @JavascriptInterface
        public boolean isGameInAccelList(String packageName, int gameType) {
            if (TextUtils.isEmpty(packageName)) {
                return false;
            }

            boolean accelList = AccelGame.isAccelListType(gameType);
            if (accelList) {
                return GameListManager.getInstance().getGameByPackage(packageName) != null;
            }
            AccelGameList instance = AccelGameList.getInstance();
            if (instance == null) {
                return false;
            }
            AccelGame game = instance.getGame("a", packageName);
            if (game == null) {
                return false;
            }
            List<GameItem> list = GameListManager.getInstance().getGamesByLabel(game.appLabel);
            return list != null && !list.isEmpty();
        }

        /**
         * Writes the static flag in NewsInfoManager, which notifyDeviceInfo also sends to the
         * page.
         */
        @JavascriptInterface
        public void setWhetherContinuePlayVideo(boolean isPlay) {
            NewsInfoManager.isPlayVideoWhenUsingMobileForH5 = isPlay;
        }

        @JavascriptInterface
        public boolean getWhetherContinuePlayVideo() {
            return NewsInfoManager.isPlayVideoWhenUsingMobileForH5;
        }

        /**
         * Maps the current connection kind through getNetworkTypeName, so any mobile network is
         * reported as "4g".
         */
        @JavascriptInterface
        public String getCurrentNetType() {
            ConnectionType.ConnectionKind kind = NetworkInfoProvider.getInstance().getConnectionKind();
            return getNetworkTypeName(kind);
        }

        /**
         * Forwards the event name to the news manager.
         */
        @JavascriptInterface
        public void reportTencentEvent(String eventName) {
            TencentNewsManager.getInstance().reportMessageToTecent(eventName);
        }

        /**
         * The stat is reported only when showNoticeUI is false. When offline, when the guide data
         * failed to load, or when there is no current version config, a toast is shown and nothing
         * opens. Otherwise the dialog opens on ActivityMain once its first fragment is visible. It
         * stops without a message when another screen is on top or the fragment is missing.
         */
        @JavascriptInterface
        public void showDownloadHomeChannelDialog(boolean showNoticeUI) {
            if (!showNoticeUI) {
                StatReporter.reportEvent(appContext, StatReporter.StatEvent.OTHER_CHANNEL_HOVER_BUTTON);
            }
            HomeChannelAPKBean homeChannelApk = SundryConfig.sundryValues.getHomeDownloadGuide();
            boolean isNetworkConnected = NetworkInfoProvider.getInstance().isConnected();
            boolean isNeedShowInternetError = !isNetworkConnected
                    || !homeChannelApk.isDownLoadDataSuccess()
                    || VersionConfig.current == null;
            if (isNeedShowInternetError) {
                MainHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        UiUtils.showToastRes(R.string.toast_download_guide_internet_error);
                    }
                });
                return;
            }

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Activity act = ActivityBase.getTopActivity();
                    if (!(act instanceof ActivityMain)) {
                        return;
                    }

                    Fragment fragAt = ((ActivityMain) act).getFragment(0);
                    if (fragAt == null) {
                        return;
                    }
                    // wait until the first page is visible
                    if (!fragAt.getUserVisibleHint()) {
                        // Posts itself again every 50 ms for as long as the first fragment is not
                        // visible.
                        MainHandler.getInstance().postDelayed(this, 50);
                        return;
                    }
                    HomeChannelDialog dialog = new HomeChannelDialog(act);
                    dialog.show();
                }
            };
            MainHandler.getInstance().post(runnable);
        }

        /**
         * The interval is 5 × 60 × 1000 = 300000 ms. The timestamp moves on every request,
         * accepted or not. For example, a request at 0 s downloads the list, because
         * lastRefreshTime starts at 0. Another at 120 s only shows the toast but resets the timer,
         * so the next download needs a request after 420 s.
         */
        @JavascriptInterface
        public void refreshAccelGameList() {
            final long interval = 5 * 60 * 1000;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    long currentTimeMillis = System.currentTimeMillis();
                    if (currentTimeMillis - lastRefreshTime > interval) {
                        GameServiceClient.downloadAccGameList2();
                    } else {
                        UiUtils.showToastRes(R.string.toast_game_list_5_minutes_later);
                    }
                    lastRefreshTime = currentTimeMillis;
                }
            };
            MainHandler.getInstance().post(runnable);
        }

        /**
         * Returns 0 when the key has not been stored.
         */
        @JavascriptInterface
        public int readLocalIntValue(String extraParamKey) {
            return SettingsStore.readInt(appContext, extraParamKey, 0);
        }

        /**
         * Stores the value under the key the page gives; readLocalIntValue reads it back.
         */
        @JavascriptInterface
        public void writeLocalIntValue(String extraParamKey, int extraParamsValue) {
            SettingsStore.writeInt(appContext, extraParamKey, extraParamsValue);
        }
    }

    /**
     * Forwards download state changes to the page.
     */
    public static class DownloadStateCallback implements DownloadErrorReporter.DownloadStateListener {
        /**
         * Forwards download state to the page's updateDownloadState; loadPage registers a new
         * instance on each load. It holds the view strongly, so the view stays reachable for as
         * long as DownloadErrorReporter keeps the listener.
         */
        @NonNull
        private final Web web;

        DownloadStateCallback(@NonNull Web web) {
            this.web = web;
        }

        /**
         * The state number is formatted with %d inside quotes, so the page receives both values as
         * strings.
         */
        @Override
        public void onDownloadState(String packageName, int state) {
            final String format = String.format("javascript:updateDownloadState('%s','%d')", packageName, state);
            web.evaluateJs(format);
        }
    }

    /**
     * Any download link the WebView meets is given as a view intent to whatever app handles that
     * URL, started from the context passed to setupWebView.
     */
    private static class ExternalDownloadListener implements DownloadListener{
        private Context context;
        public ExternalDownloadListener(@NonNull Context context){
            this.context = context;
        }

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        }
    }

    /**
     * The black background fills any area the video does not cover.
     */
    static class VideoContainer extends FrameLayout {
        public VideoContainer(Context context) {
            super(context);
            setBackgroundColor(context.getResources().getColor(android.R.color.black));
        }

        /**
         * Returning true takes every touch that no child handled, so touches never reach the views
         * below the container in the decor view.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }
    }
}
