/*
 * Holds the fixed texts of the denied-permission dialog and the start screen's request code.
 * buildPermissionText turns permission strings into a readable, comma-separated list. The class is
 * used through a single shared instance.
 */
package com.norsalix.game.colorfy.file;

import android.Manifest;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Texts of the dialog that explains denied permissions, and the request code of the start
 * screen's permission request.
 */
public final class PermissionTextHelper {
    public static final int permissionRequestCode = 1;
    public static final String messagePrefix = "Colorfy needs the ";
    public static final String messageSuffix = " permission to work properly. Please allow it in Settings.";
    public static final String positiveButtonText = "SETTINGS";
    public static final String negativeButtonText = "CANCEL";

    private static final PermissionTextHelper instance = new PermissionTextHelper();

    public static PermissionTextHelper getInstance() {
        return instance;
    }

    /**
     * Names the permissions for people, once each: the two storage permissions read "storage".
     */
    public final String buildPermissionText(List<String> permissions) {
        // A LinkedHashSet drops repeats and keeps first-seen order. For example, read storage,
        // write storage and phone state give "storage, phone". An empty list gives "".
        Set<String> names = new LinkedHashSet<>();
        for (String permission : permissions) {
            if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                names.add("phone");
            } else if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                    || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                names.add("storage");
            } else {
                // Any other permission uses its last dotted segment in lower case, such as
                // "camera" for android.permission.CAMERA.
                names.add(permission.substring(permission.lastIndexOf('.') + 1).toLowerCase());
            }
        }
        StringBuilder text = new StringBuilder();
        for (String name : names) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(name);
        }
        return text.toString();
    }
}
