package com.evbevik.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Gives a view pressed and disabled feedback. With three resources (drawables or colours, 0 for no
 * background) the view's background is swapped between normal, pressed and disabled; without them
 * the view keeps its own background and is dimmed instead.
 */
public class StyleButton implements View.OnTouchListener {
    private static final float PRESSED_ALPHA = 0.6f;
    private static final float DISABLED_ALPHA = 0.4f;

    private final View view;
    private final boolean swapBackground;
    private final int normalRes;
    private final int pressedRes;
    private final int disabledRes;
    private int[] padding;

    public StyleButton(View view, Context context) {
        this(view, false, 0, 0, 0);
    }

    public StyleButton(View view, Context context, int normalRes, int pressedRes, int disabledRes) {
        this(view, true, normalRes, pressedRes, disabledRes);
    }

    public StyleButton(View view, Context context, int normalRes, int pressedRes, int disabledRes, int padding) {
        this(view, context, normalRes, pressedRes, disabledRes, padding, padding, padding, padding);
    }

    public StyleButton(View view, Context context, int normalRes, int pressedRes, int disabledRes,
                       int left, int top, int right, int bottom) {
        this(view, true, normalRes, pressedRes, disabledRes);
        // setBackgroundResource takes the drawable's own padding, so show applies this padding
        // again after each swap. The delegating constructor ran show before the padding existed,
        // hence this call.
        this.padding = new int[]{left, top, right, bottom};
        show(false);
    }

    @SuppressLint("ClickableViewAccessibility")
    private StyleButton(View view, boolean swapBackground, int normalRes, int pressedRes, int disabledRes) {
        this.view = view;
        this.swapBackground = swapBackground;
        this.normalRes = normalRes;
        this.pressedRes = pressedRes;
        this.disabledRes = disabledRes;
        // This replaces any touch listener already on the view.
        view.setOnTouchListener(this);
        show(false);
    }

    public View getView() {
        return view;
    }

    // The listener goes on the view itself, so handlers can switch on the view's id.
    public void setOnClickListener(View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        view.setOnLongClickListener(listener);
    }

    public boolean isEnabled() {
        return view.isEnabled();
    }

    public void setEnabled(boolean enabled) {
        view.setEnabled(enabled);
        show(false);
    }

    // Returns false, so the view still handles the touch and reports the click.
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                show(true);
                break;
            // A finger that slides off the view keeps the pressed look until UP or CANCEL.
            case MotionEvent.ACTION_UP:
            // CANCEL arrives when a parent takes over the gesture; without it the pressed look
            // would stay.
            case MotionEvent.ACTION_CANCEL:
                show(false);
                break;
        }
        return false;
    }

    private void show(boolean pressed) {
        if (!swapBackground) {
            // Disabled takes precedence over pressed.
            view.setAlpha(!view.isEnabled() ? DISABLED_ALPHA : pressed ? PRESSED_ALPHA : 1f);
            return;
        }
        view.setBackgroundResource(!view.isEnabled() ? disabledRes : pressed ? pressedRes : normalRes);
        if (padding != null) {
            view.setPadding(padding[0], padding[1], padding[2], padding[3]);
        }
    }
}
