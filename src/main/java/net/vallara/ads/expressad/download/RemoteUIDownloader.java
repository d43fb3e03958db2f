/*
 * Holds the state of one theme download (url, target path, HTTP connection and result listener)
 * and two helpers used by RemoteUIDownloadTask and DownloadCallback. notifyError reports a failure
 * code on a later turn of the calling thread's looper. unzip unpacks a downloaded zip into a
 * folder and rejects entries that would land outside it.
 */
package net.vallara.ads.expressad.download;

import android.os.Handler;

import com.crashlytics.android.core.CrashlyticsCore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.vallara.internal.service.http.HttpConnection;
import net.vallara.ads.common.io.FileUtils;
import net.vallara.error.AcbError;
import net.vallara.ads.common.utils.Logger;

public final class RemoteUIDownloader {

    /**
     * Result callback set by RemoteUIDownloadTask; RemoteUIDownloadTask.cancel sets it to null.
     */
    public interface Listener {

        void onSuccess();

        void onError(AcbError adError);
    }

    String tag = "RemoteUI";
    String url;
    String localPath;
    HttpConnection downloader;
    Listener listener;

    public RemoteUIDownloader(String url, String localPath) {
        this.url = url;
        this.localPath = localPath;
    }

    /**
     * The error is posted instead of being called directly, so the listener never runs inside
     * start itself. new Handler() binds to the calling thread's Looper, so the caller's thread
     * must have one. The listener is captured at call time, so clearing the field later does not
     * stop an error that was already posted.
     */
    final void notifyError(final int errorCode, final Listener listener) {
        if (listener != null) {
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onError(new AcbError(errorCode, "RemoteZipDownloader"));
                    }
                }
            });
        }
    }

    /**
     * 将 zip 文件解压到目标文件夹
     *
     * @param zipFile   原始zip文件
     * @param targetDir zip解压文件夹（临时文件）
     * @return 解压成功返回 true
     */
    final boolean unzip(File zipFile, File targetDir) {
        // remove old unzip dir
        FileUtils.deleteRecursively(targetDir);
        // The old temporary folder is removed first so that files from an earlier attempt cannot
        // mix in. mkdir fails if the parent folder is missing.
        if (!targetDir.mkdir()) {
            Logger.log("", String.format("mkdir %s for unzip fail", targetDir.getPath()));
            return false;
        }

        ZipInputStream inputStream;
        try {
            inputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        } catch (FileNotFoundException e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ex) {
            }
            if (Logger.isDebugMode()) {
                Logger.print(e.toString());
            }
            return false;
        }
        // Entries are copied in 8 KB chunks through one shared buffer.
        int bufferSize = 8 * 1024;
        byte[] data = new byte[bufferSize];
        try {
            // The trailing separator makes the prefix test exact: with the target /a/x.tmp, the
            // sibling path /a/x.tmp2/f does not match.
            String targetPath = targetDir.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = inputStream.getNextEntry()) != null) {
                // An entry named ../f resolves into the parent folder, fails the prefix test and
                // makes the whole unzip return false.
                File newFile = new File(targetDir, entry.getName());
                // 拒绝解压到目标文件夹之外的条目
                if (!newFile.getCanonicalPath().startsWith(targetPath)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    // mkdir creates one level only and fails on an existing folder. An archive
                    // that lists a folder twice, or lists it before its parent, therefore fails
                    // the unzip.
                    if (!newFile.mkdir()) {
                        Logger.log(tag,
                                String.format("mkdir %s for unzipped dir fail", newFile.getPath()));
                        return false;
                    }
                } else {
                    // A file entry needs its parent folder to exist already. Otherwise this throws
                    // FileNotFoundException, and the outer catch returns false.
                    FileOutputStream fileOutputStream = new FileOutputStream(newFile);
                    try {
                        int length;
                        // A read error fails the unzip, so a truncated or corrupt entry is not
                        // taken as unpacked.
                        while ((length = inputStream.read(data)) != -1) {
                            fileOutputStream.write(data, 0, length);
                        }
                    } catch (Exception e) {
                        try {
                            CrashlyticsCore.getInstance().logException(e);
                        } catch (Throwable ex) {
                        }
                        return false;
                    } finally {
                        // The output file is closed on every path, including the early return
                        // false.
                        fileOutputStream.close();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ex) {
            }
            return false;
        } finally {
            try {
                // The zip stream is closed even after an early return inside the loop. Partly
                // unpacked files stay in the folder, and DownloadCallback deletes it when unzip
                // returns false.
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    CrashlyticsCore.getInstance().logException(e);
                } catch (Throwable ex) {
                }
            }
        }
        return true;
    }
}
