/*
 * Handles a permission result and returns true only when every requested permission was granted.
 * For denials where the system will show no rationale, it builds a dialog from
 * PermissionTextHelper's text; the dialog's positive button opens the app's settings through
 * OpenAppSettingsListener. Any denial returns false.
 */
package com.norsalix.game.colorfy.permission.result;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.norsalix.game.colorfy.file.PermissionTextHelper;

import java.util.ArrayList;
import java.util.List;

public final class PermissionRationaleHandler implements PermissionResultHandler {

    public static PermissionRationaleHandler instance;

    @Override
    public final boolean handlePermissionResult(final Activity requestingActivity,
                                                final String[] requestedPermissions,
                                                final int[] grantResults) {
        // An empty grantResults array leaves this flag true, so the handler returns true.
        boolean allPermissionsGranted = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;
                break;
            }
        }

        if (allPermissionsGranted) {
            return true;
        }

        List<String> permissionNeedToExplained = new ArrayList<>();

        // Denied entries with no rationale to show are gathered for the explanatory dialog.
        for (int i = 0; i < requestedPermissions.length; i++) {
            // Both arrays are indexed in step, so grantResults must be at least as long as
            // requestedPermissions. Denials that can still show a rationale are skipped, since the
            // system can ask for those again.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(requestingActivity, requestedPermissions[i])) {
                permissionNeedToExplained.add(requestedPermissions[i]);
            }
        }

        if (permissionNeedToExplained.size() > 0) {
            // The message is the prefix, then the joined permission names, then the suffix.
            String permissionText = PermissionTextHelper.getInstance().buildPermissionText(permissionNeedToExplained);
            String tip = PermissionTextHelper.messagePrefix + permissionText + PermissionTextHelper.messageSuffix;
            AlertDialog.Builder builder = new AlertDialog.Builder(requestingActivity);

            builder.setMessage(tip);
            builder.setPositiveButton(PermissionTextHelper.positiveButtonText,
                new OpenAppSettingsListener(requestingActivity));
            // A null listener makes the negative button just dismiss the dialog.
            builder.setNegativeButton(PermissionTextHelper.negativeButtonText, null);
            builder.show();
        }

        // False is returned even when no dialog is shown, so callers learn only that some
        // permission was denied.
        return false;
    }
}
