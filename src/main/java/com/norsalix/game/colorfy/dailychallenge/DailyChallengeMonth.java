/*
 * Holds one month's days, newest first as the manager builds them, with a Calendar set to a time
 * inside that month.
 */
package com.norsalix.game.colorfy.dailychallenge;

import java.util.Calendar;
import java.util.List;

public final class DailyChallengeMonth {
    public Calendar calendar = Calendar.getInstance();
    public List<DailyChallengeDay> days;

    public DailyChallengeMonth(long time, List<DailyChallengeDay> days) {
        this.calendar.setTimeInMillis(time);
        this.days = days;
    }
}
