/*
 * Plain stand-in for the QR-capture library's scan settings (com.yzq.zxinglibrary, not served here).
 * Only the members this app calls.
 */
package com.yzq.zxinglibrary.bean;

import java.io.Serializable;

public class ZxingConfig implements Serializable {
    private boolean playBeep = true;
    private boolean shake = true;
    private int reactColor;
    private boolean fullScreenScan = true;
    private int scanLineResId;

    public void setPlayBeep(boolean playBeep) {
        this.playBeep = playBeep;
    }

    public void setShake(boolean shake) {
        this.shake = shake;
    }

    public void setReactColor(int reactColor) {
        this.reactColor = reactColor;
    }

    public int getReactColor() {
        return reactColor;
    }

    public void setFullScreenScan(boolean fullScreenScan) {
        this.fullScreenScan = fullScreenScan;
    }

    public void setScanLineResId(int scanLineResId) {
        this.scanLineResId = scanLineResId;
    }
}
