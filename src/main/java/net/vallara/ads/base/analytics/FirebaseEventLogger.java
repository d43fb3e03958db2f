/*
 * Turns internal ad and strategy event names into Firebase event name and key pairs, packs the
 * event's parameter map into a single "$&"-separated value of at most 100 characters, and passes
 * both to logEventParam. logEventParam does nothing until AcbAdsSdk.firebaseAnalytics is set,
 * checks the name, key and value against Firebase's naming and length limits, and writes passing
 * events to the debug log according to the configured level. The two regex patterns are compiled
 * lazily on the first validation and then shared by all later calls.
 */
package net.vallara.ads.base.analytics;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.vallara.AcbAdsSdk;
import net.vallara.ads.base.config.AppConfig;
import net.vallara.ads.common.utils.EncodeUtils;
import net.vallara.ads.common.utils.Logger;

public final class FirebaseEventLogger {
    /**
     * Matches any character outside ASCII letters, digits and underscore; compiled on first use in
     * validateEvent.
     */
    private static Pattern invalidEventNamePattern;
    /**
     * Matches a first character that is not an ASCII letter; used only on key names.
     */
    private static Pattern nonLetterStartPattern;

    /**
     * Event names validateEvent rejects on an exact match.
     */
    private static final String[] reservedEventNames = {"ad_activeview", "ad_click", "ad_exposure", "ad_impression",
            "ad_query", "adunit_exposure", "app_clear_data", "app_uninstall", "app_update", "error", "first_open",
            "first_visit", "in_app_purchase", "notification_dismiss", "notification_foreground", "notification_open",
            "notification_receive", "os_update", "screen_view", "session_start", "user_engagement"};

    /**
     * Builds the value in a fixed order: placement name, vendor code, id tail, reason, reason
     * description, elapsed time and ui tag, skipping empty ones. Every part after the placement
     * gets a "$&" prefix even when the placement is missing, so the value can begin with the
     * separator; e.g. placement "home", vendor code "3", an id and reason "timeout" give
     * "home$&3$&<last ten of encoded id>$&timeout".
     */
    private static String buildEventParams(Map<String, String> params) {
        StringBuilder stringBuilder = new StringBuilder();
        String placement = params.get("placement_name");
        String vendor = params.get("vendor");
        String id = buildIdKey(params);
        String id_encode = EncodeUtils.encode(id);
        String reason = params.get("reason");
        String reason_description = params.get("reason_description");
        String elapsedTime = params.get("elapsed_time");
        String uitag = params.get("ui_tag");
        if (!TextUtils.isEmpty(placement)) {
            // Names of 30 or more characters keep exactly their first 30.
            stringBuilder.append(placement.length() >= 30 ? placement.substring(0, 30) : placement);
        }
        Map<String, String> vendorList = AppConfig.getVendorMap();
        if (!TextUtils.isEmpty(vendor) && vendorList != null) {
            String vendorParam = "";
            // The vendor is lower-cased with Locale.ENGLISH so the map lookup does not depend on
            // the device's language.
            if (vendorList.containsKey(vendor.toLowerCase(Locale.ENGLISH))) {
                vendorParam = "$&" + vendorList.get(vendor.toLowerCase(Locale.ENGLISH));
            } else {
                // An unknown vendor is recorded as its own AcbAds_FirebaseTest event and then sent
                // under the map's "other" code.
                logEventParam("AcbAds_FirebaseTest", "vendorType", vendor.toLowerCase(Locale.ENGLISH));
                vendorParam = "$&" + vendorList.get("other");
            }
            stringBuilder.append(vendorParam);
        }
        if (!TextUtils.isEmpty(id_encode)) {
            // Only the last ten characters of the encoded id key are kept.
            id_encode = "$&" + id_encode.substring(id_encode.length() - 10, id_encode.length());
            stringBuilder.append(id_encode);
        }
        if (!TextUtils.isEmpty(reason)) {
            stringBuilder.append("$&" + reason);
        }
        if (!TextUtils.isEmpty(reason_description)) {
            stringBuilder.append("$&" + reason_description);
        }
        if (!TextUtils.isEmpty(elapsedTime)) {
            elapsedTime = "$&" + elapsedTime;
            stringBuilder.append(elapsedTime);
        }
        if (!TextUtils.isEmpty(uitag)) {
            // A ui_tag equal to the placement name (ignoring case) is sent as "0".
            uitag = uitag.equalsIgnoreCase(placement) ? "$&0" : "$&" + uitag;
            stringBuilder.append(uitag);
        }
        String result = stringBuilder.toString();
        // The cap matches validateEvent's 100-character value limit, so the built value never
        // fails that check on length alone.
        if (result.length() > 100) {
            return result.substring(0, 100);
        }
        return result;
    }

