/*
 * Turns a File into a Uri for this activity. On Android 7.0 and later it goes through a
 * FileProvider whose authority is the package name plus ".FileProvider"; otherwise it returns a
 * plain file Uri.
 */
package com.norsalix.game.colorfy.file;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public final class FileUriHelper {

    public static Uri getFileUri(Activity activity, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = activity.getPackageName() + ".FileProvider";
            return FileProvider.getUriForFile(activity, authority, file);
        } else {
            return Uri.fromFile(file);
        }
    }
}
