package net.vallara.ads.base;

import android.util.Pair;

/**
 * Vendor names are network and format joined, e.g. "GdtRewardedVideo" or "ToutiaoBanner".
 */
public final class VendorUtils {

    /**
     * The first network whose name prefixes the vendor name wins, so a network must not be listed
     * after another that is its prefix.
     */
    private static final String[] NETWORKS = {"Gdt", "Toutiao"};

    private VendorUtils() {
    }

    /** Bidding vendors name themselves so, e.g. "GdtNativeBidding". */
    public static boolean isBidding(String vendorName) {
        // Null counts as not bidding rather than throwing.
        return vendorName != null && vendorName.endsWith("Bidding");
    }

    /** Network and format of a vendor name; the whole name and "" for an unknown network. */
    public static Pair<String, String> getVendorPair(String vendorName) {
        // vendorName must not be null; unlike isBidding, this dereferences it directly.
        for (String network : NETWORKS) {
            if (vendorName.startsWith(network)) {
                // Example: "ToutiaoBanner" gives ("Toutiao", "Banner").
                return new Pair<>(network, vendorName.substring(network.length()));
            }
        }
        return new Pair<>(vendorName, "");
    }
}