    /**
     * Builds a one-entry Bundle from key and value; nothing further happens unless
     * AcbAdsSdk.firebaseAnalytics is set.
     */
    @SuppressLint("MissingPermission")
    public static void logEventParam(String eventName, String keyName, String value) {
        Bundle params = new Bundle();
        params.putString(keyName, value);
        if (AcbAdsSdk.firebaseAnalytics != null) {
            boolean validEvent = validateEvent(eventName, keyName, value);
            if (validEvent) {
                String logLevel = AppConfig.getString("info", new String[]{"app", "firebaseAnalyticsLevel"});
                // With level "none" or "debug" every valid event is written to the debug log; any
                // other level writes only events whose names start with AcbAds_Info_, such as
                // impressions.
                switch (logLevel) {
                    case "none":
                    case "debug":
                        Logger.debug("flurryModify_firebase", "eventName ====>" + eventName + "; keyName" + "====>" + keyName + "; value====>" + value);
                        break;
                    default:
                        if (eventName.startsWith("AcbAds_Info_")) {
                            Logger.debug("flurryModify_firebase", "eventName ====>" + eventName + "; keyName" + "====>" + keyName + "; value====>" + value);
                        }
                        break;

                }
            } else {
                // A failing event is reduced to its name, key and value joined and cut to 100
                // characters under error_event, and only a notice that the limit was exceeded goes
                // to the log.
                String eventParam = eventName + keyName + value;
                if (eventParam.length() > 100) {
                    eventParam = eventParam.substring(0, 100);
                }
                Bundle errorBundle = new Bundle();
                errorBundle.putString("error_event", eventParam);
                Logger.debug("flurryModify_firebase", "this data is exceed firebase limit");
            }
        }
    }


    private final static String KEY_EVENT_TYPE_CLOSE = "close";

