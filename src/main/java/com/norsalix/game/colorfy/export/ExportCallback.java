/*
 * Reports an export's outcome; both export tasks deliver it on the main thread.
 */
package com.norsalix.game.colorfy.export;

public interface ExportCallback {
    void onExportFinished(boolean success);
}
