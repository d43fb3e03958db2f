/*
 * Two static helpers: a null fallback for strings and a test-environment check that defers to the
 * environment.
 */
package net.vallara.internal.service.utils;

import net.vallara.internal.service.ServiceEnvironment;

public final class Utils {

    /**
     * Only null falls back; an empty string is returned as it is.
     */
    public static String getOrDefault(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

    public static boolean isTestEnvironment(ServiceEnvironment environment) {
        return environment.isTest();
    }
}
