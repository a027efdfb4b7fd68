/*
 * Draws a bitmap through a BitmapShader set on an anti-aliased, filtering paint, so the one circle
 * drawn shows the bitmap and the area outside it stays transparent. setAlpha and setColorFilter
 * change that shared paint and ask for a redraw; the intrinsic size is the bitmap's own.
 */
package com.brilenia.murlan.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A bitmap (a profile picture) drawn clipped to the circle that fits its bounds.
 */
public class RoundImage extends Drawable {

    private final Bitmap bitmap;
    private final BitmapShader shader;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public RoundImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        // CLAMP stretches edge pixels past the bitmap; the scaling in draw makes the bitmap cover
        // the bounds exactly.
        this.shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        // The bitmap is scaled to the bounds, then the circle takes the paint of the bitmap.
        Matrix matrix = new Matrix();
        // Each axis is scaled on its own, so the aspect ratio is not kept: a 200 by 100 bitmap in
        // 50 by 50 bounds scales by 0.25 and 0.5. The shader works in canvas coordinates, hence
        // the move to the bounds' corner.
        matrix.setScale((float) bounds.width() / bitmap.getWidth(), (float) bounds.height() / bitmap.getHeight());
        matrix.postTranslate(bounds.left, bounds.top);
        shader.setLocalMatrix(matrix);
        // The radius fits the smaller side, so wide bounds clip the bitmap's sides.
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.min(bounds.width(), bounds.height()) / 2f, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because the corners outside the circle stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
