/*
 * Robolectric tests of the runtime permission helpers. The requester is asked for camera and
 * storage on an Activity, and the shadow activity shows which permissions were actually requested.
 * The rationale handler gets a grant result with storage denied and must raise a dialog that names
 * storage alone.
 */
package com.norsalix.game.colorfy.permission.request;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.norsalix.game.colorfy.file.PermissionTextHelper;
import com.norsalix.game.colorfy.permission.result.PermissionRationaleHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RuntimePermissionRequesterTest {

    @Test
    public void requestsOnlyWhatIsNotGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the camera permission is granted before the first request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String[] both = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // false means a request had to be made; 7 is the request code passed on.
        assertFalse(new RuntimePermissionRequester().requestPermissions(activity, both, 7));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request lists storage alone, since camera is already granted.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A new activity is used because the first one's shadow still holds its earlier request;
        // getLastRequestedPermission on the new one must stay null.
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        // With both permissions granted, true comes back and no request is made.
        assertTrue(new RuntimePermissionRequester().requestPermissions(second, both, 8));
        assertNull(shadowOf(second).getLastRequestedPermission());
    }

    @Test
    public void theRationaleDialogNamesOnlyTheDeniedPermission() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] both = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // The result codes line up with the permissions by index: camera granted, storage denied;
        // false means a rationale dialog is shown.
        assertFalse(new PermissionRationaleHandler().handlePermissionResult(activity, both,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
        // The message is the helper's prefix and suffix around the denied permission's name,
        // storage, with camera left out.
        assertEquals(PermissionTextHelper.messagePrefix + "storage" + PermissionTextHelper.messageSuffix,
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
