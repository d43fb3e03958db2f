/*
 * Builds output paths under a PixelColoring folder on external storage and starts image or video
 * exports. Each export runs on a new background thread, and its task later reports through the
 * callback.
 */
package com.norsalix.game.colorfy.export;

import android.os.Environment;

import com.norsalix.game.colorfy.picture.Picture;

public final class ExportHelper {
    public static final String rootDir = Environment.getExternalStorageDirectory() + "/PixelColoring/";
    public static final String videoDir = rootDir + "video/";
    public static final String imageDir = rootDir + "image/";
    
    /**
     * Every "png" in the name becomes "mp4", so "cat.png" maps to videoDir plus "cat.mp4".
     */
    public static String toVideoPath(String name) {
        return videoDir + name.replace("png", "mp4");
    }
    
    public static void exportVideo(Picture p, ExportCallback cback) {
        // A null picture or null picture info starts nothing, so the callback is never called.
        if (p != null && p.getPictureInfo() != null) {
            new Thread(new VideoExportTask(p, cback)).start();
        }
    }
    
    public static String toImagePath(String name) {
        return imageDir + name;
    }
    
    public static void exportImage(Picture p, ExportCallback cback) {
        if (p != null) {
            new Thread(new ImageExportTask(p, cback)).start();
        }
    }
    public static final class ExportMode {
        public static final int IMAGE = 1;
        public static final int VIDEO = 2;
        private static final int[] VALUES = {IMAGE, VIDEO};
    }
}
