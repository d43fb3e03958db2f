/*
 * Runnable that cancels theme downloads for one placement: run passes the stored placement name to
 * cancel on the manager's shared download queue. That name is the same value downloadTheme sets as
 * each request's tag.
 */
package net.vallara.ads.expressad.download;

/**
 * 取消远程主题下载任务
 */
public final class CancelDownloadTask implements Runnable {
    final NativeAdThemeManager themeManager;
    final String placementName;

    /**
     * @param themeManager 主题管理器
     * @param placementName             广告位名字
     */
    public CancelDownloadTask(NativeAdThemeManager themeManager, String placementName) {
        this.themeManager = themeManager;
        this.placementName = placementName;
    }

    @Override
    public final void run() {
        themeManager.downloadQueue.cancel(placementName);
    }
}
