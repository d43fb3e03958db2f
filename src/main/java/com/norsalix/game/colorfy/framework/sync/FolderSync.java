package com.norsalix.game.colorfy.framework.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ihs.app.framework.AppContextHolder;
import com.ihs.commons.config.ConfigReader;
import com.ihs.commons.logging.Logger;
import com.norsalix.game.colorfy.framework.utils.FileUtils;
import com.norsalix.game.colorfy.framework.utils.JsonUtils;
import com.norsalix.game.colorfy.framework.utils.PrefsUtils;
import com.norsalix.game.colorfy.picture.data.impl.PathUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.error.AcbError;

import org.json.JSONException;
import org.json.JSONObject;

public final class FolderSync {
    /**
     * Minimum gap in whole seconds between remote syncs, checked in isSyncDue; with 0, any gap of
     * at least one second counts as due.
     */
    public static final int SYNC_INTERVAL = ConfigReader.getInt(0, new String[0]);
    /**
     * Root of the per-source download folders; getSyncDir appends one folder name to it.
     */
    private static final String CACHE_DIR = AppContextHolder.getContext().getCacheDir() + "/temp/";
    private final String basePath;
    /**
     * Set on each sync call and cleared by release right after the first notification, so later
     * callbacks reach no one.
     */
    private SyncListener listener;
    /**
     * The current index fetch and download pool; a new sync cancels and replaces them, and release
     * cancels them.
     */
    FolderSyncTask indexFetcher;
    FolderSyncPool downloadPool;

    public FolderSync() {
        this.basePath = "";
    }

    public interface SyncListener {
        /**
         * doneTasks lists the downloaded file names on success; it is null on failure or when
         * nothing needed downloading.
         */
        void onResult(boolean result, List<String> doneTasks);
    }

    /**
     * Picks the source kind by prefix; any other scheme reports failure and returns null. The
     * return value is only the list copied synchronously during this call, not the result of the
     * background download. The asset branch returns without calling the listener.
     */
    public List<String> sync(String basePath, final String destPath, SyncListener listener) {
        this.listener = listener;
        if (!basePath.startsWith("http://") && !basePath.startsWith("https://")) {
            if (!basePath.startsWith("file:///android_asset/")) {
                notifyListener(false, null);
                return null;
            } else {
                return syncAssets(basePath, destPath);
            }
        } else {
            return syncFolder(basePath, destPath);
        }
    }

