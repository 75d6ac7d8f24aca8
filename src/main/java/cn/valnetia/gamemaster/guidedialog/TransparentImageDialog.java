/*
 * Shows a drawable in a 290 x 477 dp dialog with a transparent background and a close view.
 * showImage builds the dialog, binds the image and close handler, blocks closing by outside taps
 * and shows it, returning the dialog so the caller can dismiss it later.
 */
package cn.valnetia.gamemaster.guidedialog;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import cn.valnetia.gamemaster.R;

/**
 * 实现透明背景的图片展示，背景为透明
 */
public class TransparentImageDialog extends BaseDialog {
    public TransparentImageDialog(@NonNull Activity activity, int layoutId, int w, int h) {
        super(activity, layoutId, w, h);
    }

    @NonNull
    public static TransparentImageDialog showImage(Activity activity, Drawable drawable){
        final TransparentImageDialog transParentImageDialog = new TransparentImageDialog(activity, R.layout.dialog_transparent_image, 290, 477);
        transParentImageDialog.bindImage(drawable);
        transParentImageDialog.setCanceledOnTouchOutside(false);
        transParentImageDialog.show();
        return transParentImageDialog;
    }

    /**
     * A null drawable is allowed and leaves whatever image the layout sets; the close view is
     * wired either way.
     */
    private void bindImage(Drawable drawable) {
        View buttonClose = findViewById(R.id.view_close_button);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        if (drawable != null){
            ImageView imageView = findViewById(R.id.img_view_ad);
            imageView.setImageDrawable(drawable);
        }
    }
}
