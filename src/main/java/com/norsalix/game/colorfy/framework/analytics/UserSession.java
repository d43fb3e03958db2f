package com.norsalix.game.colorfy.framework.analytics;

import java.util.Calendar;

/**
 * The current day, e.g. 20261213, used to key per-day counters.
 */
public final class UserSession {

    public static int currentDay() {
        Calendar calendar = Calendar.getInstance();
        // Calendar months count from 0, hence the +1. In local time, 13 December 2026 gives
        // 2026*10000 + 12*100 + 13 = 20261213.
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }
}
