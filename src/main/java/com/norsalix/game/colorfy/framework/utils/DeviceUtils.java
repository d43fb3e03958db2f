/*
 * Stateless helpers for unit conversion, range labels, toasts, day counting and device or build
 * checks. Most of them read resources or services through the application context held by
 * AppContextHolder. Day counting divides epoch milliseconds by a fixed day length, and
 * isFirstOpenToday stores the last day-of-year through PrefsUtils. The two static caches are
 * sToast, reused by showToast, and sFlavor, which isAltPackage computes once from the package
 * name.
 */
package com.norsalix.game.colorfy.framework.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.ihs.app.framework.AppContextHolder;
import com.ihs.commons.logging.Logger;

import java.util.Calendar;
import java.util.TimeZone;

public final class DeviceUtils {

    /**
     * Uses the system display metrics rather than an application context and scales by
     * densityDpi/160, without rounding; for example, 10 dp at 480 dpi gives 10 * 3 = 30 px.
     */
    public static float dpToPx(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 14 sp with scaledDensity 2.625
     * gives 36.75 + 0.5 = 37.25, returned as 37. Unlike dpToPx it follows the user's font scale
     * through scaledDensity.
     */
    public static int spToPx(Context context, float sp) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale + 0.5f);
    }

    /**
     * Same formula as dpToPx, applied to an arbitrary value.
     */
    public static float scaleByDensity(float value) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float scaled = value * (metrics.densityDpi / 160f);
        return scaled;
    }

    public static String formatRangeLabel(int value, int[] ranges) {
        return formatRangeLabelWithSeparator(value, ranges, "~");
    }

    /**
     * Expects ranges sorted ascending. With ranges {10, 20, 50}: 5 gives "<10", 10 gives "10", 15
     * and 20 give "10~20", 50 gives "50", and 60 gives ">50". A null array gives "0", and an empty
     * separator falls back to "~".
     */
    public static String formatRangeLabelWithSeparator(int value, int[] ranges, String separator) {
        if (TextUtils.isEmpty(separator)) {
            separator = "~";
        }
        if (ranges == null) {
            return "0";
        } else if (value == ranges[0]) {
            return new StringBuilder().append(ranges[0]).toString();
        } else if (value < ranges[0]) {
            return "<" + ranges[0];
        } else if (value == ranges[ranges.length - 1]) {
            return new StringBuilder().append(ranges[ranges.length - 1]).toString();
        } else if (value > ranges[ranges.length - 1]) {
            return ">" + ranges[ranges.length - 1];
        } else {
            String result = "";
            // Each bracket excludes its lower bound and includes its upper one, so a value equal
            // to an inner boundary joins the bracket below it. If no pair matches, the empty
            // string is returned.
            for (int i = 1; i < ranges.length; i++) {
                if (value <= ranges[i] && value > ranges[i - 1]) {
                    result = new StringBuilder().append(ranges[i - 1])
                            .append(separator).append(ranges[i]).toString();
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Looks up the vibrator service from the application context on every call instead of caching
     * it.
     */
    public static void vibrate(long milliseconds) {
        Vibrator vibrator = (Vibrator) AppContextHolder.getContext().
                getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }

    public static void hideDialogDivider(Dialog dialog) {
        try {

            // Resolves the framework's title-divider id by name at runtime. The divider is
            // recoloured only when the dialog contains that view, and any exception is printed and
            // swallowed.
            int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            View divider = dialog.findViewById(dividerId);
            if (divider != null) {
                divider.setBackgroundColor(Color.TRANSPARENT); //transparent color
            }

        } catch (Exception c) {
            c.printStackTrace();
        }

    }

    /**
     * The toast reused by showToast; it is separate from the one in ToastUtils.
     */
    private static Toast sToast;

    /**
     * Reuses the current toast only while its view is on screen, and then changes just its text,
     * so the duration argument applies only when a new toast is created.
     */
    public static void showToast(Context context, CharSequence text, int duration) {
        if (sToast != null && sToast.getView().isShown()) {
            sToast.setText(text);
        } else {
            sToast = Toast.makeText(context, text, duration);
        }
        sToast.show();
    }


    /**
     * One day in milliseconds, 86,400,000, which fits in an int; daysBetween divides by it.
     */
    public static int MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

    /**
     * Counts UTC midnight boundaries, not elapsed 24-hour spans, because each time is first
     * truncated to its day index. So 23:00 to 01:00 the next UTC day gives 1, while 01:00 to 23:00
     * on the same day gives 0.
     */
    public static int daysBetween(long starttime, long endtime) {
        int startDays = (int) (starttime / MILLIS_PER_DAY);
        int endDays = (int) (endtime / MILLIS_PER_DAY);
        return endDays - startDays;
    }

    public static void openUrl(Context context, String uriString) {
        if (TextUtils.isEmpty(uriString)) {
            return;
        }

        try {
            Uri uri = Uri.parse(uriString);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
        } catch (Exception ex) {
            Logger.error(ex.toString());
        }
    }

    public static boolean isTablet() {
        int largeBit = Configuration.SCREENLAYOUT_SIZE_LARGE;
        int layout = AppContextHolder.getContext().getResources().getConfiguration().screenLayout;
        return (layout & Configuration.SCREENLAYOUT_SIZE_MASK) >= largeBit;
    }

    public static int getScreenWidth() {
        return AppContextHolder.getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return AppContextHolder.getContext().getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Shifts both times by the zone's raw offset so that day boundaries fall on local midnight;
     * the raw offset leaves out daylight saving. For UTC+8 the shift is 28,800,000 ms, so 17:00
     * UTC counts as 01:00 on the next local day.
     */
    public static int daysBetweenLocal(long starttime, long endtime) {
        TimeZone tz = TimeZone.getDefault();
        starttime += tz.getRawOffset();
        endtime += tz.getRawOffset();
        return daysBetween(starttime, endtime);
    }

    /**
     * Uses the preference file "Last_Opened_Day_Of_Year" with sign as the key, so each sign is
     * tracked on its own. The first call on a given day-of-year records that day and returns true,
     * and later calls that day return false. The default of -1 marks a sign never seen.
     */
    public static boolean isFirstOpenToday(String sign) {
        int iLastDayOfYear = PrefsUtils.getIntIn("Last_Opened_Day_Of_Year", sign, -1);
        Calendar calendar = Calendar.getInstance();
        int iToday = calendar.get(Calendar.DAY_OF_YEAR);
        if (iLastDayOfYear != -1 && iLastDayOfYear == iToday) {
            return false;
        }
        PrefsUtils.putIntIn("Last_Opened_Day_Of_Year", sign, iToday);
        return true;
    }


    /**
     * Flavor codes start at 1, so a 0 in sFlavor can mean not yet computed.
     */
    public static final class BuildFlavor {


        static {DEFAULT = 1;ALTERNATE = 2;VALUES = new int[] {BuildFlavor.DEFAULT, BuildFlavor.ALTERNATE}; }
        protected BuildFlavor() {
        }

        public static final int DEFAULT;
        public static final int ALTERNATE;
        private static final int[] VALUES;
    }
    
    /**
     * Cached flavor code; it stays 0 until isAltPackage first runs.
     */
    private static int sFlavor;

    public static boolean isDeviceSupported() {
        Logger.debug("DeviceName","device name is " + getDeviceName());
        // Returns false only for device names starting with "moto" on API level 25; every other
        // device counts as supported.
        return !(getDeviceName().startsWith("moto") && Build.VERSION.SDK_INT == 25);
    }

    /**
     * Lowercases the result and drops the manufacturer prefix when the model already starts with
     * it, matching case-sensitively: manufacturer "Maker" with model "Maker X1" or with model "X1"
     * both give "maker x1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model.toLowerCase();
        } else {
            return (manufacturer + " " + model).toLowerCase();
        }
    }

    /**
     * Compares the version code recorded at first launch with the current one: it returns "new"
     * when they match and "old" after an upgrade, agreeing with isNewBuild.
     */
    public static String getBuildVariantLabel() {
        if (AppContextHolder.getFirstLaunchInfo().versionCode != AppContextHolder.getCurrentLaunchInfo().versionCode) {
            return "old";
        }
        return "new";
    }

    public static int getBuildCode() {
        return AppContextHolder.getCurrentLaunchInfo().versionCode;
    }

    /**
     * Maps the package name to a flavor once and caches it. Only the second listed package name
     * yields ALTERNATE, and any unlisted package falls back to DEFAULT.
     */
    public static boolean isAltPackage() {
        if (sFlavor == 0) {
            String pkName = AppContextHolder.getContext().getPackageName();
            int buildFlavor;
            switch (pkName) {
                case "com.bongolight.pixelcoloring":
                    buildFlavor = BuildFlavor.DEFAULT;
                    break;
                case "com.norsalix.art.coloring.color.by.number.cn":
                    buildFlavor = BuildFlavor.ALTERNATE;
                    break;
                default:
                    buildFlavor = BuildFlavor.DEFAULT;
                    break;
            }

            sFlavor = buildFlavor;
        }

        return sFlavor == BuildFlavor.ALTERNATE;
    }

    /**
     * True when the first launch of this install happened on the current version code, meaning
     * there has been no upgrade since installation.
     */
    public static boolean isNewBuild() {
        if (AppContextHolder.getFirstLaunchInfo().versionCode == AppContextHolder.getCurrentLaunchInfo().versionCode) {
            return true;
        } else {
            return false;
        }
    }

}
