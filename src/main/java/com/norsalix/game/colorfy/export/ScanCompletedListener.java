/*
 * Receives the media scanner's completion for an exported video file; the callback takes no
 * action.
 */
package com.norsalix.game.colorfy.export;

import android.media.MediaScannerConnection;
import android.net.Uri;

final class ScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
    final VideoExportTask task;

    ScanCompletedListener(VideoExportTask task) {
        this.task = task;
    }

    @Override
    public final void onScanCompleted(String s, Uri uri) {
    }
}
