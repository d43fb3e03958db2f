/*
 * Serves display texts by key from a CSV in the app's files directory, reading the one column that
 * matches the device language. LoadTask runs under the instance's lock, clears the loaded flag
 * while it works, copies the column into the concurrent map and sets the flag only if nothing
 * threw. getString takes no lock and relies on the volatile flag, so it returns defaults while a
 * load is in progress.
 */
package com.norsalix.game.colorfy.localization;

import com.ihs.app.framework.AppContextHolder;
import com.ihs.commons.logging.Logger;
import com.norsalix.game.colorfy.framework.analytics.AdAnalytics;
import com.norsalix.game.colorfy.framework.utils.FileUtils;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Singleton holding the localized texts; values is only filled by LoadTask, and lookups
 * fall back to the caller's default until a load has succeeded.
 */
public final class LocalizedContent {

    private static LocalizedContent instance = new LocalizedContent();

    Map<String, String> values = new ConcurrentHashMap<>();
    Lock    lock   = new ReentrantLock();
    /**
     * Volatile, so a getString on another thread sees the flag as soon as LoadTask changes it.
     */
    volatile boolean loaded = false;

    public static LocalizedContent getInstance() {
        return instance;
    }

    private LocalizedContent() {
    }

    /**
     * Returns the stored text only after a successful load and when the key exists; otherwise
     * returns defTxt.
     */
    public final String getString(String key, String defTxt) {
        Logger.debug("ContentLocalized", "get: " + key + " " + (loaded ? "succeed" : "failed"));
        if (loaded && values.containsKey(key)) {
            Logger.debug("ContentLocalized", "value: " + values.get(key));
            return values.get(key);
        }
        return defTxt;
    }

    /**
     * Matches any language code containing "zh", the same test LoadTask uses to pick the Chinese
     * column.
     */
    public static boolean isChineseLocale() {
        return Locale.getDefault().getLanguage().contains("zh");
    }

    public static final class LoadTask implements Runnable {
        final LocalizedContent content;

        public LoadTask(LocalizedContent content) {
            this.content = content;
        }

        @Override
        public final void run() {
            this.content.lock.lock();
            this.content.loaded = false;
            // Column 3 serves English and also any language not listed below.
            int columnIndex = 3;

            try {
                String file = AppContextHolder.getContext().getFilesDir() + "/resource/ContentLocalized/ContentLocalized.csv";
                String language = Locale.getDefault().getLanguage();
                // Column of the CSV that holds the texts for the current language
                if (language.contains("zh")) {
                    columnIndex = 2;
                } else if (language.contains("en")) {
                    columnIndex = 3;
                } else if (language.contains("ru")) {
                    columnIndex = 4;
                } else if (language.contains("pt")) {
                    columnIndex = 5;
                } else if (language.contains("es")) {
                    columnIndex = 6;
                } else if (language.contains("tr")) {
                    columnIndex = 7;
                } else if (language.contains("vi")) {
                    columnIndex = 8;
                }
                Map<String, String> localized = FileUtils.readCsvColumn(file, columnIndex, "UTF-8");
                // Copies each text with every '|' turned into a comma; keys already present are
                // overwritten, and keys absent from this file keep their earlier values.
                for (String next : localized.keySet()) {
                    if (localized.containsKey(next)) {
                        this.content.values.put(next, localized.get(next).replace("|", ","));
                    }
                }
                // Set only after every entry is copied, so a failed load leaves lookups on their
                // defaults even though some entries may already be stored.
                this.content.loaded = true;
            } catch (Exception e) {
                AdAnalytics.logEvent("read_content_localized_failed");
            } finally {
                // Released in finally, so an exception can't leave the lock held for the next
                // load.
                this.content.lock.unlock();
            }
        }
    }
}
