/*
 * Shows the service agreement as HTML in a WebView. The Chinese or English asset is chosen by the
 * current locale, read into one string and loaded. onCreate runs the load once, and onDestroy
 * passes the WebView to PackageChecker.destroyWebView and drops the reference.
 */
package cn.valnetia.gamemaster.ui;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.webkit.WebView;

import cn.valnetia.gamemaster.PackageChecker;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.Web;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.CharBuffer;

/**
 * 服务协议
 */
public class ActivityServiceAgreement extends ActivityBase  {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_agreement);
        // The boolean result is ignored; on failure the configured WebView shows no agreement
        // text.
        loadAgreement();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PackageChecker.destroyWebView(webView);
        webView = null;
    }

    /**
     * 读取软件使用协议文本
     */
    private boolean loadAgreement() {
        // The WebView is styled and configured before the asset is opened, so this happens even
        // when reading fails.
        webView = (WebView) findViewById(R.id.webView);
        webView.setBackgroundColor(getResources().getColor(R.color.color_game_1));
        Web.setupWebView(webView, getApplicationContext());
        AssetManager assetManager = getResources().getAssets();
        if (assetManager == null) {
            return  false;
        }
        InputStream inputStream = null;
        InputStreamReader reader = null;
        try {
            // Only the locale check picks the asset name; a missing asset throws IOException, and
            // the method then returns false.
            inputStream = assetManager.open(UiUtils.isChineseLocale(this) ? "service_agreement.html" : "service_agreement_en.html");
            if (inputStream == null) {
                return false;
            }
            reader = new InputStreamReader(inputStream);
            // The text is read in chunks of at most 12 × 1024 = 12288 characters until the end
            // of the asset, and all chunks are shown.
            CharBuffer charBuffer = CharBuffer.allocate(12 * 1024);
            StringBuilder builder = new StringBuilder();
            while (reader.read(charBuffer) != -1) {
                // flip() limits the buffer to the characters the read placed in it.
                charBuffer.flip();
                builder.append(charBuffer);
                charBuffer.clear();
            }
            String data =  builder.toString();
            // With no base URL and no history URL, the text is loaded as UTF-8 HTML.
            webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Nothing to do.
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Nothing to do.
                }
            }
        }
        return true;
    }
}
