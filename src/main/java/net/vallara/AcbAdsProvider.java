package net.vallara;

import net.vallara.ads.common.prefs.SharedPrefsHelper;

import java.util.Random;

/**
 * Per-install values of the ads library.
 */
public final class AcbAdsProvider {

    private static final String KEY_SAMPLING_RATE = "sampling_rate";

    private AcbAdsProvider() {
    }

    /**
     * A random rate in [0, 1) drawn once per install and kept; a device reports sampled events when
     * its rate is below the configured one.
     */
    public static synchronized float getSamplingRate() {
        // Synchronized so two first calls cannot draw and store two different rates.
        SharedPrefsHelper prefs = SharedPrefsHelper.getInstance();
        // Stored as text and parsed back, so every call after the first returns the same rate.
        String rate = prefs.getString(KEY_SAMPLING_RATE, null);
        if (rate == null) {
            rate = String.valueOf(new Random().nextFloat());
            prefs.putString(KEY_SAMPLING_RATE, rate);
        }
        return Float.parseFloat(rate);
    }
}
