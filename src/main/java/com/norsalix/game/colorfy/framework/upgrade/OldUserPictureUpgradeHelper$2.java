package com.norsalix.game.colorfy.framework.upgrade;

import java.io.File;
import java.io.FileFilter;

final class OldUserPictureUpgradeHelper$2 implements FileFilter {
    final OldUserPictureUpgradeHelper helper;

    OldUserPictureUpgradeHelper$2(final OldUserPictureUpgradeHelper helper) {
        this.helper = helper;
    }

    @Override
    public final boolean accept(final File file) {
        // Accepts directories only; the helper reference is held but unused here.
        return file.isDirectory();
    }
}
