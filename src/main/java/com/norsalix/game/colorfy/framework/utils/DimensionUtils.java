/*
 * Converts a dimension resource id to whole pixels using the application context's resources.
 */
package com.norsalix.game.colorfy.framework.utils;

import com.ihs.app.framework.AppContextHolder;


public final class DimensionUtils {
    public static int getPixelSize(int id) {
        return AppContextHolder.getContext().getResources().getDimensionPixelSize(id);
    }
}
