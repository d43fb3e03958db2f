/*
 * Queue operation that downloads a theme zip from url and unpacks it into localPath. start creates
 * a RemoteUIDownloader whose listener forwards to notifySuccess or notifyFailure. It then prepares
 * a fresh localPath + ".tmp.zip" file and starts an HttpConnection whose DownloadCallback unzips
 * into localPath + ".tmp" and renames it onto localPath. cancel stops the connection and clears
 * the listener, so a result that arrives later is not reported.
 */
package net.vallara.ads.expressad.download;

import com.crashlytics.android.core.CrashlyticsCore;

import java.io.File;
import java.io.IOException;

import net.vallara.internal.service.http.HttpConnection;
import net.vallara.ads.common.task.Operation;
import net.vallara.error.AcbError;
import net.vallara.ads.common.utils.Logger;

public final class RemoteUIDownloadTask extends Operation {

    String url;
    String localPath;

    private RemoteUIDownloader downloader;

    public RemoteUIDownloadTask(String url, String localPath) {
        this.url = url;
        this.localPath = localPath;
    }

    @Override
    public final void start() {
        downloader = new RemoteUIDownloader(url, localPath);
        downloader.listener = new RemoteUIDownloader.Listener() {
            @Override
            public void onSuccess() {
                notifySuccess();
            }

            @Override
            public void onError(AcbError error) {
                notifyFailure(error);
            }
        };
        RemoteUIDownloader remoteUi = this.downloader;
        if (remoteUi.downloader != null) {
            return;
        }
        Logger.log(remoteUi.tag, String.format("start download RemoteUI(%s) to localPath(%s)", remoteUi.url, remoteUi.localPath));

        File localFile = new File(remoteUi.localPath);
        // An existing target folder fails with code 4 rather than being overwritten or merged.
        if (localFile.exists()) {
            Logger.log(remoteUi.tag, "Download path is already exists");
            remoteUi.notifyError(4, remoteUi.listener);
            return;
        }

        // The temporary folder sits next to the target, so the final rename stays in the same
        // parent folder.
        File tmpFile = new File(remoteUi.localPath + ".tmp");
        remoteUi.downloader = new HttpConnection(remoteUi.url);
        File zipFile = new File(remoteUi.localPath + ".tmp.zip");
        // A leftover zip from an earlier attempt is deleted first; error code 3 marks every
        // failure to prepare the zip file.
        if (zipFile.exists() && !zipFile.delete()) {
            Logger.log(remoteUi.tag, String.format("Remove exiting downloadZipFile(%s) fail", zipFile.getPath()));
            remoteUi.notifyError(3, remoteUi.listener);
            return;
        }

        boolean created = false;
        try {
            // createNewFile returns false if the file exists again by now. Both that case and an
            // IOException end in error 3.
            created = zipFile.createNewFile();
        } catch (IOException e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ex) {
            }
            if (Logger.isDebugMode()) {
                Logger.log(remoteUi.tag, e.toString());
            }
        }
        if (!created) {
            Logger.log(remoteUi.tag, String.format("Create downloadZipFile(%s) fail", zipFile.getPath()));
            remoteUi.notifyError(3, remoteUi.listener);
            return;
        }

        // The connection writes the response body into the zip file, and DownloadCallback later
        // unpacks it and deletes it.
        remoteUi.downloader.setOutputFile(zipFile);
        remoteUi.downloader.setListener(new DownloadCallback(remoteUi, zipFile, tmpFile, localFile));
        remoteUi.downloader.start();
    }

    @Override
    public final void cancel() {
        // Clearing the listener makes a later DownloadCallback result skip the notify calls,
        // because each of them checks the listener for null.
        super.cancel();
        if (downloader != null) {
            RemoteUIDownloader remoteUi = this.downloader;
            if (remoteUi.downloader != null) {
                remoteUi.downloader.cancel();
            }
            remoteUi.listener = null;
        }
    }

}
