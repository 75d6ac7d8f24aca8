/*
 * Adds nothing to the library ViewfinderView; it has only the attribute constructor, so it is
 * meant to be inflated from XML.
 */
package cn.valnetia.gamemaster.ui.scan;

import android.content.Context;
import android.util.AttributeSet;

import com.yzq.zxinglibrary.view.ViewfinderView;

/**
 * 扫描电脑端二维码时的取景框。
 */
public class ScanView extends ViewfinderView {

    public ScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
