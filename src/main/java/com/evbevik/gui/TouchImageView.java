package com.evbevik.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that fits its image and lets it be zoomed by pinching (up to the maximum zoom) and
 * panned while zoomed. A single tap reaches the view's OnClickListener.
 */
public class TouchImageView extends AppCompatImageView {
    /**
     * Holds the zoom and pan applied on top of the fit; it is kept across refits.
     */
    private final Matrix userMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private float zoom = 1f;
    private float maxZoom = 3f;

    public TouchImageView(Context context) {
        super(context);
        // MATRIX is needed for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Zoom stays within 1..maxZoom and the factor applied is relative: at zoom 2.5
                // with a max of 3, a pinch of 1.5 gives target 3 and factor 1.2.
                float target = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                float factor = target / zoom;
                zoom = target;
                userMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                updateMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (zoom > 1f) {
                    // The distances are previous minus current, so they are negated to follow the
                    // finger.
                    userMatrix.postTranslate(-distanceX, -distanceY);
                    updateMatrix();
                }
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        // Takes effect at the next pinch; a current zoom above it is kept until then.
        this.maxZoom = maxZoom;
    }

    /** Back to the fitted image, without zoom or pan. */
    public void setScaleBack() {
        zoom = 1f;
        userMatrix.reset();
        updateMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The new image is fitted again, and the current zoom and pan are kept.
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    // While zoomed the view keeps the gesture, so a drag pans the image instead of paging.
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (getParent() != null) {
            // When not zoomed, the parent may take the gesture again.
            getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
        }
        // Always consumed, so both detectors see the whole gesture.
        return true;
    }

    // The image is fitted to the view, then zoomed and panned; its edges are kept from leaving the
    // view, and a side smaller than the view stays centred.
    private void updateMatrix() {
        Drawable d = getDrawable();
        // Called by the super constructor before the fields exist.
        if (userMatrix == null || d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
                || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Matrix m = new Matrix();
        RectF image = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // CENTER keeps the aspect ratio and centres the image.
        m.setRectToRect(image, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        m.postConcat(userMatrix);
        m.mapRect(image);
        float dx = correction(image.left, image.right, getWidth());
        float dy = correction(image.top, image.bottom, getHeight());
        // The correction also goes into userMatrix, so the next gesture starts from the clamped
        // position.
        userMatrix.postTranslate(dx, dy);
        m.postTranslate(dx, dy);
        setImageMatrix(m);
    }

    private static float correction(float start, float end, float size) {
        if (end - start <= size) {
            // A side that fits is centred: 100 wide starting at 20 in a 300 view moves by 80, to
            // start at 100.
            return (size - (end - start)) / 2 - start;
        }
        // A larger side never shows a gap: an edge inside the view is pulled back to the view's
        // edge.
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
