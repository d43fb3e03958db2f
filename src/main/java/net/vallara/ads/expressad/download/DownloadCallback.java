/*
 * Receives the result of the HTTP download of a theme zip and turns it into a ready theme folder.
 * On a successful response it unzips into the temporary folder, renames that folder onto the final
 * local path and reports success to the downloader's listener. Every failure reports an AcbError
 * instead: code 1 when the HTTP response was not successful, code 2 when unzip or rename failed,
 * and the connection's own error from onError. The zip file is deleted at the end of both
 * callbacks, whatever the outcome.
 */
package net.vallara.ads.expressad.download;

import java.io.File;

import net.vallara.common.http.HttpResponse;
import net.vallara.ads.common.io.FileUtils;
import net.vallara.error.AcbError;
import net.vallara.ads.common.utils.Logger;

final class DownloadCallback implements HttpResponse.HttpResponseListener {
    final File zipFile;
    final File tmpFile;
    final File localFile;
    final RemoteUIDownloader remoteUi;

    DownloadCallback(RemoteUIDownloader remoteUi, File zipFile, File tmpFile, File file) {
        this.remoteUi = remoteUi;
        this.zipFile = zipFile;
        this.tmpFile = tmpFile;
        this.localFile = file;
    }

    @Override
    public void onResponse(HttpResponse response) {
        if (response.isSuccess()) {
            if (remoteUi.unzip(zipFile, tmpFile)) {
                // The rename happens only after a full unzip, so the final path appears only for a
                // complete theme. downloadTheme then treats that path as already downloaded.
                if (tmpFile.renameTo(localFile)) {
                    RemoteUIDownloader.Listener listener = remoteUi.listener;
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    // The unpacked copy is removed so that a later attempt starts from an empty
                    // temporary folder.
                    FileUtils.deleteRecursively(tmpFile);
                    if (remoteUi.listener != null) {
                        remoteUi.listener.onError(new AcbError(2, "RemoteZipDownloader"));
                    }
                }
            } else {
                FileUtils.deleteRecursively(tmpFile);
                if (remoteUi.listener != null) {
                    remoteUi.listener.onError(new AcbError(2, "RemoteZipDownloader"));
                }
            }
        } else {
            Logger.log(remoteUi.tag, String.format("Download remoteUI(%s) fail", remoteUi.url));
            if (remoteUi.listener != null) {
                remoteUi.listener.onError(new AcbError(1, "RemoteZipDownloader"));
            }
        }
        zipFile.delete();
    }

    @Override
    public void onError(HttpResponse response, AcbError error) {
        if (Logger.isLogEnabled()) {
            Logger.log(remoteUi.tag, String.format("Download remoteUI(%s) fail : %s", remoteUi.url, error.toString
                    ()));
        }
        if (remoteUi.listener != null) {
            remoteUi.listener.onError(error);
        }
        zipFile.delete();
    }
}
