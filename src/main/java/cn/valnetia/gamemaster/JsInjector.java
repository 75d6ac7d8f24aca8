/*
 * Calls a JavaScript function by name in a web view with one optional string argument. It also
 * remembers, per view, the last script it ran until the view is released or garbage-collected.
 */
package cn.valnetia.gamemaster;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Runs a named page function in a web view.
 */
public class JsInjector {

    public static class PageScript {

        /** The last script run in each web view; weak, so a released view is not kept. */
        private static final Map<WebView, String> scripts = new WeakHashMap<>();

        /**
         * Calls name(arg) in the page; a null or empty name does nothing.
         */
        public static synchronized void inject(@Nullable WebView webView, @Nullable String name, @Nullable String arg) {
            if (webView == null || TextUtils.isEmpty(name)) {
                return;
            }
            // JSONObject.quote wraps arg in double quotes and escapes it, so the arg reaches the
            // function as one string literal. For example, name show with arg x gives
            // javascript:show("x"), and a null arg gives javascript:show().
            String script = "javascript:" + name + "(" + (arg == null ? "" : JSONObject.quote(arg)) + ")";
            scripts.put(webView, script);
            webView.evaluateJavascript(script, null);
        }

        public static synchronized void release(@Nullable WebView webView) {
            if (webView != null) {
                scripts.remove(webView);
            }
        }
    }
}
