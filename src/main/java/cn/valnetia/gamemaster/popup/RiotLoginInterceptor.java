/*
 * Singleton hook for a web view's resource requests on the sign-up page. Both interception methods
 * hand back the default response they receive, which may be null, so the web view loads everything
 * itself.
 */
package cn.valnetia.gamemaster.popup;

import android.content.Context;
import android.support.annotation.Nullable;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * Requests of the Riot sign-up page. For users whose region gets the translated page the
 * resources came from the translation service, and localhost addresses from the accelerator's
 * local proxy; neither is part of this build, so every request takes the web view's own answer.
 */
public class RiotLoginInterceptor {

    private static final RiotLoginInterceptor instance = new RiotLoginInterceptor();

    /** The user's region gets the translated sign-up page. */
    private volatile boolean loggedIn;

    public static RiotLoginInterceptor getInstance() {
        return instance;
    }

    /**
     * The field is volatile, so a value set here is seen by another thread that calls isLoggedIn;
     * neither interception method reads it.
     */
    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    @Nullable
    public WebResourceResponse interceptRequest(WebView webView, Context context, String url,
                                                @Nullable WebResourceResponse defaultResponse) {
        // Returned unchanged, including when it is null.
        return defaultResponse;
    }

    @Nullable
    public WebResourceResponse handleLocalhostUrl(WebView webView, Context context, String url,
                                                  @Nullable WebResourceResponse defaultResponse) {
        return defaultResponse;
    }
}
