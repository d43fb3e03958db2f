package net.vallara.ads.base;

import android.util.SparseArray;

import net.vallara.error.AcbError;

/**
 * Builds the ads errors reported through load callbacks, by code or from a vendor's own message.
 */
public final class AdErrors {

    /** Code of a failure that a vendor SDK reported in its own words. */
    public static final int VENDOR_ERROR = 6;

    private static final SparseArray<String> MESSAGES = new SparseArray<>();

    static {
        MESSAGES.put(1, "Invalid load request");
        MESSAGES.put(2, "No placement config");
        MESSAGES.put(3, "No load task started");
        MESSAGES.put(4, "Load timeout");
        MESSAGES.put(11, "Create adapter failed");
        MESSAGES.put(14, "Vendor not allowed");
        MESSAGES.put(15, "Missing app id or placement id");
        MESSAGES.put(20, "Loader finished");
        MESSAGES.put(22, "Vendor SDK not initialized");
        MESSAGES.put(23, "No activity");
    }

    private AdErrors() {
    }

    public static AcbError create(int code) {
        // Codes not in the table get "Unknown error".
        return new AcbError(code, MESSAGES.get(code, "Unknown error"));
    }

    public static AcbError create(int code, String message) {
        return new AcbError(code, message);
    }

    public static AcbError fromVendor(String vendor, String message) {
        return new AcbError(VENDOR_ERROR, vendor + ": " + message);
    }

    public static AcbError notInitialized(String vendor) {
        // Code 22, as in the table, with the vendor named in the message.
        return new AcbError(22, vendor + " SDK not initialized");
    }

    /**
     * The reason text logged with a failed load: code and message.
     */
    public static String describe(AcbError error) {
        if (error == null) {
            return "";
        }
        // Code 4 gives "4_Load timeout".
        return error.code + "_" + error.message;
    }
}
