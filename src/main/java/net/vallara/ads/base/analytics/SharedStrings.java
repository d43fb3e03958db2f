/*
 * Four public static strings, set and read only by code elsewhere.
 */
package net.vallara.ads.base.analytics;

public final class SharedStrings {

    public static String sharedStringOne;
    public static String sharedStringTwo;
    public static String sharedStringThree;
    public static String sharedStringFour;
}
