/*
 * Contract for requesting permissions from an activity under a request code, returning a boolean.
 */
package com.norsalix.game.colorfy.permission.request;

import android.app.Activity;

public interface PermissionRequester {

    boolean requestPermissions(Activity requestingActivity, String[] permissionsToRequest, int requestCode);
}
