/*
 * Exposes the session flag of the process that hosts this provider to callers through
 * ContentProvider.call. The query, insert, update, delete and getType paths serve no data and
 * return null or 0.
 */
package net.vallara.ads.common.session;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import net.vallara.ads.base.AppStateMonitor;

/**
 * Answers whether an app session is on (an activity of the app is started) to any process of the
 * app through call("METHOD_IS_SESSION_START"), in the bundle's "EXTRA_IS_SESSION_START".
 */
public final class SessionClient extends ContentProvider {

    public static Uri getUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".session");
    }

    @Override
    public boolean onCreate() {
        // Returning true reports a successful start; nothing needs setting up, since call reads
        // AppStateMonitor on each request.
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Any other method name gets null rather than a bundle, so callers must check for null.
        if (!"METHOD_IS_SESSION_START".equals(method)) {
            return null;
        }
        Bundle result = new Bundle();
        result.putBoolean("EXTRA_IS_SESSION_START", AppStateMonitor.getInstance().isSessionStarted());
        return result;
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
