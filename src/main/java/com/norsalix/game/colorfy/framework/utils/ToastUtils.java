/*
 * Shows a long toast whose text comes from LocalizedContent by id, falling back to defaultContent
 * when the lookup returns empty. One static Toast is created on first use and then reused, with
 * its text and duration reset before each show.
 */
package com.norsalix.game.colorfy.framework.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.ihs.app.framework.AppContextHolder;
import com.norsalix.game.colorfy.localization.LocalizedContent;

public final class ToastUtils {
    public static void showToast(String contentId, String defaultContent) {
        String content = LocalizedContent.getInstance().getString(contentId, "");
        if (TextUtils.isEmpty(content)) {
            content = defaultContent;
        }
        Context context = AppContextHolder.getContext();
        if (toast == null) {
            toast = Toast.makeText(context, content, Toast.LENGTH_LONG);
        } else {
            toast.setText(content);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        toast.show();
    }

    /**
     * Separate from the sToast in DeviceUtils, and created with the application context.
     */
    private static Toast toast;
}
