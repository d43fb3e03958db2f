/*
 * Moves old-layout pictures and progress into the current picture store in one task. Each .png and
 * _Sequence.txt file one directory below the files dir is moved to its picture path and marked as
 * painted. Finished flags from the mysp preferences, unlocked ids and the my-art order are then
 * merged into pictureInfoMap. saveToDatabase and removeMyArtEntries write that map and the art
 * list inside one database transaction.
 */
package com.norsalix.game.colorfy.framework.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ihs.app.framework.AppContextHolder;
import com.norsalix.game.colorfy.framework.analytics.AdAnalytics;
import com.norsalix.game.colorfy.framework.utils.FileUtils;
import com.norsalix.game.colorfy.framework.utils.PrefsUtils;
import com.norsalix.game.colorfy.picture.data.impl.PathUtils;
import com.norsalix.game.colorfy.picture.data.impl.PictureItem;
import com.norsalix.game.colorfy.storage.PictureDataStore;
import com.norsalix.game.colorfy.storage.PixelDatabaseHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class OldUserPictureUpgradeHelper extends UpgradeHelper {

    /**
     * Saved art ids in stored order; null when none are stored.
     */
    List<String> myArtList;

    /**
     * Maps a picture id to its finished, unlock, my_art_index and paint values; entries start from
     * createDefaultInfo, and each source overwrites only its own key.
     */
    HashMap<String, HashMap<String, Object>> pictureInfoMap = new HashMap<>();

    private String finishedKey = "finished", unlockKey = "unlock", artIndexKey = "my_art_index";
    String paintKey = "paint";
    private final String isFinishedKey = "is_finished";


    @Override
    protected String getName() {
        return "LoadOldUserPictureInfoUpgradeHelper";
    }

    @Override
    protected List<Runnable> getUpgradeTasks() {
        List<Runnable> runnables = new ArrayList<>();
        runnables.add(new Runnable() {
            @Override
            public void run() {
                File[] filesFirstLevel = AppContextHolder.getContext().getFilesDir().listFiles(new DirectoryFilter(OldUserPictureUpgradeHelper.this));

                for (File dir : filesFirstLevel) {
                    // Copy picture files from each dir into the pictures folder

                    File[] files = dir.listFiles();

                    for (File file : files) {
                        if (!file.isDirectory()) {
                            // prepare picture id and mark it as painted
                            String pictureId = null;
                            if (file.getName().endsWith(".png")) {
                                // A sequence file maps to its picture's id, x_Sequence.txt giving
                                // x.png, so both files of one picture share an entry.
                                pictureId = file.getName();
                            } else if (file.getName().endsWith("_Sequence.txt")) {
                                pictureId = file.getName().replace("_Sequence.txt", ".png");
                            } else {
                                continue;
                            }

                            HashMap<String, Object> defaultInfo = pictureInfoMap.get(pictureId);
                            if (defaultInfo == null) {
                                defaultInfo = createDefaultInfo();
                                pictureInfoMap.put(pictureId, defaultInfo);
                            }
                            // Any picture file sets paint, which saveToDatabase turns into
                            // PAINTING unless the picture is also finished.
                            defaultInfo.put(paintKey, true);

                            // move files
                            File newFile = new File(PathUtils.getPicturesRootFile(pictureId));

                            try {
                                // A failed move is reported with the target name and the loop goes
                                // on; the picture stays marked as painted.
                                FileUtils.moveFile(file, newFile);
                            } catch (IOException e) {
                                AdAnalytics.logEvent("update_OldSequence_Error" + newFile.getName());
                            }
                        }
                    }
                }

                // Load meta information(finished) from sharedPreference
                loadMetaFromPreferences();

                // Load unlocked from sharedPreference
                loadUnlockedIds();

                // Load my art list from sharedPreference
                loadMyArts();

                // Insert all info into the database

                SQLiteDatabase database = PixelDatabaseHelper.getInstance().database;
                // The inserts of saveToDatabase and removeMyArtEntries share this transaction; if
                // either throws, endTransaction runs without success and none of them is kept.
                database.beginTransaction();
                try {
                    saveToDatabase();

                    removeMyArtEntries();

                    // Release memory
                    pictureInfoMap = null;
                    myArtList = null;

                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
        });
        return runnables;
    }

    void saveToDatabase() {
        // With no collected pictures, no statement is compiled.
        if (pictureInfoMap.size() == 0) {
            return;
        }

        SQLiteStatement sqLiteStatement = PictureDataStore.getInstance().compileInsertPictureMeta();

        for (Map.Entry<String, HashMap<String, Object>> entry : pictureInfoMap.entrySet()) {
            String pictureId = entry.getKey();
            HashMap<String, Object> info = entry.getValue();
            // Every entry is built by createDefaultInfo with all four keys, so each cast finds a
            // value.
            boolean isFinished = (boolean) info.get(finishedKey), isUnlocked = (boolean) info.get(unlockKey), isPaint = (boolean) info.get(paintKey);

            // Finished wins: finished true gives FINISHED whatever the paint flag; otherwise paint
            // true gives PAINTING, else NOT_START.
            PictureItem.PaintStatus paintStatus = isFinished ? PictureItem.PaintStatus.FINISHED : (isPaint ? PictureItem.PaintStatus.PAINTING : PictureItem.PaintStatus.NOT_START);
            int artIndex = (int) info.get(artIndexKey);

            PictureDataStore.getInstance().insertPictureMeta(sqLiteStatement, pictureId, isUnlocked, paintStatus, artIndex, false);
        }

        sqLiteStatement.close();
    }

    void loadMetaFromPreferences() {
        SharedPreferences sharedPreferences = AppContextHolder.getContext().getSharedPreferences("mysp", Context.MODE_PRIVATE);

        Map<String, ?> all = sharedPreferences.getAll();

        Set<? extends Map.Entry<String, ?>> entries = all.entrySet();

        for (Map.Entry<String, ?> entry : entries) {
            String key = entry.getKey();
            // Only keys containing Meta_ are read; all other preferences are ignored.
            if (!key.contains("Meta_")) {
                continue;
            }

            String[] split = key.split("_");

            if (split.length <= 0) {
                continue;
            }

            StringBuilder pictureId = new StringBuilder();
            // Drops the first two _-separated pieces and rejoins the rest with _, so a key
            // a_Meta_b_c yields picture id b_c.
            for (int i = 2; i < split.length; i++) {
                pictureId.append(split[i]);
                if (i != split.length - 1) {
                    pictureId.append("_");
                }
            }

            try {
                Object value = entry.getValue();
                JSONObject jsonObject = new JSONObject(value.toString());

                // Values whose JSON lacks is_finished are skipped, and text that isn't JSON is
                // logged and skipped.
                if (!jsonObject.has(isFinishedKey)) {
                    continue;
                }

                String pictureIdString = pictureId.toString();
                boolean isFinished = (boolean) jsonObject.get(isFinishedKey);

                HashMap<String, Object> defaultInfo = pictureInfoMap.get(pictureIdString);
                if (defaultInfo == null) {
                    defaultInfo = createDefaultInfo();
                    // An id found only in preferences gets a fresh entry, so finished pictures
                    // carry over even without files.
                    defaultInfo.put(finishedKey, isFinished);
                    pictureInfoMap.put(pictureIdString, defaultInfo);
                } else {
                    defaultInfo.put(finishedKey, isFinished);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fresh entry with every flag false and art index 0, the values a picture keeps for any key no
     * source mentions.
     */
    HashMap<String, Object> createDefaultInfo() {
        HashMap<String, Object> defaultInfo = new HashMap<>();
        defaultInfo.put(finishedKey, false);
        defaultInfo.put(unlockKey, false);
        defaultInfo.put(artIndexKey, 0);
        defaultInfo.put(paintKey, false);
        return defaultInfo;
    }

    void loadUnlockedIds() {
        // Ids are joined with @, so x@y gives x and y; each gets unlock true, and an id with no
        // entry gets a new one.
        String unlockedIds = PrefsUtils.getString("UNLOCKED_IDS", "");

        if (unlockedIds == null || unlockedIds.length() == 0) {
            return;
        }

        String[] split = unlockedIds.split("@");

        for (String id : split) {
            HashMap<String, Object> defaultInfo = pictureInfoMap.get(id);
            if (defaultInfo == null) {
                defaultInfo = createDefaultInfo();
                defaultInfo.put(unlockKey, true);
                pictureInfoMap.put(id, defaultInfo);
            } else {
                defaultInfo.put(unlockKey, true);
            }
        }
    }

    void loadMyArts() {
        String myArts = PrefsUtils.getString("MY_ARTS_KEY", "");

        if (myArts == null || myArts.length() == 0) {
            return;
        }

        // Comma-separated ids where the first gets the highest index: a,b,c gives a=3, b=2, c=1,
        // and pictures not listed keep 0.
        String[] split = myArts.split(",");
        int size = split.length;

        myArtList = new ArrayList<>(size);

        for (int i = 0; i < split.length; i++) {
            String myArt = split[i];
            myArtList.add(myArt);
            int myArtIndex = size - i;
            HashMap<String, Object> defaultInfo = pictureInfoMap.get(myArt);
            if (defaultInfo == null) {
                defaultInfo = createDefaultInfo();
                pictureInfoMap.put(myArt, defaultInfo);
            }

            defaultInfo.put(artIndexKey, myArtIndex);
        }
    }

    /**
     * Calls insertMyArt once per saved id in stored order, inside the caller's transaction.
     */
    void removeMyArtEntries() {
        // No saved arts leaves the list unset
        if (myArtList == null) {
            return;
        }
        for (String myArt : myArtList) {
            PictureDataStore.getInstance().insertMyArt(myArt);
        }
    }


    /**
     * Given to listFiles so only subdirectories are walked; plain files sitting directly in the
     * files dir are left alone.
     */
    static final class DirectoryFilter implements FileFilter {
        final OldUserPictureUpgradeHelper helper;

        DirectoryFilter(final OldUserPictureUpgradeHelper helper) {
            this.helper = helper;
        }

        @Override
        public final boolean accept(final File file) {
            return file.isDirectory();
        }
    }
}
