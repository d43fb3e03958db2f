/*
 * Looks up the device's advertising ID through Google Play services and, when a non-empty ID comes
 * back, hands it to TridentSdk as the customer user ID. Each of the three checked lookup failures
 * is printed and reported to Crashlytics, with any error raised by the report itself swallowed,
 * and the ID is then left unset.
 */
package net.vallara.ads.base.analytics;

import android.text.TextUtils;

import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import net.vallara.ads.common.utils.AppContext;
import net.vallara.trident.TridentSdk;

final class AdvertisingIdTask implements Runnable {

    final TridentLogManager manager;

    AdvertisingIdTask(TridentLogManager tridentLogManager) {
        manager = tridentLogManager;
    }

    @Override
    public void run() {
        AdvertisingIdClient.Info info = null;
        try {
            info = AdvertisingIdClient.getAdvertisingIdInfo(AppContext.getContext());
        } catch (IOException e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
        }
        // info stays null after any caught failure, and an empty ID is skipped too, so
        // setCustomerUserId is only called with a usable value.
        if (info != null&& !TextUtils.isEmpty(info.getId())) {
            TridentSdk.setCustomerUserId(info.getId());
        }
    }
}
