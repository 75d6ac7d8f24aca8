/*
 * Plain stand-in for the QR-capture library's capture screen (com.yzq.zxinglibrary, the maker's fork, not served
 * here). The camera is a device and is not rebuilt: the screen shows its layout and hands a decoded text, when it
 * is given one through handleDecode, to the subclass's result hook. The hook names are the ones the subclass
 * overrides.
 */
package com.yzq.zxinglibrary.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceView;
import android.view.View;

import com.yzq.zxinglibrary.bean.ZxingConfig;
import com.yzq.zxinglibrary.view.ViewfinderView;

public abstract class CaptureActivityBase extends AppCompatActivity implements View.OnClickListener {
    /** The scan settings from the intent extra "zxingConfig". */
    protected ZxingConfig if__4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if__4 = (ZxingConfig) getIntent().getSerializableExtra("zxingConfig");
        if (if__4 == null) {
            if__4 = new ZxingConfig();
        }
        setContentView(do__10());
        if__4();
        if (byte__3()) {
            new__3();
        }
    }

    @Override
    protected void onDestroy() {
        try__3();
        super.onDestroy();
    }

    /** Hands a decoded text to the result hook, as the decoder does after a hit. */
    public void handleDecode(String text) {
        do__8(text);
    }

    /** Looks up the views. */
    protected abstract void if__4();

    /** The camera preview. */
    protected abstract SurfaceView for__4();

    /** The viewfinder drawn over the preview. */
    public abstract ViewfinderView int__3();

    /** Whether the camera may be started. */
    protected abstract boolean byte__3();

    /** Called when the camera fails to open. */
    protected abstract void case__3();

    /** Called with the decoded text. */
    protected abstract void do__8(String resultString);

    /** Called once the capture has started. */
    protected abstract void new__3();

    /** Called when the capture stops. */
    protected abstract void try__3();

    /** The content layout. */
    protected abstract int do__10();
}