    private List<String> syncFolder(final String basePath, final String destPath) {
        List<String> allFiles = null;
        // Applies the previous run's completed download before deciding whether to start a new
        // one.
        if (PrefsUtils.getBoolean("last_folder_sync_finished", false)) {
            allFiles = copyCachedFiles(destPath);
        }

        // A sync that is not yet due, or has no destination, is reported as success with no files.
        if (!isSyncDue() || TextUtils.isEmpty(destPath)) {
            notifyListener(true, null);
        } else {
            new Thread(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Cleared before any download so that an interrupted run never lets
                    // copyCachedFiles copy a partial set; it is set to true again only when every
                    // download succeeds.
                    PrefsUtils.putBoolean("last_folder_sync_finished", false);
                    if (indexFetcher != null)
                        indexFetcher.cancel();
                    // Cache folder named after the last path segment of the source, e.g. a base
                    // ending in ".../pics/" gives CACHE_DIR + "pics/".
                    final String tmpPath = getSyncDir(basePath);
                    indexFetcher = new FolderSyncTask(basePath + "index.json", tmpPath + "index.json");
                    FolderSyncTask fetcher = indexFetcher;
                    String prefKey = fetcher.dataConnection.getUrl();
                    // A saved JSON object with both validator values, keyed by the index URL,
                    // turns the fetch into a conditional request; if it is missing or unreadable,
                    // the index is fetched unconditionally.
                    String lastUpdateTimeString = AppContextHolder.getContext().getSharedPreferences("cg_folder_sync", Context.MODE_PRIVATE).getString(prefKey, "");
                    if (!TextUtils.isEmpty(lastUpdateTimeString))
                        try
                        {
                            JSONObject lastUpdateTime = new JSONObject(lastUpdateTimeString);
                            fetcher.dataConnection.addHeader("If-Modified-Since", lastUpdateTime.getString("If-Modified-Since"));
                            fetcher.dataConnection.addHeader("If-None-Match", lastUpdateTime.getString("If-None-Match"));
                        }
                        catch (Throwable throwable)
                        {
                            throwable.printStackTrace();
                        }
                    indexFetcher.listener = new FolderSyncTask.SyncListener()
                    {
                        @Override
                        public final void onFailed(AcbError error)
                        {
                            Logger.debug("CGFile", "json failed " + error.message);
                            notifyListener(false, null);
                        }

                        @Override
                        public final void onFinished(boolean status)
                        {
                            Logger.debug("CGFile", "Is index has modified : " + status);
                            // When the fetch reports true, every cached file except the fresh
                            // index.json is deleted, so the existence check below downloads them
                            // all again.
                            if (status)
                                FileUtils.deleteFiles(new File(tmpPath), new FilenameFilter()
                                {
                                    @Override
                                    public final boolean accept(File dir, String name)
                                    {
                                        return !name.equals("index.json");
                                    }
                                });

                            // Compares the fetched index with the destination's current index; the
                            // result is null if the fetched index is unreadable or empty.
                            final List<String> changedFiles = findChangedFiles(indexFetcher.targetPath, destPath + "index.json", SyncType.REMOTE);
                            if ((changedFiles == null) || (changedFiles.size() <= 0))
                            {
                                Logger.debug("CGFile", "No files need to update.");
                                FileUtils.deleteDir(tmpPath);
                                notifyListener(true, null);
                            }
                            else
                            {
                                // Maps each remote URL to its local cache path for the download
                                // pool.
                                final HashMap<String, String> fetchInfoMap = new HashMap<>();
                                for (String fileName : changedFiles)
                                {
                                    String filePath = basePath + fileName;
                                    // Rejects names such as "../x.png" that would resolve outside
                                    // the cache folder.
                                    if (!isInside(tmpPath, fileName))
                                    {
                                        Logger.debug("CGFile", "skip file outside folder : " + fileName);
                                        continue;
                                    }
                                    // Files already cached from an interrupted run are not fetched
                                    // again, but they stay in changedFiles so they are still
                                    // copied later.
                                    if (!new File(tmpPath + fileName).exists())
                                    {
                                        fetchInfoMap.put(filePath, tmpPath + fileName);
                                        Logger.debug("CGFile", "need download file is " + fileName);
                                    }
                                }

                                // The pool is replaced and started on the main thread, and only
                                // its callback finishes the sync.
                                new Handler(Looper.getMainLooper()).post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        if (downloadPool != null)
                                            downloadPool.cancelAll();
                                        downloadPool = new FolderSyncPool(fetchInfoMap);
                                        downloadPool.listener = new FolderSyncPool.PoolListener()
                                        {
                                            @Override
                                            public final void onAllFinished(boolean status)
                                            {
                                                Logger.debug("CGFile", "all download result : " + String.valueOf(status));
                                                List<String> doneFiles;
                                                boolean result;
                                                if (status)
                                                {
                                                    // Names are joined with "@", e.g. ["a.png",
                                                    // "b/c.zip"] becomes "a.png@b/c.zip@"; split("@")
                                                    // drops the trailing empty piece when read back.
                                                    if ((changedFiles != null) && (changedFiles.size() != 0))
                                                    {
                                                        StringBuilder joinedFiles = new StringBuilder();
                                                        for (String fileName : changedFiles)
                                                        {
                                                            joinedFiles.append(fileName).append("@");
                                                        }

                                                        PrefsUtils.putString("last_sync_file_list", joinedFiles.toString());
                                                        PrefsUtils.putBoolean("last_folder_sync_finished", true);
                                                    }

                                                    result = true;
                                                    doneFiles = changedFiles;
                                                }
                                                else
                                                {
                                                    result = false;
                                                    doneFiles = null;
                                                }

                                                notifyListener(result, doneFiles);
                                            }
                                        };
                                        FolderSyncPool pool = downloadPool;
                                        Logger.debug("CGFilePool", "start download");
                                        // With an empty map, because every changed file was
                                        // already cached, the pool reports success at once and the
                                        // list is still recorded.
                                        if (pool.allTasks != null && !pool.allTasks.isEmpty())
                                        {
                                            // the first tasks start right away, the rest wait
                                            for (int i = 0; i < pool.allTasks.size(); i++)
                                            {
                                                (i < FolderSyncPool.MAX_CONCURRENT ? pool.runningTasks : pool.pendingTasks).add(pool.allTasks.get(i));
                                            }
                                            // Each running task gets its own thread.
                                            for (int i = 0; i < pool.runningTasks.size(); i++)
                                            {
                                                new Thread(pool.runningTasks.get(i)).start();
                                            }
                                        }
                                        else if (pool.listener != null)
                                        {
                                            Logger.debug("CGFilePool", "No download tasks.");
                                            pool.listener.onAllFinished(true);
                                        }
                                    }
                                });
                            }
                        }
                    };
                    // From here the fetcher's callbacks drive the rest of the sync.
                    indexFetcher.start();
                }
            }).start();
        }

        // Returned before the background work finishes; it holds only files copied from the
        // previous download.
        return allFiles;
    }

    /**
     * Every outcome goes through here, so the listener fires once and the fetcher and pool are
     * cancelled afterwards.
     */
    private void notifyListener(boolean result, List<String> doneTasks)
    {
        if (listener != null)
        {
            listener.onResult(result, doneTasks);
        }

        release();
    }

    /**
     * Returns the recorded file list only if the last download completed and every file plus the
     * index copied into the resource directory; otherwise it returns null.
     */
    private static List<String> copyCachedFiles(String destPath)
    {
        boolean copyResult = false;
        List<String> fileList = null;
        if (!PrefsUtils.getBoolean("last_folder_sync_finished", false)) {
            return null;
        }
        if (PrefsUtils.getBoolean("last_folder_sync_finished", false)) {
            // After a successful copy the stored list becomes "", which splits into one empty
            // name; isInside rejects that name, so a repeat call copies nothing and returns null.
            fileList = Arrays.asList(PrefsUtils.getString("last_sync_file_list", "").split("@"));

        }
        // The cache folder is derived from the destination path's folder name.
        String tmpPath = getSyncDir(destPath);

        if ((fileList != null) && (fileList.size() > 0)) {
            copyResult = copyFiles(fileList, tmpPath, PathUtils.getResourceDir(), SyncType.REMOTE);
            if (copyResult) {
                PrefsUtils.putString("last_sync_file_list", "");
            }
        }

        return copyResult ? fileList : null;
    }

    /**
     * Copies each file and then the index. Once one copy fails, the remaining files are skipped
     * and the index is left untouched, so the next comparison reports those files again. For
     * REMOTE, a full success records the sync time and deletes the cache folder. For ASSETS, the
     * index is also saved as index_assets.json, which syncAssets compares against.
     */
    private static boolean copyFiles(List<String> fileList, String tmpPath, String destPath, SyncType destPathType)
    {
        if ((fileList == null) || (fileList.size() == 0)) {
            return false;
        }
        Logger.debug("CGFile", "start copy files");

        boolean isAllDone = true;
        for (int i = 0; i < fileList.size(); i++) {
            String from = tmpPath + fileList.get(i);
            String to = destPath + fileList.get(i);
            boolean copyResult = false;
            // Both the source and the target must resolve inside their base folders.
            if (isAllDone && isInside(tmpPath, fileList.get(i)) && isInside(destPath, fileList.get(i))) {
                copyResult = copyFile(from, to, destPathType);
            }
            isAllDone = isAllDone && copyResult;
            Logger.debug("CGFile", "copy file : " + from + "" + to + " ==> " + isAllDone);
        }

        boolean copyResult = false;

        if (isAllDone) {
            // The index is written last, so the destination index changes only after all listed
            // files are in place.
            copyResult = copyFile(tmpPath + "index.json", destPath + "index.json", destPathType);
        }

        switch (destPathType) {
            case REMOTE:
                if (copyResult) {
                    // This timestamp is what isSyncDue measures against.
                    PrefsUtils.putLongIn("cg_folder_sync", "sync_time_remote", System.currentTimeMillis());
                    FileUtils.deleteDir(tmpPath);
                }
                break;
            case ASSETS:
                if (copyResult) {
                    copyResult = copyFile(tmpPath + "index.json", destPath + "index_assets.json", destPathType);
                }
                break;
            case LOCAL:
                break;
            default:
        }

        Logger.debug("CGFile", "copyResult : " + String.valueOf(copyResult));
        return copyResult;
    }

    /**
     * Compares the bundled asset index with index_assets.json in the destination and copies the
     * changed entries straight from the APK assets. It returns the list only if every copy
     * succeeded.
     */
    private static List<String> syncAssets(String basePath, String destPath) {
        List<String> fileList = new ArrayList<>();
        boolean isAllDone = false;
        if (TextUtils.isEmpty(basePath) || TextUtils.isEmpty(destPath)) {
            Logger.debug("CGFile", "Error assets path.");
            return null;
        }
        String assetsPath = basePath.split("file:///android_asset/")[1];
        fileList = findChangedFiles(assetsPath + "index.json", destPath + "index_assets.json", SyncType.ASSETS);
        if ((fileList == null) || (fileList.size() == 0))
            Logger.debug("CGFile", "assets  No files need to update.");
        else {
            isAllDone = copyFiles(fileList, assetsPath, destPath, SyncType.ASSETS);
            // Clearing the flag makes copyCachedFiles skip until another remote download
            // completes.
            PrefsUtils.putBoolean("last_folder_sync_finished", false);
        }

        return isAllDone ? fileList : null;
    }

    /**
     * Returns null when the new index can't be read. With no local index, every flattened key
     * counts as changed. Otherwise, a key counts when its local value is missing, empty or
     * different, e.g. new {a:v2, b:v1} against local {a:v1, b:v1} gives [a]. Keys that exist only
     * locally are never reported, and a parse error yields an empty list.
     */
    private static ArrayList<String> findChangedFiles(String newIndexPath, String localIndexPath, SyncType srcType)
    {
        String newIndexJson = readFileText(newIndexPath, srcType);
        if(!TextUtils.isEmpty(newIndexJson))
        {
            ArrayList<String> changedFiles = new ArrayList<>();
            String localIndexJson = readFileText(localIndexPath, SyncType.LOCAL);
            if(TextUtils.isEmpty(localIndexJson))
            {
                try
                {
                    changedFiles.addAll(JsonUtils.flattenJson(new JSONObject(newIndexJson)).keySet());
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                    changedFiles.clear();
                }
            }
            else
            {
                try
                {
                    JSONObject newIndex = new JSONObject(newIndexJson);
                    JSONObject localIndex = new JSONObject(localIndexJson);
                    Map<String, String> newMap = JsonUtils.flattenJson(newIndex);
                    Map<String, String> localMap = JsonUtils.flattenJson(localIndex);
                    for (String fileName : newMap.keySet())
                    {
                        if(TextUtils.isEmpty(localMap.get(fileName)) || !localMap.get(fileName).equals(newMap.get(fileName)))
                        {
                            changedFiles.add(fileName);
                        }
                    }
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                    changedFiles.clear();
                }
            }
            return changedFiles;
        }
        return null;
    }

    /**
     * Drops the listener and stops any running index fetch and downloads.
     */
    private void release()
    {
        listener = null;
        if (indexFetcher != null)
        {
            indexFetcher.cancel();
        }

        if (downloadPool != null)
        {
            downloadPool.cancelAll();
        }
    }

    /**
     * REMOTE and LOCAL paths are read from the file system, ASSETS paths from the APK assets.
     */
    private static String readFileText(String path, SyncType type)
    {
        switch(type)
        {
            case REMOTE:
            case LOCAL:
                path = FileUtils.readFile(path);
                break;
            case ASSETS:
                path = FileUtils.readAssetFile(AppContextHolder.getContext(), path);
                break;
            default:
                path = null;
        }
        return path;
    }

    /**
     * Uses integer seconds, e.g. a last sync 90,500 ms ago gives 90, which is due only if
     * SYNC_INTERVAL is below 90.
     */
    private static boolean isSyncDue() {
        long lastSyncTime = PrefsUtils.getLongIn("cg_folder_sync", "sync_time_remote");
        long now = System.currentTimeMillis();
        return (now - lastSyncTime) / 1000 > SYNC_INTERVAL;
    }

    private static boolean isZipFile(String filePath)
    {
        // Matches ".zip" anywhere in the path, not only at the end.
        return !TextUtils.isEmpty(filePath) && filePath.contains(".zip");
    }

    /**
     * A zip is unpacked into the target's parent folder and any other file is copied as is. REMOTE
     * reads from the file system and ASSETS from the APK assets, while LOCAL returns false.
     */
    private static boolean copyFile(String from, String to, SyncType srcType)
    {
        switch(srcType)
        {
            case REMOTE:
                if (isZipFile(from)) {
                    try {
                        return FileUtils.unzipFile(from, (new File(to)).getParent());
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                return FileUtils.copyFile(from, to);
            case ASSETS:
                break;
            default:
                return false;
        }

        if (isZipFile(from)) {
            try {
                return FileUtils.unzipAssetFile(from, (new File(to)).getParent());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return FileUtils.copyAssetFile(from, to);
    }

    /**
     * A last segment containing a dot is treated as a file, so "pics/index.json" and "pics" both
     * give "pics/". A bare "a.json" has no parent, so the exception path falls back to
     * FileUtils.toFolderName.
     */
    private static String getFolderName(String s) {
        String subFolder;
        try {
            File file = new File(s);
            //如果包含"."这个符号，最后是一个文件名，取它的父目录名
            if (file.getName().contains(".")) {
                subFolder = file.getParentFile().getName() + File.separator;
            } else {
                subFolder = file.getName() + File.separator;
            }
        } catch (Exception e) {
            e.printStackTrace();
            subFolder = FileUtils.toFolderName(s) + File.separator;
        }
        return subFolder;
    }

    private static String getSyncDir(String s) {
        return CACHE_DIR + getFolderName(s);
    }

    /**
     * Compares canonical paths, so "../x.png" under ".../temp/pics/" resolves to ".../temp/x.png"
     * and fails. An empty name resolves to the base itself and also fails.
     */
    private static boolean isInside(String baseDir, String fileName) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(baseDir + fileName).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Selects how a path is read and copied: from the file system for REMOTE and LOCAL, from APK
     * assets for ASSETS.
     */
    enum SyncType {
        REMOTE,
        ASSETS,
        LOCAL;
    }
}
