/*
 * Opens the app's SQLite database "pixel.db" and defines its schema, through a lazily built,
 * double-checked singleton over the application context. The constructor opens the writable
 * database at once, so onCreate or onUpgrade runs during the first getInstance call. The open
 * handle is kept in a public field that PictureDataStore reads.
 */
package com.norsalix.game.colorfy.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ihs.commons.notification.Notifier;
import com.ihs.app.framework.AppContextHolder;
import com.norsalix.game.colorfy.framework.level.UserLevelManager;

public class PixelDatabaseHelper extends SQLiteOpenHelper {
    private static volatile PixelDatabaseHelper instance;
    /**
     * Schema version passed to SQLiteOpenHelper; raising it makes an existing database run
     * onUpgrade on its next open.
     */
    private static Integer databaseVersion = 2;
    public SQLiteDatabase database;


    private PixelDatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
        // Opening here, inside getInstance's synchronized block, means schema creation or upgrade
        // happens once, before any caller gets the handle.
        database = getWritableDatabase();
    }

    public static PixelDatabaseHelper getInstance() {
        if (instance == null) {
            synchronized (PixelDatabaseHelper.class) {
                if (instance == null) {
                    instance = new PixelDatabaseHelper(AppContextHolder.getContext(),
                        "pixel.db", databaseVersion);
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table PCG_PICTURE_RESOURCE " +
                       "(ID varchar(64) primary key, HIDDEN Boolean,IS_FREE Boolean," +
                       "TYPE varchar(64),NAME varchar(64),LEVEL integer,EXP integer) ");
        // Rows are keyed on the autoincrement M_ID and ID is unconstrained, so one picture ID can
        // appear in several rows.
        db.execSQL("create table " +
                       "PCG_PICTURE_META (M_ID integer primary key autoincrement, ID varchar(64), IS_UNLOCK " +
                       "Boolean, PAINT_STATUS varchar(64), MODIFY_TIME " +
                       "double,RED_DOT Boolean)");
        // PICTURE_ID is only a row key; the picture ID lives in the non-unique ID column.
        db.execSQL(
            "create table PCG_MY_ART(PICTURE_ID integer primary key autoincrement," +
                "ID  varchar(64) )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only a version 1 database is migrated; it gains the EXP and LEVEL columns that onCreate
        // already defines for fresh installs.
        if (oldVersion == 1) {
            database.execSQL(
                "alter table PCG_PICTURE_RESOURCE " +
                    "add column EXP integer");
            database.execSQL(
                "alter table PCG_PICTURE_RESOURCE " +
                    "add column LEVEL integer");
            // Subscribes a UserLevelManager.PictureInitListener to the "picture_init_finished"
            // notification; this happens only on this upgrade path, not on fresh installs.
            Notifier.addObserver("picture_init_finished", new UserLevelManager.PictureInitListener());
        }

    }
}
