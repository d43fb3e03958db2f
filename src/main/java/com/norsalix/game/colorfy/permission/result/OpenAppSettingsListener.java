package com.norsalix.game.colorfy.permission.result;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Positive button of the permission explanation: opens the app's page in the system settings,
 * where the permissions can be granted.
 */
public final class OpenAppSettingsListener implements DialogInterface.OnClickListener {
    final Activity activity;

    public OpenAppSettingsListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The application details screen needs a package: URI naming the app; the button pressed
        // ("which") is not checked.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
