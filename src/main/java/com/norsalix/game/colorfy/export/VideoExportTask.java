/*
 * Writes a picture's colouring video as an mp4 in the video export folder, on the thread
 * ExportHelper creates, then makes the file visible to media apps. Unsupported devices get an
 * analytics event, a toast and a failure result instead. Results reach the callback on the main
 * thread through notifyResult.
 */
package com.norsalix.game.colorfy.export;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.ihs.app.framework.AppContextHolder;
import com.norsalix.game.colorfy.framework.utils.DeviceUtils;
import com.norsalix.game.colorfy.framework.utils.FileUtils;
import com.norsalix.game.colorfy.picture.Picture;

import net.vallara.common.analytics.AnalyticsTracker;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class VideoExportTask implements Runnable {
    ExportCallback callback;

    private Picture project;

    public VideoExportTask(Picture p, ExportCallback cback) {
        this.project = p;
        this.callback = cback;
    }
    
    private void notifyResult(final boolean isSuccess) {
        if (callback != null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    callback.onExportFinished(isSuccess);
                }
            });
        }
    }

    @Override
    public final void run() {
        // The support check decides the whole path: only supported devices create a file and write
        // the video.
        if (DeviceUtils.isDeviceSupported()) {
            File file = FileUtils.createFile(ExportHelper.toVideoPath(project.getPictureId()));
            boolean result = new VideoWriter(project).write(file);
            if (result) {
            	// Success is reported before the media scan starts, so the callback does not wait
            	// for scanning.
            	notifyResult(true);
                Intent intent;
                // From KitKat on, the scan request names only this file; older versions get a
                // media-mounted broadcast for all of external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                    intent.setData(Uri.fromFile(file));
                } else {
                    intent = new Intent("android.intent.action.MEDIA_MOUNTED",
                            Uri.parse("file://" + Environment.getExternalStorageDirectory()));
                }
                AppContextHolder.getContext().sendBroadcast(intent);
                // The scanner is also asked directly; its completion listener does nothing.
                MediaScannerConnection.scanFile(AppContextHolder.getContext(), new String[]{file.getAbsolutePath()}, null, new ScanCompletedListener(this));
                return;
            }
            notifyResult(false);
            return;
        }
        // The event carries only the device name, under the deviceName key.
        Map<String, String> infoMap = new HashMap<String, String>();
        infoMap.put("deviceName", DeviceUtils.getDeviceName());
        AnalyticsTracker.logEvent("LibMediaUnsupported", infoMap);
        new Handler(Looper.getMainLooper()).post(new UnsupportedDeviceToast(this));
        notifyResult(false);
    }
}
