/*
 * Singleton in-memory index of pictures by id, built on a background thread by reload from the
 * resource table left-joined with the meta table. Until reload sets picturesLoaded, getPicture
 * returns a placeholder and id lists resolve to empty lists. Group, My Art and auto refresh lists
 * read ids from PictureDataStore and turn them into the shared Picture objects through
 * loadPicturesFromIds. getTotalExp sums experience in SQL, and reload posts
 * "picture_init_finished" when everything is in place.
 */
package com.norsalix.game.colorfy.picture.data.impl;

import android.database.Cursor;
import android.text.TextUtils;

import com.ihs.commons.notification.Notifier;
import com.norsalix.game.colorfy.framework.analytics.AdAnalytics;
import com.norsalix.game.colorfy.framework.level.UserLevelManager;
import com.norsalix.game.colorfy.picture.CategoryModel;
import com.norsalix.game.colorfy.picture.Picture;
import com.norsalix.game.colorfy.picture.PictureLoader;
import com.norsalix.game.colorfy.picture.PictureLoaderRunnable;
import com.norsalix.game.colorfy.dailychallenge.DailyChallengeManager;
import com.norsalix.game.colorfy.picture.data.api.PictureRepository;
import com.norsalix.game.colorfy.storage.PictureDataStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PictureRepositoryImpl implements PictureRepository {

    private static volatile PictureRepository instance;

    /**
     * initialized turns true only after the pictures are indexed and the loader thread is started,
     * while picturesLoaded turns true earlier so lookups can work first.
     */
    private volatile boolean initialized = false;
    private volatile boolean picturesLoaded = false;

    /**
     * reload replaces the whole map rather than filling this one, so readers see either the old
     * index or the new one.
     */
    private Map<String, Picture> picturesById = new HashMap<>();
    private Map<String, CategoryModel> categories = new HashMap<>();
    private final String refreshDataKey = "storage_refresh_data_key";
    private final String refreshCountKey = "storage_refresh_data_count_key";

    private Picture currentPicture = null;

    private PictureRepositoryImpl() {

    }

    /**
     * Null ids give null and an unloaded index gives an empty list. Unknown ids are skipped, e.g.
     * [a, x, b] with no x gives [a, b].
     */
    private List<Picture> loadPicturesFromIds(List<String> ids) {
        if (ids == null) {
            return null;
        }

        List<Picture> pictures = new ArrayList<>();
        if (!picturesLoaded) {
            return pictures;
        }

        for (int i = 0; i < ids.size(); i++) {
            String pictureId = ids.get(i);
            Picture picture = getPicture(pictureId);
            if (picture != null) {
                pictures.add(picture);
            }
        }
        return pictures;
    }

    public static PictureRepository getInstance() {
        if (instance == null) {
            // Double-checked creation on the volatile instance.
            synchronized (PictureRepositoryImpl.class) {
                if (instance == null) {
                    instance = new PictureRepositoryImpl();
                }
            }
        }
        return instance;
    }


    /////////////////////////////////////////////////////////

    @Override
    public Picture getPicture(String id) {
        // Before loading, each call builds a fresh placeholder item and logs an analytics event,
        // so callers never get null here.
        if (!picturesLoaded) {
            AdAnalytics.logEvent("get_picture_null_init_not_finished");
            return new PictureItem("Fantasy_25.png", "Fantasy_25.png", true, false, 100, 0, PictureItem.PaintStatus.NOT_START, true, 0L, false);
        } else {
            // Returns null for an id not in the index.
            return picturesById.get(id);
        }
    }

    @Override
    public Map<Integer, List<Picture>> getPicturesByGroup(int sequenceId) {
        int level = UserLevelManager.getUserLevel();

        // LinkedHashMap keeps the groups in the order the data store's map yields them.
        Map<Integer, List<Picture>> result = new LinkedHashMap<>();

        Map<Integer, List<String>> pictureIdsGroup = null;
        // Any sequenceId of 0 or below falls back to level 0.
        if (sequenceId > 0) {
            pictureIdsGroup = PictureDataStore.getInstance().getCategoryIdsByLevel(sequenceId);
        } else {
            pictureIdsGroup = PictureDataStore.getInstance().getCategoryIdsByLevel(0);
        }

        for (Map.Entry<Integer, List<String>> entry : pictureIdsGroup.entrySet()) {
            int key = entry.getKey();

            List<String> pictureIds = pictureIdsGroup.get(key);
            List<Picture> pictures = loadPicturesFromIds(pictureIds);

            // Pictures are shared objects, so these setters change them for every holder. With
            // user level 3, pictures under key 3 become selected and all others are deselected.
            for (Picture picture : pictures) {
                picture.setSelected(key == level);
                picture.setLevel(key);
            }

            result.put(key, pictures);
        }
        return result;
    }

    @Override
    public List<Picture> getAutoRefreshPictures() {
        return loadPicturesFromIds(PictureDataStore.getInstance().loadDailyChallengeIds());
    }

    @Override
    public void setCurrentPicture(Picture picture) {
        currentPicture = picture;
    }

    @Override
    public Picture getCurrentPicture() {
        return currentPicture;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void reload() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // The index is built into a local map off the main thread and published only once
                // it is complete.
                PictureDataStore dataStore = PictureDataStore.getInstance();
                Map<String, Picture> pictures = new HashMap<>();
                Cursor cursor = dataStore.database.rawQuery("select PCG_PICTURE_RESOURCE.ID,PCG_PICTURE_RESOURCE.NAME,PCG_PICTURE_RESOURCE.IS_FREE,PCG_PICTURE_RESOURCE.EXP,PCG_PICTURE_RESOURCE.LEVEL,PCG_PICTURE_RESOURCE.TYPE,PCG_PICTURE_META.PAINT_STATUS,PCG_PICTURE_META.IS_UNLOCK,PCG_PICTURE_META.MODIFY_TIME,PCG_PICTURE_META.RED_DOT from PCG_PICTURE_RESOURCE left join PCG_PICTURE_META on PCG_PICTURE_RESOURCE.ID = PCG_PICTURE_META.ID",
                        new String[]{});
                while (cursor.moveToNext()) {
                    String pictureId = cursor.getString(0);
                    String pictureName = cursor.getString(1);
                    // Meta columns come through a left join, so pictures never opened have NULLs.
                    // These read as 0, giving false or 0, and a null status gives NOT_START.
                    boolean free = cursor.getLong(2) > 0L;
                    int exp = cursor.getInt(3);
                    int level = cursor.getInt(4);
                    // Only the TYPE text "gif" marks a picture as animated.
                    boolean gif = cursor.getString(5).equals("gif");
                    String paintStatusName = cursor.getString(6);
                    boolean unlocked = cursor.getLong(7) > 0L;
                    long updateTime = cursor.getLong(8);
                    boolean myArt = cursor.getLong(9) > 0L;
                    // valueOf throws on a stored name that matches no PaintStatus constant.
                    PictureItem.PaintStatus paintStatus = TextUtils.isEmpty(paintStatusName)
                            ? PictureItem.PaintStatus.NOT_START
                            : PictureItem.PaintStatus.valueOf(paintStatusName);
                    Picture picture = new PictureItem(pictureId, pictureName, free, gif, exp, level, paintStatus, unlocked, updateTime, myArt);
                    pictures.put(picture.getPictureId(), picture);
                }
                cursor.close();

                // The map is assigned before the volatile picturesLoaded write, so a thread that
                // sees the flag also sees the new map.
                picturesById = pictures;
                categories = PictureDataStore.getInstance().loadCategories();

                picturesLoaded = true;

                // DailyChallengeManager is first obtained only after the pictures are visible.
                DailyChallengeManager.getInstance();

                // The loader runs on its own thread, so initialized does not wait for it to
                // finish.
                PictureLoader loader = PictureLoader.getInstance();
                (new Thread(new PictureLoaderRunnable(loader))).start();

                initialized = true;

                Notifier.post("picture_init_finished");
            }
        })).start();
    }

    @Override
    public Map<Integer, List<Picture>> getAllPictures() {
        return getPicturesByGroup(0);
    }

    @Override
    public List<Picture> getMyArtPictures() {
        PictureDataStore dataStore = PictureDataStore.getInstance();
        List<String> myArtPictureIds = new ArrayList<>();
        // Lists newest-modified first. A My Art row with no meta row yields a null ID, which
        // getPicture maps to null, so loadPicturesFromIds skips it.
        Cursor cursor = dataStore.database.rawQuery("select PCG_PICTURE_META.ID,PCG_PICTURE_META.MODIFY_TIME from PCG_MY_ART left join PCG_PICTURE_META on PCG_MY_ART.ID = PCG_PICTURE_META.ID order by PCG_PICTURE_META.MODIFY_TIME desc",
                new String[]{});
        while (cursor.moveToNext()) {
            myArtPictureIds.add(cursor.getString(0));
        }
        cursor.close();
        return loadPicturesFromIds(myArtPictureIds);
    }

    @Override
    public int getTotalExp() {
        // The finally block closes the cursor even if the query throws.
        Cursor cursor = null;
        int result = 0;
        try {
            // The WHERE on b.PAINT_STATUS drops pictures with no meta row. Finished pictures worth
            // 100 and 50 give 150, and SUM over no rows is NULL, which reads as 0.
            String sql = "select SUM(a.EXP) as total from " + "PCG_PICTURE_RESOURCE" + " as a " + "left join  " + "PCG_PICTURE_META" + " as b on a.ID=b.ID where  b.PAINT_STATUS = '" + PictureItem.PaintStatus.FINISHED.toString() + "'";
            PictureDataStore dataStore = PictureDataStore.getInstance();
            cursor = dataStore.database.rawQuery(sql, new String[]{});
            if (cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndex("total"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

}
