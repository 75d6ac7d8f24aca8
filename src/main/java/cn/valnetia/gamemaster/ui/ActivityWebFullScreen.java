/*
 * A web page with no title bar and no status bar, started for a result. It reuses ActivityWeb's
 * loading and back handling; it only hides the action bar and switches the window to full screen.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.WindowManager;

/**
 * 全屏内置网页 (landscape ads, the Riot sign-up page): no title bar, no status bar.
 */
public class ActivityWebFullScreen extends ActivityWeb {

    public static void startFullScreen(@NonNull Activity activity, @NonNull String url, int requestCode) {
        // No title or share extras are put, since the title bar is hidden.
        Intent intent = createIntent(activity, url, ActivityWebFullScreen.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied after the base setup, once the content view and page load are in place.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void initTitleBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }
}
