package com.norsalix.game.colorfy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads a value of the manifest's application meta-data, e.g. "Store".
 */
public final class AppMetaData {

    /**
     * The value as text, or null when the manifest holds no such meta-data.
     */
    public static String get(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A key that is absent or mapped to null gives null, never the text "null" that
            // String.valueOf would make of it.
            if (info.metaData == null || info.metaData.get(key) == null) {
                return null;
            }
            // Values that are not strings, such as numbers or booleans, come back as their text.
            return String.valueOf(info.metaData.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
