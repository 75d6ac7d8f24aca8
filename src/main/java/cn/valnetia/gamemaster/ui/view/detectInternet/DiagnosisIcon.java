package cn.valnetia.gamemaster.ui.view.detectInternet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 诊断图上的图标，position 为图标左上角。
 */
public class DiagnosisIcon {

    private final Point2 position;
    private Bitmap bitmap;

    public DiagnosisIcon(Point2 position, Bitmap bitmap) {
        this.position = position;
        this.bitmap = bitmap;
    }

    public Point2 getPosition() {
        return position;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void draw(Canvas canvas, Paint paint) {
        if (canvas == null || bitmap == null || bitmap.isRecycled()) {
            return;
        }
        canvas.drawBitmap(bitmap, position.getPointX(), position.getPointY(), paint);
    }
}
