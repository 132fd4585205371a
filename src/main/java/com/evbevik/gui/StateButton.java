package com.evbevik.gui;

import android.content.Context;
import android.view.View;

/**
 * A two-state button (0 off, 1 on) shown by the view's background. A click does not change the
 * state: the click handler reads it and sets the new one.
 */
public class StateButton {
    private static final float DISABLED_ALPHA = 0.4f;

    private final View view;
    private final int offRes;
    private final int onRes;
    private int state;

    public StateButton(View view, Context context, int offRes, int onRes) {
        this.view = view;
        this.offRes = offRes;
        this.onRes = onRes;
        // Starts off, with the off background set right away.
        setState(0);
    }

    public View getView() {
        return view;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        // Any state other than 1 shows the off background.
        view.setBackgroundResource(state == 1 ? onRes : offRes);
    }

    public void setEnabled(boolean enabled) {
        view.setEnabled(enabled);
        // The view is dimmed as well as disabled.
        view.setAlpha(enabled ? 1f : DISABLED_ALPHA);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }
}
