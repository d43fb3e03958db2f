/*
 * Shows a short unsupported-device toast; VideoExportTask posts it to the main looper, since a
 * toast needs a thread with a looper.
 */
package com.norsalix.game.colorfy.export;

import android.widget.Toast;

import com.ihs.app.framework.AppContextHolder;

final class UnsupportedDeviceToast implements Runnable {
    final VideoExportTask task;

    UnsupportedDeviceToast(VideoExportTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        Toast.makeText(AppContextHolder.getContext(), "Your device does not support this", Toast.LENGTH_SHORT).show();
    }
}
