/*
 * Reads and writes picture state in the shared SQLite database and reads level and category tables
 * from CSV config files. Instance methods use the database handle taken from PixelDatabaseHelper
 * at construction, so that helper must be usable before getInstance is first called. Picture
 * metadata is updated in place by ID and is inserted through a compiled statement only when no row
 * matched. The static methods call the CSV reader again on every call and turn an IOException into
 * a fallback value rather than throwing.
 */
package com.norsalix.game.colorfy.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.norsalix.game.colorfy.framework.analytics.AdAnalytics;
import com.norsalix.game.colorfy.framework.level.UserLevelManager;
import com.norsalix.game.colorfy.framework.utils.FileUtils;
import com.norsalix.game.colorfy.picture.CategoryModel;
import com.norsalix.game.colorfy.picture.data.impl.PathUtils;
import com.norsalix.game.colorfy.picture.data.impl.PictureCacheObserver;
import com.norsalix.game.colorfy.picture.data.impl.PictureItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PictureDataStore {
    public static String categoryIdKey = "CategoryIDKey";
    public static String categoryShowCountKey = "CategoryShowCount";
    public static String categorySeeMoreShowCountKey = "CategorySeeMoreShowCount";
    /**
     * Handle to the database that PixelDatabaseHelper's singleton holds, taken once in the
     * constructor.
     */
    public SQLiteDatabase database;
    private static volatile PictureDataStore instance;

    public PictureDataStore() {
        database = PixelDatabaseHelper.getInstance().database;
    }

    /**
     * Double-checked lazy singleton; the field is volatile, so no thread sees it partly built.
     */
    public static PictureDataStore getInstance() {
        if (instance == null) {
            synchronized (PictureDataStore.class) {
                if (instance == null) {
                    instance = new PictureDataStore();
                }
            }
        }
        return instance;
    }

    public final void insertMyArt(String pictureId) {
        ContentValues values = new ContentValues();
        values.put("ID", pictureId);
        // Adds a row without checking for an existing one, so calling twice with the same ID
        // stores two rows; isMyArt reports true either way.
        database.insert("PCG_MY_ART", null, values);
    }

    /**
     * Update-then-insert: it tries to update the meta rows for the picture's ID and inserts a
     * fresh row only when none was updated.
     */
    public final void upsertPictureMeta(PictureItem pictureItem) {
        ContentValues values = new ContentValues();
        // IS_UNLOCK is filled from isAvailableOffline(), and RED_DOT from myArt.
        values.put("PAINT_STATUS", pictureItem.paintStatus.toString());
        values.put("IS_UNLOCK", pictureItem.isAvailableOffline());
        values.put("MODIFY_TIME", pictureItem.updateTime);
        values.put("RED_DOT", pictureItem.myArt);

        // The where-clause matches ID rather than the M_ID key, so if several rows share an ID,
        // all of them are updated and the count exceeds one.
        int updateCount = database.update("PCG_PICTURE_META", values, "ID= ?", new String[] {
            pictureItem.pictureId + ""
        });
        if (updateCount == 0) {
            // This one-off statement is closed in finally even if the insert throws; batch callers
            // can instead compile once and reuse it with insertPictureMeta.
            SQLiteStatement statement = compileInsertPictureMeta();
            try {
                insertPictureMeta(statement, pictureItem.pictureId, pictureItem.isAvailableOffline(),
                    pictureItem.paintStatus, pictureItem.updateTime, pictureItem.myArt);
            } finally {
                statement.close();
            }
        }
    }

    /**
     * Compiles the five-column insert whose placeholder order (ID, IS_UNLOCK, PAINT_STATUS,
     * MODIFY_TIME, RED_DOT) insertPictureMeta binds by index; the caller owns the statement and
     * must close it.
     */
    public final SQLiteStatement compileInsertPictureMeta() {
        SQLiteStatement statement =
            database.compileStatement("INSERT INTO PCG_PICTURE_META( ID,IS_UNLOCK,PAINT_STATUS,MODIFY_TIME,RED_DOT)" +
                                          "VALUES(?,?,?,?,?)");
        return statement;
    }

    /**
     * Counts CSV rows whose level lies in the half-open range (levelP, levelN]; for example,
     * levels 1, 2, 3, 3, 5 with levelP=1 and levelN=3 give 3.
     */
    public static int countCategoriesBetweenLevels(int levelP, int levelN) {
        int count = 0;
        try {
            List<Map<String, String>> result =
                FileUtils.readCsv(PathUtils.getLevelUnlockCsv());
            for (Map<String, String> line : result) {
                int level = Integer.parseInt(line.get("level"));
                if (level > levelP && level <= levelN) {
                    count++;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Returning from finally discards any exception from the try, including a
            // NumberFormatException from a bad level cell, so the method yields the rows counted
            // so far.
            return count;
        }
    }

    /**
     * Binds by position, so the argument order must match compileInsertPictureMeta's column list;
     * booleans are stored as 1 or 0.
     */
    public static long insertPictureMeta(SQLiteStatement statement, String pictureId,
                                         boolean isUnlock,
                                         PictureItem.PaintStatus paintStatus,
                                         long updateTime, boolean red) {
        // Clearing first drops values left over from a previous use of the same statement.
        statement.clearBindings();
        statement.bindString(1, pictureId);
        statement.bindLong(2, isUnlock ? 1 : 0);
        statement.bindString(3, paintStatus.toString());
        statement.bindLong(4, updateTime);
        statement.bindLong(5, red ? 1 : 0);
        // executeInsert gives the new row ID, or -1 if the insert failed.
        return statement.executeInsert();
    }

    public final boolean isMyArt(String pictureId) {
        Cursor cursor = database.rawQuery("select * from PCG_MY_ART where ID=?", new String[] {
            String.valueOf(pictureId)
        });
        // Existence check only: any number of matching rows, duplicates included, gives true.
        boolean isMyArt = cursor.getCount() > 0;
        cursor.close();
        return isMyArt;
    }

    /**
     * Groups category ids from the level-unlock CSV by level, ordered by each level's first
     * appearance in the file. A level of zero or less selects every row at or below the user's
     * current level; a positive level selects only rows of exactly that level.
     */
    public static Map<Integer, List<String>> getCategoryIdsByLevel(int level) {
        int userLevel = UserLevelManager.getUserLevel();
        Map<Integer, List<String>> resultMap = new LinkedHashMap<>();
        try {
            List<Map<String, String>> result =
                FileUtils.readCsv(PathUtils.getLevelUnlockCsv());
            for (Map<String, String> line : result) {
                int csvLevel = Integer.parseInt(line.get("level"));
                // && binds tighter than ||: with userLevel 3 and level 0, rows of levels 1–3
                // match, while level 5 matches only level-5 rows, even above the user's level.
                if (level <= 0 && csvLevel <= userLevel || level == csvLevel) {
                    String id = line.get("id");
                    if (resultMap.get(csvLevel) == null) {
                        List<String> lines = new ArrayList<>();
                        lines.add(id);
                        resultMap.put(csvLevel, lines);
                    } else {
                        resultMap.get(csvLevel)
                            .add(id);
                    }
                }
            }
        } catch (IOException e) {
            // A failed read returns whatever groups were built so far, possibly none; a
            // non-numeric level cell is not caught here and propagates.
            e.printStackTrace();
        }
        return resultMap;
    }

    /**
     * Looks up exp_to_levelup in the first row with this level. It falls back to 400 when the
     * level is absent or when reading or parsing fails, because the value is assigned only after a
     * successful parse.
     */
    public static int getExpToLevelUp(int level) {
        int expToLevelUp = 400;
        try {
            List<Map<String, String>> csvList = FileUtils.readCsvSafe(PathUtils.getLevelCsv());
            for (Map<String, String> map : csvList) {
                int l = Integer.parseInt(map.get("level"));
                if (l == level) {
                    expToLevelUp = Integer.parseInt(map.get("exp_to_levelup"));
                    break;
                }
            }
        } catch (Exception e) {
            // keep the default value
        }
        return expToLevelUp;
    }

    /**
     * Has three distinct outcomes: the first matching row's unlock_sys_content value, an empty
     * string when no row has that level, or null when reading or parsing throws.
     */
    public static String getUnlockSysContent(int level) {
        String unlockSysContent = null;
        try {
            List<Map<String, String>> csvList = FileUtils.readCsvSafe(PathUtils.getLevelCsv());
            // Set to empty only after the read succeeded, which keeps "level not found" apart from
            // the null failure result.
            unlockSysContent = "";
            for (Map<String, String> map : csvList) {
                int l = Integer.parseInt(map.get("level"));
                if (l == level) {
                    unlockSysContent = map.get("unlock_sys_content");
                    break;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return unlockSysContent;
    }

    /**
     * Maps each category id in Category.csv to a PictureCacheObserver built from that row's name
     * and icon. A later row with the same id replaces an earlier one, and a read failure yields an
     * empty map.
     */
    public static Map<String, CategoryModel> loadCategories() {
        Map<String, CategoryModel> result = new HashMap<>();

        List<Map<String, String>> category;
        try {
            category = FileUtils.readCsv(PathUtils.getConfigDir() + "Category.csv");
            for (int i = 0; i < category.size(); i++) {
                Map<String, String> map = category.get(i);
                String id = map.get("id");
                result.put(id,
                    new PictureCacheObserver(id, map.get("name"), map.get("icon")));
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new HashMap<>();
        }
        return result;
    }

    /**
     * Scans the level-unlock CSV for a row whose id equals categoryId. Any failure, including a
     * row without an id column, returns false.
     */
    public static boolean hasCategory(String categoryId) {
        try {
            List<Map<String, String>> result =
                FileUtils.readCsv(PathUtils.getLevelUnlockCsv());
            for (Map<String, String> line : result) {
                if (line.get("id")
                    .equals(categoryId)) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // any other failure counts as not found
        }
        return false;
    }

    /**
     * Collects non-empty ids from daily_challenge.csv in file order. Fewer than seven ids logs an
     * analytics event with the count and the parsed rows, but the list is still returned. A read
     * failure logs the exception message and returns null, so callers must handle null as well as
     * a short or empty list.
     */
    public static List<String> loadDailyChallengeIds() {
        List<String> result;
        try {
            List<Map<String, String>> category =
                FileUtils.readCsv(PathUtils.getConfigDir() + "daily_challenge.csv");
            result = new ArrayList<>(category.size());
            for (int i = 0; i < category.size(); i++) {
                Map<String, String> map = category.get(i);
                String id = map.get("id");
                if (!TextUtils.isEmpty(id)) {
                    result.add(id);
                }
            }

            if (result.size() < 7) {
                AdAnalytics.logEvent("daily_data_size" + result.size() +
                                         "_config_" + category);
            }
        } catch (IOException e) {
            AdAnalytics.logEvent("daily_data_exception_" + e.getMessage());
            return null;
        }

        return result;
    }
}
