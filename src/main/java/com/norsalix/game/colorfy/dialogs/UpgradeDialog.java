/*
 * Inflates the alert layout, fills in the new version's name from AppUpgradeMonitor, and handles
 * both buttons in one onClick.
 */
package com.norsalix.game.colorfy.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.framework.upgrade.AppUpgradeMonitor;
import com.norsalix.game.colorfy.framework.utils.DeviceUtils;

/**
 * The app-upgrade alert raised by AppUpgradeMonitor: names the new version and opens the store
 * page on "Update"; "Later" closes it. Each showing counts toward the monitor's alert limits.
 */
public final class UpgradeDialog extends DialogFragment implements View.OnClickListener {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_upgrade, container, false);
        String versionName = AppUpgradeMonitor.getUpgradeVersionName();
        ((TextView) rootView.findViewById(R.id.tv_upgrade_content)).setText(getString(R.string.upgrade_content, versionName == null ? "" : versionName));
        rootView.findViewById(R.id.btn_upgrade).setOnClickListener(this);
        rootView.findViewById(R.id.btn_upgrade_later).setOnClickListener(this);
        // Counted in onCreateView, so every build of the view adds one showing, a recreated dialog
        // included.
        AppUpgradeMonitor.recordAlertShown();
        return rootView;
    }

    @Override
    public final void onClick(View view) {
        if (view.getId() == R.id.btn_upgrade) {
            // Opens the store entry for this app's own package through a market URL. The dialog
            // closes after either button.
            DeviceUtils.openUrl(getActivity(), "market://details?id=" + getActivity().getPackageName());
        }
        dismiss();
    }
}
