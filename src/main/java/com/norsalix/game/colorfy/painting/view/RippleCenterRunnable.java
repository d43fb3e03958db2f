/*
 * Centers the ripple on half of the view's layout-param size and sends the first tick of the
 * expand-and-fade loop.
 */
package com.norsalix.game.colorfy.painting.view;

public final class RippleCenterRunnable implements Runnable {

    final LongPressRippleView view;

    public RippleCenterRunnable(final LongPressRippleView longPressRippleView) {
        this.view = longPressRippleView;
    }

    @Override
    public final void run() {
        // Integer division truncates, so a width of 101 centers at 50.
        this.view.centerX = this.view.getLayoutParams().width / 2;
        this.view.centerY = this.view.getLayoutParams().height / 2;
        this.view.ticker.sendEmptyMessage(0);
    }
}
