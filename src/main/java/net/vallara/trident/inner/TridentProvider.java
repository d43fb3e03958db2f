/*
 * Content provider whose call() turns each known method into a JSON object with the method name
 * and the current time, appends it as one line to a file in app storage, and returns null. Unknown
 * methods and JSON failures write nothing. The URI helpers build the two URIs under the package's
 * ".trident" authority, and query, insert, update and delete do nothing.
 */
package net.vallara.trident.inner;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import net.vallara.ads.common.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Trident's provider: keeps the settings it is given and records app events and activity starts
 * and stops, one JSON line each, in the app's file "trident_events.log". Nothing is sent.
 */
public final class TridentProvider extends ContentProvider {
    private static final String EVENTS_FILE = "trident_events.log";

    /**
     * Activity starts minus stops seen by this provider, kept in memory only, so it begins at zero
     * in each process.
     */
    private int startedActivities;

    public static Uri getCallUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".trident/call");
    }

    public static Uri getLifecycleUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".trident/lifecycle");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        JSONObject event = new JSONObject();
        try {
            event.put("call", method);
            event.put("time", System.currentTimeMillis());
            // These branches read extras without a null check, so callers must pass a Bundle for
            // them.
            if ("CALL_SET_CUSTOMER_USERID".equals(method)) {
                event.put("customer_user_id", extras.getString("EXTRA_KEY_CUSTOMER_USERID_VALUE"));
            } else if ("CALL_SET_GDPR".equals(method)) {
                event.put("gdpr", extras.getBoolean("EXTRA_KEY_GDPR_STATE_VALUE"));
            } else if ("CALL_LOG_APP_EVENT".equals(method)) {
                event.put("event_name", extras.getString("EXTRA_KEY_EVENT_NAME"));
                event.put("meta", extras.getString("EXTRA_KEY_META_JSON"));
                event.put("extra", extras.getString("EXTRA_KEY_EXTRA_JSON"));
            } else if ("CALL_ON_ACTIVITY_START".equals(method)) {
                // Pre-increment records the count including this start: 0 becomes 1.
                event.put("started_activities", ++startedActivities);
            } else if ("CALL_ON_ACTIVITY_STOP".equals(method)) {
                // Clamped at zero, so a stop with no matching start records 0 rather than -1.
                event.put("started_activities", startedActivities = Math.max(0, startedActivities - 1));
            } else {
                Logger.log("Trident", "unknown call " + method);
                return null;
            }
        } catch (JSONException e) {
            Logger.log("Trident", "bad event " + method + ": " + e);
            return null;
        }
        try {
            // Append mode keeps earlier lines; the file is created on the first write.
            FileWriter writer = new FileWriter(getContext().getFileStreamPath(EVENTS_FILE), true);
            writer.write(event + "\n");
            writer.close();
        } catch (IOException e) {
            // A failed write is only logged; the caller gets null either way.
            Logger.log("Trident", "event not recorded: " + e);
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
