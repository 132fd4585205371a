package com.evbevik.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view whose measured height follows the background's aspect ratio at the parent-given
 * width.
 */
public class ScalableImageView extends AppCompatImageView {

    public ScalableImageView(Context context) {
        super(context);
    }

    public ScalableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScalableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        /* Get the size of the width of the parent. */
        int width = View.MeasureSpec.getSize(widthMeasureSpec);

        /* Get the background to calculate its aspect ratio. */
        Drawable background = this.getBackground();

        /* If we got a background we can make proper rescaling. */
        if (background != null) {
            /* Get the proportionally scaled height. */
            // Example: width 1080 with a 400x300 background gives 1080 * 300 / 400 = 810.
            // Multiplying before dividing keeps integer precision.
            int displayHeight = width * background.getIntrinsicHeight() / background.getIntrinsicWidth();
            this.setMeasuredDimension(width, displayHeight);
        } else {
            // Without a background there is no ratio to follow, so normal image view measuring
            // applies.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
