/*
 * Handles the result of a remote config download to a temp file for RemoteConfigManager. A failed
 * or errored response reports false through access$1100, and a 304 reports true and keeps the
 * current file. Otherwise the old file and its saved info are cleared, the temp file is renamed
 * into place, and the URL, path, Last-Modified and ETag are stored as JSON before reporting true.
 */
package net.vallara.common.utils;

import net.vallara.common.http.HttpResponse;
import net.vallara.error.AcbError;

import java.io.File;

final class RemoteConfigManager$1 implements HttpResponse.HttpResponseListener {
    /**
     * Manager whose filePath, configUrl, configInfo and prefs this callback reads and updates.
     */
    final RemoteConfigManager this$0;
    /**
     * Downloaded temp file that becomes the config file on a modified response.
     */
    final File val$file;

    RemoteConfigManager$1(RemoteConfigManager remoteConfigManager, File file) {
        this.this$0 = remoteConfigManager;
        this.val$file = file;
    }

    @Override
    public final void onResponse(HttpResponse response) {
        if (!response.isSuccess()) {
            Logger.d(this.this$0.getClass().getSimpleName(), "fetch remoteconfig failed");
            RemoteConfigManager.access$1100(this.this$0, false);
        } else {
            Logger.d(this.this$0.getClass().getSimpleName(), "fetch remoteconfig success");
            // A 304 carries no new body, so the existing file stays and the fetch still counts as
            // success.
            if (response.statusCode == 304) {
                Logger.d(this.this$0.getClass().getSimpleName(), "RemoteConfig not modify");
                RemoteConfigManager.access$1100(this.this$0, true);
            } else {
                Logger.d(this.this$0.getClass().getSimpleName(), "RemoteConfig modified");
                File fileObj = new File(this.this$0.filePath);
                // Clears the saved info and deletes the old file so the temp file can take its
                // path.
                if (fileObj.exists()) {
                    this.this$0.configInfo.clear(this.this$0.getPrefs(this.this$0.prefsName));
                    fileObj.delete();
                }
                // Replace the config file with the freshly downloaded temp file
                if (!this.val$file.renameTo(fileObj)) {
                    Logger.e(this.this$0.getClass().getSimpleName(), "fetch(), rename temp to plist file name failed");
                    RemoteConfigManager.access$1100(this.this$0, false);
                    return;
                }
                this.this$0.configInfo.url = this.this$0.configUrl;
                this.this$0.configInfo.path = this.this$0.filePath;
                this.this$0.configInfo.lastModified = response.headers.get("Last-Modified");
                this.this$0.configInfo.etag = response.headers.get("Etag");
                RemoteConfigManager.RemoteConfigInfo info = this.this$0.configInfo;
                // Saved as JSON under lastModifyInfo in the same prefs whose info was cleared
                // above.
                this.this$0.getPrefs(this.this$0.prefsName).writeString("lastModifyInfo", info.toJson());
                Logger.d(this.this$0.getClass().getSimpleName(), "RemoteConfig modified Last-Modified: " + this.this$0.configInfo.lastModified + " ETag: " + this.this$0.configInfo.etag);
                RemoteConfigManager.access$1100(this.this$0, true);
            }
        }
    }

    @Override
    public final void onError(HttpResponse response, AcbError error) {
        Logger.d(this.this$0.getClass().getSimpleName(), "fetch remoteconfig failed");
        RemoteConfigManager.access$1100(this.this$0, false);
    }
}
