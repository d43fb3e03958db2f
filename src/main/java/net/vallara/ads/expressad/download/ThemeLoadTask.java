/*
 * Runnable that preloads a bundled theme: run has the manager parse assetsPath + "/root.json" and
 * cache the builder. A later createThemeView with the same assets path then skips parsing.
 */
package net.vallara.ads.expressad.download;

/**
 * 本地主题加载任务
 */
public final class ThemeLoadTask implements Runnable {
    final NativeAdThemeManager themeManager;
    final String assetsPath;

    /**
     * @param themeManager 主题管理器
     * @param assetsPath   assets路径
     */
    public ThemeLoadTask(NativeAdThemeManager themeManager, String assetsPath) {
        this.themeManager = themeManager;
        this.assetsPath = assetsPath;
    }

    @Override
    public final void run() {
        themeManager.loadThemeFromAssets(assetsPath);
    }
}
