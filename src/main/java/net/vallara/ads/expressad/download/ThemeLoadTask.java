package net.vallara.ads.expressad.download;

/**
 * 本地主题加载任务
 */
public final class ThemeLoadTask implements Runnable {
    /**
     * The field name differs from the type, but it always holds the NativeAdThemeManager passed to
     * the constructor.
     */
    final NativeAdThemeManager collection;
    final String placementName;

    /**
     * @param nativeAdThemeCollection 主题管理器
     * @param placementName             广告位名字
     */
    public ThemeLoadTask(NativeAdThemeManager nativeAdThemeCollection, String placementName) {
        this.collection = nativeAdThemeCollection;
        this.placementName = placementName;
    }

    @Override
    public final void run() {
        // The placement name is passed as the assets path, so this only preloads when the two
        // match.
        collection.loadThemeFromAssets(placementName);
    }
}
