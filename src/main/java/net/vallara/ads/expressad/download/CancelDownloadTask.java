package net.vallara.ads.expressad.download;

/**
 * 取消远程主题下载任务
 */
public final class CancelDownloadTask implements Runnable {
    final NativeAdThemeManager collection;
    final String placementName;

    /**
     * @param nativeAdThemeCollection 主题管理器
     * @param placementName             广告位名字
     */
    public CancelDownloadTask(NativeAdThemeManager nativeAdThemeCollection, String placementName) {
        this.collection = nativeAdThemeCollection;
        this.placementName = placementName;
    }

    @Override
    public final void run() {
        // Cancels every queued or running request tagged with this placement.
        collection.downloadQueue.cancel(placementName);
    }
}
