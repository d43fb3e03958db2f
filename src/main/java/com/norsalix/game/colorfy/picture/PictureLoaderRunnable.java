package com.norsalix.game.colorfy.picture;

/**
 * Runs a PictureLoader on a worker thread.
 */
public final class PictureLoaderRunnable implements Runnable {
    private final PictureLoader loader;

    public PictureLoaderRunnable(PictureLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.load();
    }
}
