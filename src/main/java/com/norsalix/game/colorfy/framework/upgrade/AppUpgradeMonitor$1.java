package com.norsalix.game.colorfy.framework.upgrade;

import com.ihs.app.framework.activity.BaseActivity;
import com.ihs.commons.upgrade.a_2;
import com.norsalix.game.colorfy.dialogs.UpgradeDialog;

public final class AppUpgradeMonitor$1 implements a_2.a_3 {
    final AppUpgradeMonitor monitor;
    final BaseActivity activity;

    public AppUpgradeMonitor$1(final AppUpgradeMonitor monitor, final BaseActivity activity) {
        this.monitor = monitor;
        this.activity = activity;
    }

    @Override
    public final void a(boolean isUpgradeAvailable) {
        if (this.activity == null) {
            AppUpgradeMonitor.removeUpgradeListener(this.monitor);
            return;
        }
        this.monitor.isUpgradeAvailable = isUpgradeAvailable;
        // Called so the constructor's reset of stale counters runs before the limits are checked.
        AppUpgradeMonitor.getInstance();
        if (AppUpgradeMonitor.shouldShowUpgradeAlert()) {
            final UpgradeDialog dialog = new UpgradeDialog();
            dialog.setCancelable(false);
            dialog.show(this.activity.getSupportFragmentManager(), "");
            // Removed only after showing, so a skipped alert keeps listening for later results.
            AppUpgradeMonitor.removeUpgradeListener(this.monitor);
        }
    }
}
