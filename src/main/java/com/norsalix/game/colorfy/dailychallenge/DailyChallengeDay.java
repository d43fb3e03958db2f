/*
 * Groups one calendar day's pictures with that day's start time, and stamps the time onto every
 * picture as it is built.
 */
package com.norsalix.game.colorfy.dailychallenge;

import com.norsalix.game.colorfy.picture.Picture;

import java.util.List;

public final class DailyChallengeDay {
    long startTime;
    public List<Picture> tasks;

    public DailyChallengeDay(long startTime, List<Picture> tasks) {
        this.startTime = startTime;
        this.tasks = tasks;
        for (Picture picture : tasks) {
            picture.setDailyTime(startTime);
        }
    }
}
