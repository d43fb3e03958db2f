/*
 * Reads every row of Picture.csv from the config folder and writes it into the picture resource
 * table. All rows go in within one transaction, through one compiled statement that is cleared and
 * bound again for each row.
 */
package com.norsalix.game.colorfy.picture;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.norsalix.game.colorfy.framework.utils.FileUtils;
import com.norsalix.game.colorfy.picture.data.impl.PathUtils;
import com.norsalix.game.colorfy.storage.PictureDataStore;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Fills the picture table from the bundle's Config/Picture.csv once FolderSync has copied it into
 * the resource folder; a row of an id already present replaces it.
 */
public final class ResourceLoader {

    public static void load() {
        List<Map<String, String>> rows;
        try {
            // A failed read is rethrown as an unchecked exception before the database is touched,
            // so nothing is written.
            rows = FileUtils.readCsv(PathUtils.getConfigDir() + "Picture.csv");
        } catch (IOException e) {
            throw new IllegalStateException("Picture.csv not readable", e);
        }
        SQLiteDatabase database = PictureDataStore.getInstance().database;
        SQLiteStatement statement = database.compileStatement("INSERT OR REPLACE INTO PCG_PICTURE_RESOURCE(ID,HIDDEN,IS_FREE,TYPE,NAME,LEVEL,EXP) VALUES(?,?,?,?,?,?,?)");
        database.beginTransaction();
        try {
            for (Map<String, String> row : rows) {
                statement.clearBindings();
                // bindString throws on null, so each row needs id, type and name columns.
                statement.bindString(1, row.get("id"));
                // HIDDEN is always written as 0, whatever the CSV holds.
                statement.bindLong(2, 0);
                // parseInt throws on a missing or non-numeric is_free, level or exp. The exception
                // skips setTransactionSuccessful, so every row written so far is rolled back.
                statement.bindLong(3, Integer.parseInt(row.get("is_free")));
                statement.bindString(4, row.get("type"));
                statement.bindString(5, row.get("name"));
                statement.bindLong(6, Integer.parseInt(row.get("level")));
                statement.bindLong(7, Integer.parseInt(row.get("exp")));
                statement.executeInsert();
            }
            database.setTransactionSuccessful();
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached. The statement
            // is closed either way.
            database.endTransaction();
            statement.close();
        }
    }
}
