/*
 * Singleton that supplies native ad theme views per placement, preferring a downloaded remote
 * theme and falling back to a bundled assets theme. Each theme has a root.json, which is parsed
 * into a ViewTreeBuilder and cached in loadedThemes under its path, so a path that parsed once is
 * not parsed again. downloadTheme runs on the work handler: it derives a local folder from
 * placement and URL, reuses it if present, or else enqueues a RemoteUIRequest. That request's
 * callback loads the folder and records it in themeConfig, which is persisted as JSON. The public
 * fields context, themeConfig and storage are assigned outside this class and must be set before
 * these methods run.
 */
package net.vallara.ads.expressad.download;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.core.CrashlyticsCore;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.vallara.ads.common.io.FileUtils;
import net.vallara.ads.common.layout.ResourceLocation;
import net.vallara.ads.common.utils.EncodeUtils;
import net.vallara.ads.common.layout.ViewTreeBuilder;
import net.vallara.ads.common.prefs.SharedPrefsHelper;
import net.vallara.ads.common.task.QueueRequest;
import net.vallara.ads.common.task.RequestQueue;
import net.vallara.ads.common.utils.Logger;
import net.vallara.ads.common.utils.thread.ThreadHandlers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native主题资源管理器
 */
public final class NativeAdThemeManager {

    /**
     * 单例模式：
     */
    private static NativeAdThemeManager instance = new NativeAdThemeManager();

    /**
     * Returns the eagerly created instance; the private constructor keeps any other instance from
     * being made.
     */
    public static NativeAdThemeManager getInstance() {
        return instance;
    }

    /**
     * 本地下载主题缓存文件夹
     */
    private File themeStoreDir;
    /**
     * 上下文
     */
    public Context context;
    /**
     * 需要管理的主题
     */
    public ConcurrentHashMap<String, ThemeInfo> placementThemes = new ConcurrentHashMap<>();
    /**
     * 广告位对应的本地主题缓存路径
     */
    public JSONObject themeConfig;

    // 已加载到内存中的 theme 视图构建器，以主题路径为键
    private ConcurrentHashMap<String, ViewTreeBuilder> loadedThemes = new ConcurrentHashMap<>();
    // 保存数据的SP
    public SharedPrefsHelper storage;
    public static boolean enabled = false;

    // 下载队列
    RequestQueue downloadQueue = new RequestQueue(5);

	/**
     * 主题信息数据结构，保存主题的URL
     */
    public static final class ThemeInfo {

        // 远程配置url
        public String url;

        public ThemeInfo(String url) {
            this.url = url;
        }
    }

    private NativeAdThemeManager() {
    }

    /**
     * 将 cacheDir 解析为 Theme 视图
     *
     * @param cacheDir theme 缓存文件夹
     * @return theme 对应的 Theme 视图，cacheDir = null 或解析失败时返回 null
     */
    private ViewTreeBuilder getThemeFromDir(File cacheDir) {
        // A null folder comes from getThemePath when the placement has no recorded theme path.
        if (cacheDir == null) {
            return null;
        }
        // This loads and caches the folder if needed. The lookup then returns null only when
        // root.json could not be read or parsed, or fromJson gave null.
        loadThemeFromDir(cacheDir);
        return loadedThemes.get(cacheDir.getAbsolutePath());
    }

    /**
     * 设置主题的缓存路径
     *
     * @param placement 广告位名字
     * @param path      主题缓存路径
     */
    final void saveThemePath(String placement, String path) {
        // An empty placement or path leaves both themeConfig and storage unchanged.
        if (TextUtils.isEmpty(placement) || TextUtils.isEmpty(path)) {
            return;
        }
        boolean needWrite = false;
        // The same lock guards getThemePath's read, so a lookup never sees themeConfig mid-update;
        // the slower storage write happens after the lock is released.
        synchronized (this) {
            try {
                // The empty-string fallback means a placement seen for the first time has no old
                // folder to delete.
                String oldPath = themeConfig.optString(placement, "");
                // Only a changed path is written. When the placement already had a different path,
                // that old folder is deleted from disk: a new theme URL gives a new folder name,
                // so the previous download is removed once the new one is recorded.
                if (!TextUtils.equals(themeConfig.optString(placement), path)) {
                    themeConfig.put(placement, path);
                    needWrite = true;
                    if (!TextUtils.isEmpty(oldPath)) {
                        FileUtils.deleteRecursively(new File(oldPath));
                    }
                }
            } catch (JSONException e) {
                // Crash reporting is best effort here; any failure inside the reporter is
                // swallowed so the caller still continues.
                try {
                    CrashlyticsCore.getInstance().logException(e);
                } catch (Throwable ex) {
                }
            }
        }
        if (needWrite) {
            // The whole map is stored as one JSON string under a fixed key, overwriting the
            // previous value.
            storage.putString("kPreferenceKey_ThemeStorePathMap", themeConfig.toString());
        }
    }

