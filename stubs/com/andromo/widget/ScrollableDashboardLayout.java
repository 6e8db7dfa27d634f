/*
 * Stand-in for com.andromo.widget.ScrollableDashboardLayout, a widget that no registry serves:
 * a ViewGroup that lays out the dashboard's items one below the other, the tapped item staying
 * a direct child as Dashboard_000.onClick expects.
 */
package com.andromo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrollableDashboardLayout extends LinearLayout {

    public ScrollableDashboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