    /**
     * Maps each known internal name to a Firebase event and key, e.g. "ad_load_success" becomes
     * event AcbAds_AppLoadAdFinished with key load_success; the keys "failed" and "cancel" are
     * reused under different events. Names not in the switch are dropped without logging.
     */
    public static void logEvent(String eventName, Map<String, String> params) {
        String backEventType = "";
        String backEventParam = "";
        switch (eventName) {
            case "ad_load":
                backEventType = "load";
                backEventParam = buildEventParams(params);
                logEventParam("AcbAds_AppLoadAd", backEventType, backEventParam);
                break;
            case "ad_load_cancel":
                backEventType = "cancel";
                backEventParam = buildEventParams(params);
                logEventParam("AcbAds_AppLoadAd", backEventType, backEventParam);
                break;
            case "ad_load_success":
                backEventType = "load_success";
                backEventParam = buildEventParams(params);
                logEventParam("AcbAds_AppLoadAdFinished", backEventType, backEventParam);
                break;
            case "ad_load_failed":
                backEventType = "failed";
                backEventParam = buildEventParams(params);
                logEventParam("AcbAds_AppLoadAdFinished", backEventType, backEventParam);
                break;
            case "ad_preload":
                backEventType = "preload";
                backEventParam = buildEventParams(params);
                logEventParam("AcbAds_AppLoadAd", backEventType, backEventParam);
                break;
            case "ad_fetch":
                backEventType = "fetch";
                backEventParam = buildEventParams(params);
                logEventParam("AcbAds_AppLoadAd", backEventType, backEventParam);
                break;
            case "ad_fetch_success":
                backEventType = "fetch_success";
                backEventParam = buildEventParams(params);
                logEventParam("AcbAds_AppLoadAd", backEventType, backEventParam);
                break;
            case "ad_fetch_failed":
                backEventType = "fetch_failed";
                backEventParam = buildEventParams(params);
                logEventParam("AcbAds_AppLoadAd", backEventType, backEventParam);
                break;
            case "ad_show_success":
                backEventType = "show";
                backEventParam = buildEventParams(params);
                // Impressions go to AcbAds_Info_Impression, whose prefix keeps them in the debug
                // log at any configured level.
                logEventParam("AcbAds_Info_Impression", backEventType, backEventParam);
                break;
            case "ad_show_failed":
                backEventType = "show_failed";
                backEventParam = buildEventParams(params);
                logEventParam("AcbAds_AppShowAd", backEventType, backEventParam);
                break;
            case "ad_show_impression":
                backEventType = "thirdparty";
                backEventParam = buildEventParams(params);
                logEventParam("AcbAds_Info_Impression", backEventType, backEventParam);
                break;
            case "ad_click":
                backEventType = "click";
                backEventParam = buildEventParams(params);
                logEventParam("AcbAds_AppShowAd", backEventType, backEventParam);
                break;
            case "ad_close":
                backEventType = KEY_EVENT_TYPE_CLOSE;
                backEventParam = buildEventParams(params);
                logEventParam("AcbAds_AppShowAd", backEventType, backEventParam);
                break;
            case "ad_reward":
                backEventType = "reward";
                backEventParam = buildEventParams(params);
                logEventParam("AcbAds_AppShowAd", backEventType, backEventParam);
                break;
            // strategy_start uses only placement_name and strategy_type instead of
            // buildEventParams, with no truncation; a separator goes only between present keys, so
            // placement "home" and strategy_type "waterfall" give "home$&waterfall", and a missing
            // placement gives just "waterfall".
            case "strategy_start":
                backEventType = "strategy_start";
                String[] KEYS = new String[]{"placement_name", "strategy_type"};
                List<String> keys = Arrays.asList(KEYS);
                StringBuilder sb = new StringBuilder();
                for (String key : keys) {
                    if (sb.length() != 0) {
                        sb.append(!params.containsKey(key) ? "" : "$&");
                    }
                    sb.append(!params.containsKey(key) ? "" : params.get(key));
                }
                backEventParam = sb.toString();
                logEventParam("AcbAds_StrategyRequest", backEventType, backEventParam);
                break;
            case "strategy_success":
                backEventType = "strategy_success";
                backEventParam = buildEventParams(params);
                logEventParam("AcbAds_StrategyRequest", backEventType, backEventParam);
                break;
            case "strategy_failed":
                backEventType = "strategy_failed";
                backEventParam = buildEventParams(params);
                logEventParam("AcbAds_StrategyRequest", backEventType, backEventParam);
                break;
            case "strategy_cancel":
                backEventType = "strategy_cancel";
                backEventParam = buildEventParams(params);
                logEventParam("AcbAds_StrategyRequest", backEventType, backEventParam);
                break;
            case "ad_discard":
                backEventType = "discard_ad";
                backEventParam = buildEventParams(params);
                logEventParam("AcbAds_StrategyRequest", backEventType, backEventParam);
                break;
            case "adapter_request":
                backEventType = "request";
                backEventParam = buildEventParams(params);
                logEventParam("AcbAds_AdapterRequest", backEventType, backEventParam);
                break;
            case "adapter_failed":
                backEventType = "failed";
                backEventParam = buildEventParams(params);
                logEventParam("AcbAds_AdapterRequest", backEventType, backEventParam);
                break;
            case "adapter_success":
                backEventType = "request_success";
                backEventParam = buildEventParams(params);
                logEventParam("AcbAds_AdapterRequest", backEventType, backEventParam);
                break;
            case "adapter_cancel":
                backEventType = "cancel";
                backEventParam = buildEventParams(params);
                logEventParam("AcbAds_AdapterRequest", backEventType, backEventParam);
                break;
            case "bid_success":
                backEventType = "bid_success";
                backEventParam = buildEventParams(params);
                logEventParam("AcbAds_AdapterRequest", backEventType, backEventParam);
                break;
            case "bid_failed":
                backEventType = "bid_failed";
                backEventParam = buildEventParams(params);
                logEventParam("AcbAds_AdapterRequest", backEventType, backEventParam);
                break;
            case "bid":
                backEventType = "bid";
                backEventParam = buildEventParams(params);
                logEventParam("AcbAds_AdapterRequest", backEventType, backEventParam);
                break;
            default:
                break;
        }

    }

