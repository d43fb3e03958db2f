/*
 * Holds carousel layout settings shared by every instance (visible item count and spacing) plus
 * one carousel's current index and indicator views.
 */
package com.norsalix.game.colorfy.Layout.carouselView;

import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

public final class CarouselState {

    public static int visibleItems = 6;
    public static int itemSpacing = 9;

    int currentIndex;
    List<ImageView> indicators;
    LinearLayout indicatorLayout;
}