    /**
     * 从缓存的目录中加载主题
     *
     * @param cacheDir 主题缓存路径
     */
    void loadThemeFromDir(File cacheDir) {
        // A cached folder is skipped, so each folder is parsed at most once per cache. A folder
        // whose parse failed is not cached and is tried again on the next call.
        if (cacheDir == null || loadedThemes.containsKey(cacheDir.getAbsolutePath())) {
            return;
        }
        // 生产 builder
        File themeRootJson = new File(cacheDir, "root.json");
        JSONObject json = readRootJson(themeRootJson);
        if (json == null) {
            return;
        }
        // The builder gets the parsed JSON plus a FILE resource location for this folder, keyed
        // afterwards by the same absolute path used in the check above.
        ViewTreeBuilder viewTreeBuilder = net.vallara.ads.common.layout.ViewTreeBuilder.fromJson(
            context, new net.vallara.ads.common.layout.ResourceLocation(net.vallara.ads.common.layout.ResourceLocation.SourceType.FILE, cacheDir.getAbsolutePath()), json);
        if (viewTreeBuilder != null) {
            loadedThemes.put(cacheDir.getAbsolutePath(), viewTreeBuilder);
        }
    }

    /**
     * 获取主题json
     *
     * @param themeRootJson 主题下root.json的File对象
     * @return JSONObject
     */
    private JSONObject readRootJson(File themeRootJson) {
        JSONObject json;
        try {
            String jsonString = FileUtils.readText(themeRootJson);
            // Null text from readText is treated like a parse failure: the caller gets null and
            // nothing is cached.
            if (jsonString == null) {
                return null;
            }
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ex) {
            }
            if (Logger.isLogEnabled()) {
                Logger.log(getClass().getName(), e.toString());
            }
            return null;
        }
        return json;
    }

    /**
     * 从assets中加载主题
     *
     * @param assetsPath assets路径
     */
    void loadThemeFromAssets(String assetsPath) {
        // Asset themes are cached under the raw assets path; for example "themes/a" reads
        // "themes/a/root.json" and is stored under the key "themes/a".
        if (TextUtils.isEmpty(assetsPath) || loadedThemes.containsKey(assetsPath)) {
            return;
        }
        JSONObject json = readAssetsJson(assetsPath + "/root.json");
        if (json == null) {
            return;
        }
        ViewTreeBuilder viewTreeBuilder = net.vallara.ads.common.layout.ViewTreeBuilder.fromJson(
            context,
            new net.vallara.ads.common.layout.ResourceLocation(ResourceLocation.SourceType.ASSET, assetsPath), json);
        if (viewTreeBuilder != null) {
            loadedThemes.put(assetsPath, viewTreeBuilder);
        }
    }

    /**
     * 通过assets路径读取json
     *
     * @param themeRootJson assets路径
     * @return JSONObject
     */
    private JSONObject readAssetsJson(String themeRootJson) {
        JSONObject json;
        try {
            String jsonString = FileUtils.readAssetText(context, themeRootJson);
            if (jsonString == null) {
                return null;
            }
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ex) {
            }
            if (Logger.isLogEnabled()) {
                Logger.log(getClass().getName(), e.toString());
            }
            return null;
        }
        return json;
    }

    /**
     * 从assets中获取主题
     *
     * @param assetsPath assets路径
     * @return ViewTreeBuilder
     */
    private ViewTreeBuilder getThemeFromAssets(String assetsPath) {
        if (TextUtils.isEmpty(assetsPath)) {
            return null;
        }
        loadThemeFromAssets(assetsPath);
        return loadedThemes.get(assetsPath);
    }

    /**
     * 获取主题的路径
     *
     * @param placementName 广告位名字
     * @return File对象
     */
    private File getThemePath(String placementName) {
        if (TextUtils.isEmpty(placementName)) {
            return null;
        }
        String jsonPath = null;
        synchronized (this) {
            // The null fallback makes a placement with no entry yield null rather than an empty
            // path, and getThemeFromDir turns that into a null builder.
            jsonPath = themeConfig.optString(placementName, null);
        }
        return (jsonPath == null ? null : new File(jsonPath));
    }

    /**
     * 读取本地主题生成view
     *
     * @return 优先返回已下载的远程主题视图，否则返回 assets 中的默认主题视图，都失败时返回 null
     */
    public final View createThemeView(Context layoutContext, String placementName, String assetPath, ViewGroup root, Class controllerClass) {
        View themeView = null;
        // The remote theme comes first: the folder recorded for this placement by a finished
        // download or by reuse of an existing folder.
        ViewTreeBuilder enterprisePredefinedBuilder = getThemeFromDir(getThemePath(placementName));
        // 获取已下载的远程主题
        if (enterprisePredefinedBuilder != null) {
            // build may return null, in which case the code falls through to the assets theme
            // below.
            themeView = enterprisePredefinedBuilder.build(layoutContext, root, controllerClass);
        }
        if (themeView != null) {
            Logger.log(getClass().getName(), String.format("Get placement(%s)'s NativeAdThemeView from remoteUrl", placementName));
            return themeView;
        }
        // Without a ThemeInfo the placement is not managed, so the assets fallback is skipped even
        // when assetPath is valid.
        ThemeInfo themeInfo = placementThemes.get(placementName);
        if (themeInfo == null) {
            Logger.log(getClass().getName(), String.format("Placement(%s) has no nativeThemeInfo", placementName));
            return null;
        }
        // 获取assets的默认主题
        ViewTreeBuilder baseBuilder = getThemeFromAssets(assetPath);
        if (baseBuilder != null) {
            themeView = baseBuilder.build(layoutContext, root, controllerClass);
        }

        if (themeView != null) {
            Logger.log(getClass().getName(), String.format("Get placement(%s)'s NativeAdThemeView from assetsPath",
                placementName));
        }
        // The result is null when the assets theme is missing, cannot be parsed, or build gave
        // null.
        return themeView;
    }

    /**
     * 下载远程主题
     *
     * @param placementName 与url对应的广告位名字
     */
    public final void downloadTheme(final String placementName) {
        if (TextUtils.isEmpty(placementName)) {
            Logger.log(getClass().getName(), "placementName is empty");
            return;
        }
        // All file and queue work runs on the work handler, so this method returns at once and
        // reports no result to its caller.
        ThreadHandlers.getInstance().workHandler.post(new Runnable() {
            @Override
            public void run() {
                ThemeInfo themeInfo = placementThemes.get(placementName);
                if (themeInfo == null) {
					return;
				}
                String remoteThemeUrl = themeInfo.url;
                if (TextUtils.isEmpty(remoteThemeUrl) || TextUtils.isEmpty(placementName)) {
                    return;
                }

                // 创建保存theme的路径
                if (themeStoreDir == null) {
                    // The store folder is set up on the first run only. mkdirs also returns false
                    // when the folder already exists, so this log alone does not mean failure; the
                    // existence check before enqueueing decides.
                    themeStoreDir = new File(FileUtils.getStorageDir(context), "com.acb.expressads.theme.NativeAdThemeManager");
                    if (!themeStoreDir.mkdirs() && Logger.isLogEnabled()) {
                        Logger.log(NativeAdThemeManager.this.getClass().getName(), String.format("Create dir(%s) fail",
                            themeStoreDir.toString()));
                    }
                }

                File localPathFile = null;
                // The folder name depends on both placement and URL. A changed URL therefore maps
                // to a new folder, and saveThemePath deletes the old one once the new path is
                // saved.
                String cacheMd5 = EncodeUtils.encode(placementName + remoteThemeUrl);
                if (cacheMd5 != null) {
                    localPathFile = new File(themeStoreDir, cacheMd5);

                }
                if (localPathFile == null) {
                    Logger.log(NativeAdThemeManager.this.getClass().getName(), "getDownloadDir fail");
                    return;
                }

                // An existing folder was renamed into place only after a full unzip, so it is
                // recorded and loaded without downloading again.
                if (localPathFile.exists()) {
                    saveThemePath(placementName, localPathFile.getPath());
                    loadThemeFromDir(localPathFile);
                    Logger.log(NativeAdThemeManager.this.getClass().getName(), String.format("remoteThemeUrl(%s) has already been downloaded",
                        remoteThemeUrl));
                    return;
                }

                List<QueueRequest> tasks = downloadQueue.getRequests(placementName);
                // Only the first queued request for this placement is compared. A request for a
                // different URL falls through and is cancelled below.
                if (tasks.size() > 0 && TextUtils.equals(((RemoteUIRequest) tasks.get(0)).getUrl(), remoteThemeUrl)) {
                    Logger.log(NativeAdThemeManager.this.getClass().getName(), String.format("Placement(%s)'s remoteThemeUrl(%s) is being " +
                        "downloading.", placementName, remoteThemeUrl));
                    return;
                }
                // This stops when the store folder could not be created, since the download would
                // have nowhere to write.
                if (!themeStoreDir.exists()) {
                    Logger.log(NativeAdThemeManager.this.getClass().getName(), "themeStoreParentDir does not exist");
                    return;
                }
                Logger.log(NativeAdThemeManager.this.getClass().getName(), String.format("Start download placement(%s)'s remoteThemeUrl(%s)",
                    placementName, remoteThemeUrl));

                // Any older request for this placement, such as one for a previous URL, is dropped
                // before the new one is queued.
                downloadQueue.cancel(placementName);
                RemoteUIRequest task = new RemoteUIRequest(remoteThemeUrl, localPathFile.getPath());
                // The tag matches the placement name passed to getRequests and cancel above.
                task.tag = placementName;
                // On success this callback loads the new folder and records its path, which
                // createThemeView then picks up.
                task.listener = new ThemeDownloadCallback(NativeAdThemeManager.this, placementName, remoteThemeUrl);
                downloadQueue.enqueue(task);
            }
        });
    }

}
