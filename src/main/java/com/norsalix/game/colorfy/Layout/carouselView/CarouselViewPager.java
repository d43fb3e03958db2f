/*
 * A ViewPager subclass that only forwards the two standard constructors, so it can be built in
 * code or inflated from an XML layout.
 */
package com.norsalix.game.colorfy.Layout.carouselView;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class CarouselViewPager extends ViewPager {

    private float startX = 0;
    private float startY = 0;
    private float sensitivity = 5;


    public CarouselViewPager(Context context) {
        super(context);
    }


    public CarouselViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
