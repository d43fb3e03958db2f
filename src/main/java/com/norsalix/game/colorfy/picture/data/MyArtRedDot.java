/*
 * Keeps an in-memory count of pictures whose PCG_PICTURE_META row has RED_DOT = 1. The count is
 * read from the database on first use, then moved by increase and decrease as pictures enter or
 * leave My Art. "my_art_red_dot_changed" is posted only when the count crosses between zero and
 * one. clearRedDots edits the table without touching the in-memory count.
 */
package com.norsalix.game.colorfy.picture.data;

import android.database.Cursor;

import com.ihs.commons.notification.Notifier;
import com.norsalix.game.colorfy.picture.Picture;
import com.norsalix.game.colorfy.picture.data.api.PictureRepository;
import com.norsalix.game.colorfy.picture.data.impl.PictureRepositoryImpl;
import com.norsalix.game.colorfy.storage.PictureDataStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Red Dot: counts the pictures flagged with RED_DOT in the picture meta table and posts
 * "my_art_red_dot_changed" whenever the red dot appears or disappears.
 */

public final class MyArtRedDot {

    /**
     * Both counters start at -1, so the first hasRedDots or increase call sees them equal and loads
     * the count from the database.
     */
    private static int lastLoadedCount = -1;
    private static int redDotCount = -1;

    /**
     * Before the first load both counters are -1, so the count is read from the database. For
     * example, 0 stored rows gives 0, the increment makes it 1, and that posts the change.
     */
    public static void increase() {
        if (redDotCount == lastLoadedCount) {
            loadCount();
        }

        redDotCount++;

        if (redDotCount == 1) {
            Notifier.post("my_art_red_dot_changed");
        }
    }

    public static void decrease() {
        // Loads only while the count still holds its -1 start value, so a first decrease works
        // from the stored total.
        if (redDotCount == -1) {
            loadCount();
        }

        redDotCount--;

        // Posts only on the step from 1 to 0, when the last red dot goes away.
        if (redDotCount == 0) {
            Notifier.post("my_art_red_dot_changed");
        }
    }

    public static void clearRedDots() {
        PictureDataStore.getInstance().database.execSQL(" update PCG_PICTURE_META set RED_DOT = 0 where RED_DOT = 1");
    }

    public static void clearMyArtMarks() {
        PictureRepository repository = PictureRepositoryImpl.getInstance();
        List<Picture> pictures = repository.getMyArtPictures();
        // Each setMyArt(false) on a flagged picture lowers the count through decrease and
        // dispatches its own change.
        for (Picture picture : pictures) {
            picture.setMyArt(false);
        }
    }

    public static boolean hasRedDots() {
        if (redDotCount == lastLoadedCount) {
            loadCount();
        }

        return redDotCount > 0;
    }

    /**
     * Collects the matching IDs and uses their number, replacing whatever redDotCount held.
     */
    private static void loadCount() {
        PictureDataStore dataStore = PictureDataStore.getInstance();

        List<String> pictureIds = new ArrayList<>();

        String sql = "select ID from PCG_PICTURE_META where PCG_PICTURE_META.RED_DOT = 1";

        Cursor cursor = dataStore.database.rawQuery(sql, new String[]{});
        while (cursor.moveToNext()) {
            pictureIds.add(cursor.getString(0));
        }

        cursor.close();

        redDotCount = pictureIds.size();
    }

}
