/*
 * Shows the service or privacy agreement as HTML from app assets in a WebView. The "from.which"
 * intent extra picks both the file and the title, and the locale picks the Chinese or English
 * file. The whole file is read into a string and passed to loadDataWithBaseURL. onDestroy hands
 * the WebView to PackageChecker and drops the reference.
 */
package cn.valnetia.gamemaster.ui;

import android.content.Intent;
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

public class ActivityAgreement extends ActivityBase {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_service_agreement);

        Intent intent = getIntent();
        // Only "service" and "privacy" pick a file and a title here.
        String fromWhich = intent.getStringExtra("cn.valnetia.gamemaster.intent.from.which");
        loadAgreement(fromWhich);

        // Compared after loading, so the title is set whether or not the HTML loaded.
        if (fromWhich.equals("service")){
            setTitle(R.string.activity_label_service_agreement);
        }else if (fromWhich.equals("privacy")){
            setTitle(R.string.activity_label_privacy_agreement);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        PackageChecker.destroyWebView(webView);
        webView = null;
    }

    /**
     * Returns true once the HTML is handed to the WebView, and false when assets are missing or
     * reading throws; onCreate ignores the result.
     */
    private boolean loadAgreement(String fromWhich) {
        webView = (WebView) findViewById(R.id.webView);
        webView.setBackgroundColor(getResources().getColor(R.color.color_game_1));

        Web.setupWebView(webView, getApplicationContext());

        final String fileNameCn = "service_agreement.html";
        final String fileNameEn = "service_agreement_en.html";

        // Stays empty when fromWhich matches neither case.
        String fileName = "";
        final boolean isLocaleCn = UiUtils.isChineseLocale(this);

        AssetManager assets = getResources().getAssets();
        if (null == assets) {
            return false;
        }

        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;

        try {
            switch (fromWhich){
                case "service":
                    fileName = isLocaleCn ? fileNameCn : fileNameEn;
                    break;
                case "privacy":
                    fileName = isLocaleCn ? "privacy_agreement.html" : "privacy_agreement_en.html";
                    break;
            }

            inputStream = assets.open(fileName);
            if (null == inputStream) {
                return false;
            }

            inputStreamReader = new InputStreamReader(inputStream);
            // The 12K-char buffer is reused on every pass; a 30,000-char file needs at least three
            // reads.
            CharBuffer charBuffer = CharBuffer.allocate(12 * 1024);
            StringBuilder htmlBuilder = new StringBuilder();
            while (inputStreamReader.read(charBuffer) != -1) {
                // position() is the number of chars actually read, so only those are appended to
                // the HTML string.
                htmlBuilder.append(charBuffer.array(), 0, charBuffer.position());
                // clear resets position to 0, so the next read fills from the start and position
                // again counts only the new chars.
                charBuffer.clear();
            }
            String html = htmlBuilder.toString();

            // Passed as a string with no base or history URL, decoded as utf-8.
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Both stream and reader are closed on every path, and any failure while closing is
            // ignored.
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Ignore
                }
            }

            if (null != inputStreamReader) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }
}
