/*
 * Adds no behaviour of its own; the two constructors let it be built in code or inflated from an
 * XML layout with attributes.
 */
package com.norsalix.game.colorfy.activities.main;

import android.content.Context;
import android.util.AttributeSet;

import com.norsalix.game.colorfy.Layout.UnScrollingViewPage;

public class MainViewPager extends UnScrollingViewPage {
    public MainViewPager(Context context) {
        super(context);
    }

    public MainViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
