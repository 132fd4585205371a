/*
 * Tab setup runs in a fixed order: newTabSpec makes a Spec, setIndicator may change its label, and
 * addTab turns it into a TextView on the widget. Each tab's listeners keep the index it had when
 * added. The listeners compare that index with currentTab, which changes only through
 * setCurrentTab, never through a tap. So the listener must call setCurrentTab for a tapped tab to
 * become current. Until it does, further taps on that tab keep reporting onTabSelected.
 */
package com.evbevik.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * A row of text tabs on a TabWidget without a TabHost. Taps and long presses go to the
 * TabSelectionListener; the listener decides which tab becomes current.
 */
public class TabBar {

    public interface TabSelectionListener {
        void onTabSelected(int tab);
        void onSelectedTabLongClick(int tab);
        void onTabReselected(int tab);
    }

    /**
     * Holds a tab's tag and label until addTab uses them; the label defaults to the tag.
     */
    public class Spec {
        private final String tag;
        private String indicator;

        private Spec(String tag) {
            this.tag = tag;
            this.indicator = tag;
        }

        public Spec setIndicator(String indicator) {
            this.indicator = indicator;
            return this;
        }
    }

    private final Context context;
    private final TabWidget tabWidget;
    private TabSelectionListener listener;
    /**
     * -1 means no tab is current, so the first tap on any tab reports onTabSelected.
     */
    private int currentTab = -1;

    public TabBar(Context context, TabWidget tabWidget) {
        this.context = context;
        this.tabWidget = tabWidget;
    }

    public Spec newTabSpec(String tag) {
        return new Spec(tag);
    }

    public void addTab(Spec spec) {
        TextView tab = new TextView(context);
        tab.setText(spec.indicator);
        tab.setTag(spec.tag);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Converts 12 dp to pixels for the screen's density; a density of 2.0 gives 24 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        tab.setPadding(0, padding, 0, padding);
        // The selected tab is shown in full white, the others dimmed.
        tab.setTextColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{Color.WHITE, Color.argb(0xB3, 0xFF, 0xFF, 0xFF)}));
        // Read before addView, so the first tab gets 0; the listeners below keep this index even
        // if tabs are added later.
        final int index = tabWidget.getTabCount();
        tabWidget.addView(tab);
        // TabWidget.addView installs a click listener that needs a TabHost; these replace it.
        tab.setOnClickListener(v -> {
            if (listener == null) return;
            if (index == currentTab) {
                listener.onTabReselected(index);
            } else {
                listener.onTabSelected(index);
            }
        });
        tab.setOnLongClickListener(v -> {
            // A long press counts only on the current tab. Otherwise it returns false and leaves
            // the press unconsumed.
            if (listener == null || index != currentTab) return false;
            listener.onSelectedTabLongClick(index);
            return true;
        });
    }

    public void setCurrentTab(int tab) {
        currentTab = tab;
        // The widget marks this tab as selected, which switches its text to the selected colour.
        tabWidget.setCurrentTab(tab);
    }

    public void setTabSelectionListener(TabSelectionListener listener) {
        this.listener = listener;
    }
}
