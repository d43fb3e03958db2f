package com.norsalix.game.colorfy;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.ihs.app.framework.AppContextHolder;
import com.norsalix.game.colorfy.ads.AdsManager;
import com.norsalix.game.colorfy.framework.network.NetworkReceiver;
import com.norsalix.game.colorfy.framework.sync.FolderSync;
import com.norsalix.game.colorfy.framework.upgrade.AppUpgradeMonitor;
import com.norsalix.game.colorfy.framework.upgrade.FolderSyncUpgradeHelper;
import com.norsalix.game.colorfy.framework.upgrade.NewTagUpgradeHelper;
import com.norsalix.game.colorfy.framework.upgrade.OldUserPictureUpgradeHelper;
import com.norsalix.game.colorfy.localization.LocalizedContent;
import com.norsalix.game.colorfy.picture.GameState;
import com.norsalix.game.colorfy.picture.data.impl.PathUtils;
import com.norsalix.game.colorfy.picture.data.impl.PictureRepositoryImpl;

/**
 * Starts the game's parts once per process: the context holder, the bundled content (copied to
 * the resource folder, with an older build's pictures moved in, then loaded with the texts), the
 * ads, the upgrade monitor and the network receiver.
 */
public class ColorfyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The context holder is set first, before any of the later steps run.
        AppContextHolder.init(this);
        GameState.getInstance();

        // The three upgrade helpers run before the repository reload, so pictures they move in or
        // mark are loaded with the rest.
        new FolderSyncUpgradeHelper().upgrade(this);
        new OldUserPictureUpgradeHelper().upgrade(this);
        new NewTagUpgradeHelper().upgrade(this);
        // The content server's resource folder, if set: the files fetched now are copied in at the next start.
        if (System.getProperty("colorfy.content.server") != null) {
            new FolderSync().sync(System.getProperty("colorfy.content.server"), PathUtils.getResourceDir(), null);
        }
        // The repository reloads on the main thread. The texts load on a thread of their own, so
        // they may still be loading when the first screen opens.
        PictureRepositoryImpl.getInstance().reload();
        new Thread(new LocalizedContent.LoadTask(LocalizedContent.getInstance())).start();

        AdsManager.initAds();
        AppUpgradeMonitor.getInstance();
        // The receiver is registered on the application, so it lasts as long as the process.
        registerReceiver(NetworkReceiver.getInstance(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
