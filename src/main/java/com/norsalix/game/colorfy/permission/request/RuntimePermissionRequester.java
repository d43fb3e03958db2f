/*
 * Asks the system only for the permissions an activity does not yet hold. It returns true when
 * nothing needs asking and false when a system request was started; the grant outcome then arrives
 * later through the activity's permission-result callback with the same request code.
 */
package com.norsalix.game.colorfy.permission.request;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public final class RuntimePermissionRequester implements PermissionRequester {

    public static RuntimePermissionRequester instance;

    @Override
    public final boolean requestPermissions(final Activity requestingActivity,
                                            final String[] permissionsToRequest, final int requestCode) {
        // Runtime permission grant and revoke is only available on Android 6.0 and up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // In older versions of Android, permissions are granted at install time.
            return true;
        }

        // Collects the permissions still missing, so granted ones are not asked for again; asking
        // for camera and storage with camera already held sends only storage.
        final List<String> permissionsRequired = new ArrayList<>();
        for (String permission : permissionsToRequest) {
            if (ContextCompat.checkSelfPermission(requestingActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsRequired.add(permission);
            }
        }

        // An empty input array also ends here and returns true without any request.
        if (permissionsRequired.size() == 0) {
            return true;
        }

        ActivityCompat.requestPermissions(requestingActivity,
            permissionsRequired.toArray(new String[permissionsRequired.size()]),
            requestCode);

        // False means a request is pending; the caller must wait for the result callback before
        // continuing.
        return false;
    }
}
