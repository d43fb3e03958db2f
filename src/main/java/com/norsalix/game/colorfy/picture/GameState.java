/*
 * Keeps the game's progress counters in the preferences behind a singleton that is created on
 * first use. Building the singleton subscribes to the framework's session-start notification, so
 * sessions are counted only once getInstance has been called. Overall completions come from the
 * default preferences. Per-day counts come from a separate preferences file, under a key built
 * from the day number.
 */
package com.norsalix.game.colorfy.picture;

import android.content.Context;

import com.ihs.commons.utils.NotificationData;
import com.ihs.commons.notification.NotificationListener;
import com.ihs.commons.notification.Notifier;
import com.ihs.app.framework.AppContextHolder;
import com.norsalix.game.colorfy.framework.utils.PrefsUtils;

/**
 * Game progress counters: sessions started, pictures completed overall and per day.
 */
public final class GameState {

    private static GameState instance;

    public static synchronized GameState getInstance() {
        if (instance == null) {
            instance = new GameState();
        }
        return instance;
    }

    private GameState() {
        // Counts each session the framework starts.
        Notifier.addObserver("hs.app.session.SESSION_START", new NotificationListener() {
            @Override
            public void onReceive(String name, NotificationData data) {
                // Reads the stored count and writes back one more. A missing key reads as 0, so
                // the first session stores 1.
                PrefsUtils.putInt("session_count", getSessionCount() + 1);
            }
        });
    }

    public static int getSessionCount() {
        return PrefsUtils.getInt("session_count", 0);
    }

    public static int getCompleteCount() {
        return PrefsUtils.getInt("completeCount", 0);
    }

    /**
     * Day 3 gives the key complete_count_3, which getPictureNum looks up.
     */
    public static String getCompleteCountKey(int day) {
        return "complete_count_" + day;
    }

    /**
     * Pictures completed on the given day, as PictureItem counts them on finishing.
     */
    public int getPictureNum(int day) {
        return AppContextHolder.getContext().getSharedPreferences("complete_count_storage_file", Context.MODE_PRIVATE)
                .getInt(getCompleteCountKey(day), 0);
    }
}
