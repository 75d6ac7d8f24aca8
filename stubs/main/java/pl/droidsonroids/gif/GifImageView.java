/*
 * Plain stand-in for android-gif-drawable (pl.droidsonroids.gif): the served library decodes through a native
 * library that does not load in this host. An ImageView that shows what it is given.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
