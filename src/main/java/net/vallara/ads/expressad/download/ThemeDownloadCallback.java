/*
 * Listener for one placement's theme download. It logs failures and, on success, loads the
 * unpacked folder into the manager's cache and records it as the placement's theme path.
 */
package net.vallara.ads.expressad.download;

import java.io.File;

import net.vallara.ads.common.utils.Logger;

final class ThemeDownloadCallback implements RemoteUIRequest.Listener {
    final NativeAdThemeManager themeManager;
    final String placementName;
    final String url;

    ThemeDownloadCallback(NativeAdThemeManager themeManager, String placementName, String remoteThemeUrl) {
        this.themeManager = themeManager;
        this.placementName = placementName;
        this.url = remoteThemeUrl;
    }

    @Override
    public void onFailed() {
        Logger.log(themeManager.getClass().getName(), String.format("remoteThemeUrl(%s) download failed.", url));
    }

    @Override
    public void onSuccess(String localPath) {
        Logger.log(themeManager.getClass().getName(), String.format("Placement(%s)'s remoteThemeUrl(%s) finish " +
                "downloading.", placementName, url));
        // Loading first fills the cache before the path is published. saveThemePath may then
        // delete the placement's previous theme folder.
        themeManager.loadThemeFromDir(new File(localPath));
        themeManager.saveThemePath(placementName, localPath);
    }
}
