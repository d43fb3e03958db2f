/*
 * Builds every file path from two roots under the app's files directory. The first is resource/,
 * which holds bundled Pictures/ images and Config/ CSV files. The second is pictures/, which gives
 * each picture its own folder for painting data and the recorded sequence.
 */
package com.norsalix.game.colorfy.picture.data.impl;

import com.ihs.app.framework.AppContextHolder;
import com.norsalix.game.colorfy.picture.Picture;

public final class PathUtils {

    public static String getResourceDir() {
        // The resource and Pictures/Config dirs end with a slash so names are appended directly,
        // while getPicturesRoot has none and getPicturesRootFile adds it.
        return AppContextHolder.getContext().getFilesDir() + "/resource/";
    }

    public static String getPicturesRoot() {
        return AppContextHolder.getContext().getFilesDir() + "/pictures";
    }

    public static String getPicturesDir() {
        return getResourceDir() + "Pictures/";
    }


    public static String getPicturesRootFile(String name) {
        return getPicturesRoot() + "/" + name;
    }

    public static String getPictureFolder(Picture picture) {
        return getPicturesRootFile(picture.getPictureId());
    }

    public static String getPictureDataPath(Picture picture) {
        // For id "Cat.png" this gives <files>/pictures/Cat.png/Cat.png: the data file sits inside
        // a folder named after the picture.
        return getPictureFolder(picture) + "/" + picture.getPictureId();
    }

    public static String getPictureFile(Picture picture) {
        return getPicturesDir() + picture.getPictureId();
    }

    public static String getSequenceFile(Picture picture) {
        // For id "Cat.png" this gives <files>/pictures/Cat.png/Cat.png_Sequence.txt, the file
        // PictureItem reads as its record.
        return getPictureFolder(picture) + "/" + picture.getPictureId() + "_Sequence.txt";
    }

    public static String getConfigDir() {
        return getResourceDir() + "Config/";
    }

    public static String getLevelCsv() {
        return getConfigDir() + "Level.csv";
    }

    public static String getAutoRefreshCsv() {
        return getConfigDir() + "picture_auto_refresh.csv";
    }

    public static String getLevelUnlockCsv() {
        return getConfigDir() + "Levelup_unlock_picture.csv";
    }

}
