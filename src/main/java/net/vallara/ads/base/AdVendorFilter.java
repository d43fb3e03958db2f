package net.vallara.ads.base;

import android.content.Context;

/**
 * Whether an ad id may load: its placement's policy must not disable its vendor (error 14
 * otherwise).
 */
public final class AdVendorFilter {

    private AdVendorFilter() {
    }

    public static boolean isEnabled(Context context, AdVendorConfig config) {
        // A null policy allows every vendor; otherwise the policy decides by the vendor's name.
        return config.policy == null || config.policy.allows(config.vendor.name);
    }
}
