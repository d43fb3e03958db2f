package net.vallara.ads.expressad.download;

import java.io.File;

import net.vallara.ads.common.utils.Logger;

final class ThemeDownloadCallback implements RemoteUIRequest.Listener {
    final NativeAdThemeManager collection;
    final String placementName;
    final String url;

    ThemeDownloadCallback(NativeAdThemeManager collection, String placementName, String remoteThemeUrl) {
        this.collection = collection;
        this.placementName = placementName;
        this.url = remoteThemeUrl;
    }

    @Override
    public void onFailed() {
        Logger.log(collection.getClass().getName(), String.format("remoteThemeUrl(%s) download failed.", url));
    }

    @Override
    public void onSuccess(String localPath) {
        Logger.log(collection.getClass().getName(), String.format("Placement(%s)'s remoteThemeUrl(%s) finish " +
                "downloading.", placementName, url));
        // The theme is parsed before its path is published. Other threads reading the saved path
        // then hit the cache, not a half-read directory.
        collection.loadThemeFromDir(new File(localPath));
        collection.saveThemePath(placementName, localPath);
    }
}
