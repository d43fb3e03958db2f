/*
 * Small static helpers: one reads the device's active network and whether it is usable, and one
 * checks by equals whether an ad is already in a list.
 */
package net.vallara.ads.config;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.core.CrashlyticsCore;

import net.vallara.ads.base.Ad;
import net.vallara.ads.common.utils.AppContext;

import java.util.List;

public final class NetworkUtils {
    public static NetworkInfo getActiveNetworkInfo() {
        NetworkInfo activeNetworkInfo = null;
        try {
            // Any failure, including a missing service, is reported to Crashlytics and yields
            // null. A failure of the logging itself is swallowed.
            activeNetworkInfo = ((ConnectivityManager) AppContext.getContext()
                    .getSystemService("connectivity")).getActiveNetworkInfo();
        } catch (Throwable th) {
            try {
                CrashlyticsCore.getInstance().logException(th);
            } catch (Throwable th2) {
            }
        }
        return activeNetworkInfo;
    }

    public static boolean isNetworkConnected(NetworkInfo networkInfo) {
        // A null NetworkInfo counts as disconnected, and a network that is still connecting counts
        // as connected.
        return (networkInfo == null || !networkInfo.isConnectedOrConnecting()) ? false : true;
    }

    /**
     * A null list or ad gives false; otherwise this is a linear scan using Ad.equals.
     */
    public static boolean containsAd(List<Ad> list, Ad ad) {
        if (list == null || ad == null) {
            return false;
        }
        for (Ad item : list) {
            if (item.equals(ad)) {
                return true;
            }
        }
        return false;
    }
}
