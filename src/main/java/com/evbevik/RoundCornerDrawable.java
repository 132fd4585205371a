/*
 * Draws a bitmap clipped to a rounded rectangle. onBoundsChange insets the bounds by the margin
 * into rect and stretches the bitmap shader to fill it. draw then paints that rect with a corner
 * radius capped at half its shorter side. The shader on the shared paint is set once in the
 * constructor, and only its matrix changes with the bounds.
 */
package com.evbevik;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap as a rounded rectangle filling the bounds less the margin. A radius of the
 * bitmap's width or more gives a circle.
 */
public class RoundCornerDrawable extends Drawable {

    private final Bitmap bitmap;
    private final int cornerRadius;
    private final int margin;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public RoundCornerDrawable(Bitmap bitmap, int cornerRadius, int margin) {
        this.bitmap = bitmap;
        this.cornerRadius = cornerRadius;
        this.margin = margin;
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Until bounds are set, rect stays empty. Example: bounds 0,0,100,100 with margin 10 give
        // rect 10,10,90,90.
        rect.set(bounds.left + margin, bounds.top + margin, bounds.right - margin, bounds.bottom - margin);
        Matrix matrix = new Matrix();
        // FILL scales each axis on its own, so the aspect ratio is not kept: a 200x100 bitmap
        // drawn into an 80x80 rect is scaled by 0.4 and 0.8.
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, Matrix.ScaleToFit.FILL);
        paint.getShader().setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        // The radius is capped at half the shorter side, so an 80x80 rect with cornerRadius 1000
        // gets radius 40, which draws a circle.
        float radius = Math.min(cornerRadius, Math.min(rect.width(), rect.height()) / 2);
        canvas.drawRoundRect(rect, radius, radius, paint);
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
        // Translucent because the corners outside the rounded shape stay transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }
}
