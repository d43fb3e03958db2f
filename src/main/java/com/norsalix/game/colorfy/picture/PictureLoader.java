package com.norsalix.game.colorfy.picture;

import com.norsalix.game.colorfy.picture.data.MyArtRedDot;

/**
 * Work started once the repository has read the pictures: it reads the My Art red-dot count from
 * the database off the main thread, so the tab shows its dot without waiting for a query.
 */
public final class PictureLoader {

    private static final PictureLoader instance = new PictureLoader();

    public static PictureLoader getInstance() {
        return instance;
    }

    public void load() {
        // The returned value is not kept; load is run on a worker thread by PictureLoaderRunnable.
        MyArtRedDot.hasRedDots();
    }
}
