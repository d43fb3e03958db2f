package com.norsalix.game.colorfy.localization;

import com.ihs.commons.logging.Logger;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Singleton holding the localized texts; values is only filled by LocalizedContent$1, and lookups
 * fall back to the caller's default until a load has succeeded.
 */
public final class LocalizedContent {

    private static LocalizedContent instance = new LocalizedContent();

    Map<String, String> values = new ConcurrentHashMap<>();
    Lock    lock   = new ReentrantLock();
    volatile boolean loaded = false;

    public static LocalizedContent getInstance() {
        return instance;
    }

    private LocalizedContent() {
    }

    public final String getString(String key, String defTxt) {
        Logger.debug("ContentLocalized", "get: " + key + " " + (loaded ? "succeed" : "failed"));
        // Returns defTxt while loaded is false, including during a reload, since the loader clears
        // the flag first.
        if (loaded && values.containsKey(key)) {
            Logger.debug("ContentLocalized", "value: " + values.get(key));
            return values.get(key);
        }
        return defTxt;
    }

    public static boolean isChineseLocale() {
        return Locale.getDefault().getLanguage().contains("zh");
    }

}
