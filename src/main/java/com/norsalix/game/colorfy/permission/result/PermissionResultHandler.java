/*
 * Contract for processing permission grant results, with permission names and result codes in
 * matching order.
 */
package com.norsalix.game.colorfy.permission.result;

import android.app.Activity;

public interface PermissionResultHandler {

    boolean handlePermissionResult(final Activity requestingActivity,
                                   final String[] requestedPermissions, final int[] grantResults);
}