    // Returns false when the name is one of the reserved event names, true otherwise.
    private static boolean isNotReservedEventName(String eventName) {
        for (int i = 0; i < reservedEventNames.length; i++) {
            // The comparison is exact and case-sensitive, so "Screen_View" is not treated as
            // reserved.
            if (eventName.equals(reservedEventNames[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Joins the non-empty id0, id1 and id2 with "_"; e.g. id0 "a", id1 "b" and an empty id2 give
     * "a_b". A separator is written for a present id1 or id2 even when the id before it is empty.
     */
    private static String buildIdKey(Map<String, String> params) {
        StringBuffer idPlacement = new StringBuffer().append(TextUtils.isEmpty(params.get("id0")) ?
                "" : params.get("id0")).append(TextUtils.isEmpty(params.get("id1")) ?
                "" : "_").append(TextUtils.isEmpty(params.get("id1")) ?
                "" : params.get("id1")).append(TextUtils.isEmpty(params.get("id2")) ?
                "" : "_").append(TextUtils.isEmpty(params.get("id2")) ?
                "" : params.get("id2"));
        return idPlacement.toString();
    }


    /**
     * Checks that event and key names are at most 40 characters and the value at most 100, that
     * the event name avoids the listed prefixes and reserved names, that the key starts with a
     * letter, and that both names use only letters, digits and underscore. Outside debugging a
     * failed check returns false; while debugging it throws instead.
     */
    private static boolean validateEvent(String eventName, String keyName, String value) {
        try {
            // Both patterns are compiled once and kept in the static fields for later calls.
            if (invalidEventNamePattern == null) {
                invalidEventNamePattern = Pattern.compile("[^0-9a-zA-Z_]");
            }
            if (nonLetterStartPattern == null) {
                nonLetterStartPattern = Pattern.compile("^[^a-zA-Z]");
            }
            Matcher invalideventName = invalidEventNamePattern.matcher(eventName);
            Matcher invalidKeyName = invalidEventNamePattern.matcher(keyName);
            // find() on this matcher is true for a key such as "1st" or "_id".
            Matcher nonLetterKeyName = nonLetterStartPattern.matcher(keyName);


            // While debugging, a violation raises an AssertionError that is reported below.
            if (Logger.isDebugging()) {
                if (eventName.length() > 40) {
                    throw new AssertionError("firebase event name is > 40 character");
                }
                if (keyName.length() > 40) {
                    throw new AssertionError("firebase key name is > 40 character");
                }
                if (value.length() > 100) {
                    throw new AssertionError("firebase value is > 100 character");
                }
                if (eventName.startsWith("FixBaseX") || eventName.startsWith("GoGeLyz") || eventName.startsWith("GAI")) {
                    throw new AssertionError("firebase event name is begin with FixBaseX or GoGeLyz or GAI");
                }
                if (!isNotReservedEventName(eventName)) {
                    throw new AssertionError("firebase event name is user google event " + eventName);
                }
                if (nonLetterKeyName.find()) {
                    throw new AssertionError("firebase key name is not english letter");
                }
                // True for any stray character, e.g. the hyphen in "ad-load".
                if (invalideventName.find() || invalidKeyName.find()) {
                    throw new AssertionError("firebase event or key name is 0-9 or a-z or A-Z or _");
                }
            } else {
                if (eventName.length() > 40) {
                    return false;
                }
                if (keyName.length() > 40) {
                    return false;
                }
                if (value.length() > 100) {
                    return false;
                }
                if (eventName.startsWith("FixBaseX") || eventName.startsWith("GoGeLyz") || eventName.startsWith("GAI")) {
                    return false;
                }
                if (!isNotReservedEventName(eventName)) {
                    return false;
                }
                if (nonLetterKeyName.find()) {
                    return false;
                }
                if (invalideventName.find() || invalidKeyName.find()) {
                    return false;
                }
            }
        } catch (Throwable e) {
            // Catches the debug-mode AssertionErrors as well as any other failure, reports it to
            // Crashlytics while ignoring errors from that report, and logs it.
            try {
                CrashlyticsCore.getInstance().logException(e);
            }catch (Throwable ignored){

            }
            Logger.error("PatternSyntaxException : " + e);
        }
        // Reached when every check passes and also after anything caught above, so a rule broken
        // while debugging is reported but the event still counts as valid.
        return true;
    }
}
