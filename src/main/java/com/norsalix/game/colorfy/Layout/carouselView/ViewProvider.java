/*
 * Supplies one View on request through a single method.
 */
package com.norsalix.game.colorfy.Layout.carouselView;

import android.view.View;

public interface ViewProvider {
    View getView();
}
