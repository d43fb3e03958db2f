package com.norsalix.game.colorfy.framework.ui;

import android.content.Context;

import com.norsalix.game.colorfy.activities.view.ScaledImageView;
import com.norsalix.game.colorfy.framework.utils.ImageLoader;
import com.norsalix.game.colorfy.picture.Picture;

/**
 * Shows a picture in a list cell: the picture itself with the cells painted so far laid over it.
 */
public final class ViewBinder {

    /**
     * The loader gets both paths: the picture file and the data of the cells painted over it.
     */
    public static void loadPicture(Picture picture, Context context, ScaledImageView view) {
        ImageLoader.loadLayeredImage(context, view, picture.getFilePath(), picture.getDataPath());
    }
}
