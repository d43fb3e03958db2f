/*
 * Sends the game's events to AnalyticsTracker, mostly as a name with string parameters.
 * Single-value events put their value under the key "value". A position event gathers parameters
 * in shared static state between beginEvent and endEvent.
 */
package com.norsalix.game.colorfy.framework.analytics;

import com.norsalix.game.colorfy.activities.launch.DrawLauncher;
import com.norsalix.game.colorfy.picture.Picture;

import net.vallara.common.analytics.AnalyticsTracker;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The game's events, handed to the ads library's event logging. A position event is built by
 * beginEvent, putEventParams and endEvent.
 */
public final class Analytics {

    /**
     * Non-null only between beginEvent and endEvent; all three methods lock on the class.
     */
    private static Map<String, String> positionParams;

    public static void logEvent(String eventName) {
        AnalyticsTracker.logEvent(eventName, new HashMap<String, String>());
    }

    public static void logEvent(String eventName, Map params) {
        AnalyticsTracker.logEvent(eventName, params);
    }

    public static void logEvent(String eventName, JSONObject object) {
        Map<String, String> params = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Each value is taken as its string form through optString, so numbers and nested
            // objects arrive as text.
            params.put(key, object.optString(key));
        }
        AnalyticsTracker.logEvent(eventName, params);
    }

    public static void logPictureClick(Picture picture, DrawLauncher.DrawSource source) {
        Map<String, String> params = new HashMap<>();
        params.put("id", picture.getPictureId());
        params.put("source", source.getSourceName());
        AnalyticsTracker.logEvent("picture_click", params);
    }

    public static void logClickMode(String mode) {
        logValue("click_mode", mode);
    }

    public static void logEraserUse(String pictureId) {
        logValue("eraser_use", pictureId);
    }

    public static void logWrongCell(String pictureId) {
        logValue("wrong_cell", pictureId);
    }

    public static void logFirstSandboxPaint() {
        logEvent("first_sandbox_paint");
    }

    private static void logValue(String eventName, String value) {
        Map<String, String> params = new HashMap<>();
        params.put("value", value);
        AnalyticsTracker.logEvent(eventName, params);
    }

    public static synchronized void beginEvent() {
        positionParams = new HashMap<>();
    }

    public static synchronized void putEventParams(Map<String, String> params) {
        // beginEvent must come first; otherwise the map is null. A key given twice keeps its later
        // value.
        positionParams.putAll(params);
    }

    public static synchronized void endEvent() {
        // Sends whatever was gathered, then clears it, so the next event needs a new beginEvent.
        AnalyticsTracker.logEvent("position_event", positionParams);
        positionParams = null;
    }
}
