/*
 * Before the other upgrade work, once per build code, copies the bundled asset resource folder
 * into the app's resource directory and then reloads resources.
 */
package com.norsalix.game.colorfy.framework.upgrade;

import com.norsalix.game.colorfy.framework.sync.FolderSync;
import com.norsalix.game.colorfy.picture.ResourceLoader;
import com.norsalix.game.colorfy.picture.data.impl.PathUtils;

public class FolderSyncUpgradeHelper extends UpgradeHelper {
    @Override
    protected String getName() {
        return "FolderSync";
    }

    @Override
    protected Runnable getPreUpgradeTask() {
        return new Runnable() {
            @Override
            public void run() {
                FolderSync folderSync = new FolderSync();
                folderSync.sync("file:///android_asset/resource/", PathUtils.getResourceDir(), null);
                // Loading runs after the sync, so it sees the copied files.
                ResourceLoader.load();
            }
        };
    }
}
