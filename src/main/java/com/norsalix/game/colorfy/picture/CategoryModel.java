package com.norsalix.game.colorfy.picture;

/**
 * A picture category read from Category.csv: id, name and icon.
 */
public interface CategoryModel {

    /**
     * Told when a picture of the category changes.
     */
    interface PaintObserver {
    }
}
