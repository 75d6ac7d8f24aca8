/*
 * Stateless bitmap helpers for avatars. They center-crop an image to a square capped at
 * AVATAR_SIZE pixels, clip it to rounded corners, and encode it as PNG bytes.
 */
package cn.valnetia.gamemaster.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;

/**
 * 位图处理：头像裁剪缩放、圆角、编码为字节。
 */
public class BitmapProcessor {

    /** Side of a processed avatar, in pixels. */
    public static final int AVATAR_SIZE = 200;

    private BitmapProcessor() {
    }

    /**
     * 头像处理：居中裁成正方形，边长大于 {@link #AVATAR_SIZE} 时缩小到该尺寸。
     */
    @NonNull
    public static Bitmap process(@NonNull Bitmap source) {
        // The shorter side sets the square. A 640x480 image gives side 480, x 80, y 0, then a
        // scale to 200x200. A 300x200 image gives side 200 and x 50, and is returned unscaled.
        // Smaller images are never enlarged.
        int side = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - side) / 2;
        int y = (source.getHeight() - side) / 2;
        Bitmap square = Bitmap.createBitmap(source, x, y, side, side);
        if (side <= AVATAR_SIZE) {
            return square;
        }
        return Bitmap.createScaledBitmap(square, AVATAR_SIZE, AVATAR_SIZE, true);
    }

    /**
     * 按 8 个圆角半径（左上、右上、右下、左下各 x、y，同 {@link Path#addRoundRect(RectF, float[], Path.Direction)}）
     * 裁出圆角图。
     */
    @NonNull
    public static Bitmap roundCorners(@NonNull Bitmap source, @NonNull float[] radii) {
        // ARGB_8888 keeps an alpha channel, so the clipped-off corners stay transparent.
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Path path = new Path();
        // radii must hold 8 values, an x and a y for each corner, clockwise from top-left.
        path.addRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radii, Path.Direction.CW);
        canvas.clipPath(path);
        canvas.drawBitmap(source, 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return output;
    }

    /**
     * 编码为 PNG 字节（可由 BitmapFactory 解码）
     */
    @NonNull
    public static byte[] toByteArray(@NonNull Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 does not change the bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
