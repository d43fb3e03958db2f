/*
 * Builds the daily-challenge calendar from the repository's auto-refresh picture list and tracks
 * which recently added pictures still show a red dot. A running picture total kept in prefs grows
 * by a weekend or weekday amount for each day passed since the last save. loadChallenges slices
 * that many pictures into one group per calendar day, starting some days before first launch so
 * the initial base count fills earlier days, and groups the days into months, newest first.
 * selectToday then marks the newest day as today when it starts on the current date, and
 * bindTaskListeners attaches a listener to each unfinished pending picture that drops it once
 * touched. The constructor runs this once, and each session start either rebuilds everything or
 * only re-adds today's unfinished pictures.
 */
package com.norsalix.game.colorfy.dailychallenge;

import com.ihs.commons.config.ConfigReader;
import com.ihs.commons.utils.NotificationData;
import com.ihs.commons.notification.NotificationListener;
import com.ihs.commons.notification.Notifier;
import com.norsalix.game.colorfy.framework.analytics.AdAnalytics;
import com.norsalix.game.colorfy.framework.config.AutopilotTopics;
import com.norsalix.game.colorfy.framework.utils.DeviceUtils;
import com.norsalix.game.colorfy.framework.utils.PrefsUtils;
import com.norsalix.game.colorfy.picture.Picture;
import com.norsalix.game.colorfy.picture.data.impl.PictureRepositoryImpl;
import net.vallara.autopilot.a_2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DailyChallengeManager {

    /**
     * Newest month first, each holding its days newest first; null until a load finds any
     * auto-refresh pictures.
     */
    public List<DailyChallengeMonth> months;
    /**
     * The newest day when it starts on the current date, otherwise null; its pictures carry the
     * today flag.
     */
    public DailyChallengeDay today;

    private static DailyChallengeManager instance;
    /**
     * Unfinished pictures showing a red dot, without duplicates; entries leave when touched or
     * through clearPendingTasks.
     */
    private List<Picture> pendingTasks = new ArrayList<>();
    /**
     * One change listener per pending picture, so bindTaskListeners can run repeatedly without
     * attaching a second one, and clearPendingTasks can detach it.
     */
    private Map<Picture, Picture.PictureChangeListener> taskListeners = new HashMap<>();
    /**
     * How many pictures short of its share the earliest day of the calendar is; set by
     * getCalendarStartTime.
     */
    private int firstDayShortfall;

    /**
     * Pictures added for a Saturday or Sunday and for any other day; both are read once per
     * instance from the Application config, passing 2 and 1 as defaults.
     */
    private int weekendCount = ConfigReader.getInt(2, new String[]{"Application", "daily_challenge_weekend_number"});
    private int weekdayCount = ConfigReader.getInt(1, new String[]{"Application", "daily_challenge_weekday_number"});

    /**
     * Creates the single instance on first use; the second check inside the lock keeps two racing
     * threads from both running the constructor, which registers an observer and loads the
     * calendar.
     */
    public static DailyChallengeManager getInstance() {
        if (instance == null) {
            synchronized (DailyChallengeManager.class) {
                if (instance == null) {
                    instance = new DailyChallengeManager();
                }
            }
        }
        return instance;
    }

    private DailyChallengeManager() {
        Notifier.addObserver("hs.app.session.SESSION_START", new NotificationListener() {
            @Override
            public final void onReceive(String str, NotificationData notificationData) {
                // When a day has passed since the last save, the pending set is rebuilt from the
                // fresh calendar; otherwise only today's unfinished pictures are added back.
                if (DailyChallengeManager.getUnsavedDayCount() > 0) {
                    clearPendingTasks();
                    loadChallenges();
                    bindTaskListeners();
                    Notifier.post("daily_tab_red_dot_changed");
                    Notifier.post("daily_challenge_data_changed");
                } else {
                    refreshPendingTasks();
                }
            }
        });
        // Both values are written only while still 0, so later launches keep the first launch time
        // and base count; the keys address values already stored in prefs and must stay as
        // written.
        if (PrefsUtils.getLong("first_launch_dc_time") == 0) {
            PrefsUtils.putLong("first_launch_dc_time", Calendar.getInstance().getTimeInMillis());
        }
        if (PrefsUtils.getInt("first_launck_dc_base_count", 0) == 0) {
            PrefsUtils.putInt("first_launck_dc_base_count", ConfigReader.getInt(5, new String[]{"Application", "daily_challenge_initial_number"}));
        }
        loadChallenges();
        bindTaskListeners();
    }

    /**
     * Days from the last save to now, as computed by DeviceUtils.daysBetween; 0 before anything
     * has been saved.
     */
    private static int getUnsavedDayCount() {
        long last_save_time = PrefsUtils.getLong("last_save_daily_challenge_count_time");
        if (last_save_time == 0) {
            return 0;
        }
        return DeviceUtils.daysBetween(last_save_time, Calendar.getInstance().getTimeInMillis());
    }

    private static boolean isWeekend(Calendar calendar) {
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
            return true;
        }
        return false;
    }

    private void loadChallenges() {
        int dailyPictureCount = PrefsUtils.getInt("Add_Daily_Picture_Count_Key", 0);
        // The total only grows here: on the very first load, or once a new day has come since the
        // last save.
        if (dailyPictureCount == 0 || getUnsavedDayCount() > 0) {
            int addedCount;
            // The first load gets today's amount plus the base count; on a weekday with amounts 1
            // and 5 that gives 6.
            if (dailyPictureCount == 0) {
                addedCount = (isWeekend(Calendar.getInstance()) ? weekendCount : weekdayCount) + PrefsUtils.getInt("first_launck_dc_base_count", 0);
            } else {
                int unsavedDays = getUnsavedDayCount();
                long last_save_time = PrefsUtils.getLong("last_save_daily_challenge_count_time");
                Calendar instance = Calendar.getInstance();
                int weekend = weekendCount;
                int weekday = weekdayCount;
                addedCount = 0;
                // One batch of pictures for every day passed since the last save
                while (unsavedDays > 0) {
                    // Steps forward one day at a time from the last save, so each passed day adds
                    // its own amount: saved on Friday and 3 days later, Saturday, Sunday and
                    // Monday add 2 + 2 + 1 = 5 with the default amounts.
                    last_save_time += 86400000L;
                    instance.setTimeInMillis(last_save_time);
                    addedCount += (isWeekend(instance) ? weekend : weekday);
                    unsavedDays--;
                }
            }
            dailyPictureCount += addedCount;
            // today_update_dc_count keeps only this load's addition, which later becomes the
            // red-dot count; the new save time restarts the day count.
            PrefsUtils.putInt("today_update_dc_count", addedCount);
            PrefsUtils.putInt("Add_Daily_Picture_Count_Key", dailyPictureCount);
            PrefsUtils.putLong("last_save_daily_challenge_count_time", Calendar.getInstance().getTimeInMillis());
        }
        int weekend = weekendCount;
        int weekday = weekdayCount;
        // If this list is null or empty, nothing below runs, and months and today keep their
        // previous values.
        List autoRefreshPictures = PictureRepositoryImpl.getInstance().getAutoRefreshPictures();
        if (autoRefreshPictures != null && autoRefreshPictures.size() != 0) {
            if (autoRefreshPictures == null || autoRefreshPictures.size() < 7) {
                AdAnalytics.logEvent("daily_fist_7_sublist_crash");
            } else {
                // The order of the first week comes from autopilot: "dayN" holds the 1-based position of the picture for day N
                Map autopilotValues = a_2.a(AutopilotTopics.pictureTopicId, "pictures");
                int missingDay = 0;
                for (int day = 1; day <= 7; day++) {
                    if (autopilotValues.get("day" + day) == null) {
                        missingDay = day;
                        break;
                    }
                }
                if (missingDay != 0) {
                    AdAnalytics.logEvent("daily_fist_7_autopilot_crash" + missingDay);
                } else {
                    // Copies the first seven before overwriting, so day N takes the picture that
                    // was originally at the given position; the repository's list is changed in
                    // place.
                    List firstWeek = new ArrayList(autoRefreshPictures.subList(0, 7));
                    for (int day = 0; day < 7; day++) {
                        autoRefreshPictures.set(day, firstWeek.get(Integer.parseInt(autopilotValues.get("day" + (day + 1)).toString()) - 1));
                    }
                }
            }
            // The total can exceed the pictures available, so the days built stop at the list's
            // end.
            if (dailyPictureCount > autoRefreshPictures.size()) {
                dailyPictureCount = autoRefreshPictures.size();
            }
            List<DailyChallengeMonth> monthList = new ArrayList<>();
            List<DailyChallengeDay> dayList = new ArrayList<>();
            Calendar calendar = Calendar.getInstance();
            // getCalendarStartTime has to run before the loop, because it also sets
            // firstDayShortfall.
            calendar.setTimeInMillis(getCalendarStartTime());
            int lastIndex = autoRefreshPictures.size() - 1;
            int redDotCount;
            // Once markRedDotConsumed has run on the current day, no day gets red dots; otherwise
            // the pictures added by the last growth are marked.
            if (DeviceUtils.daysBetween(PrefsUtils.getLong("last_consume_red_dot_time"), Calendar.getInstance().getTimeInMillis()) <= 0) {
                redDotCount = 0;
            } else {
                redDotCount = PrefsUtils.getInt("today_update_dc_count", 0);
            }
            int end;
            // With base count 5, amounts 1 and 2 and a first launch on a Wednesday, the calendar
            // starts on Saturday with shortfall 1: Saturday gets 1 picture, Sunday 2, Monday and
            // Tuesday 1 each, and Wednesday starts at the sixth picture.
            for (int start = 0; start < dailyPictureCount; start = end) {
                // Each day takes the next weekend or weekday amount, cut off at the end of the
                // list; the first and the last day can be shorter.
                end = (isWeekend(calendar) ? weekend : weekday) + start - (start == 0 ? firstDayShortfall : 0);
                if (end > lastIndex) {
                    end = lastIndex + 1;
                }
                List dayPictures = new ArrayList();
                for (int index = start; index < end; index++) {
                    dayPictures.add(autoRefreshPictures.get(index));
                }
                dayList.add(new DailyChallengeDay(calendar.getTimeInMillis(), dayPictures));
                // The most recently added pictures get a red dot
                if (!(dailyPictureCount - start > redDotCount)) {
                    addPendingTasks(dayPictures);
                }
                // Close the month on its last day
                if (calendar.get(Calendar.DAY_OF_MONTH) == calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                    // Days are collected oldest first, so reversing puts the newest first; the
                    // copy lets dayList be cleared for the next month.
                    Collections.reverse(dayList);
                    monthList.add(new DailyChallengeMonth(calendar.getTimeInMillis(), new ArrayList<>(dayList)));
                    dayList.clear();
                }
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            // Days after the last month end form the current month, stamped with the day after its
            // last day, which lies in the same month.
            if (dayList.size() > 0) {
                Collections.reverse(dayList);
                monthList.add(new DailyChallengeMonth(calendar.getTimeInMillis(), dayList));
            }
            // Newest month first, so months.get(0).days.get(0) is the newest day.
            Collections.reverse(monthList);
            months = monthList;
            // Tells selectToday whether the loop already marked recent pictures, so it only
            // re-adds today's tasks when none were marked.
            selectToday(redDotCount > 0);
        }
    }

    private void selectToday(boolean hasNewPictures) {
        // Clears the flag on the previous today first, so pictures no longer in today's group
        // don't keep it.
        if (today != null) {
            for (Picture picture : today.tasks) {
                picture.setToday(false);
            }
        }
        DailyChallengeDay dailyChallengeDay = months.get(0).days.get(0);
        // today is set only when the newest day starts on the current date; otherwise it becomes
        // null, and getCurrentDay falls back to the newest day.
        if (DeviceUtils.daysBetween(dailyChallengeDay.startTime, Calendar.getInstance().getTimeInMillis()) == 0) {
            today = dailyChallengeDay;
            for (Picture picture : today.tasks) {
                picture.setToday(true);
            }
            if (!hasNewPictures) {
                refreshPendingTasks();
                return;
            }
            return;
        }
        today = null;
    }

    /**
     * Moves back from the first launch day until the base count is covered. This way the initial
     * pictures fill earlier days, the earliest of them only with what is left, and the first
     * launch day begins a new group.
     */
    private long getCalendarStartTime() {
        long firstLaunchTime = PrefsUtils.getLong("first_launch_dc_time");
        int baseCount = PrefsUtils.getInt("first_launck_dc_base_count", 0);
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(firstLaunchTime);
        int remaining = baseCount;
        // Go back one day at a time until the initial pictures are used up
        while (remaining > 0) {
            instance.add(Calendar.DAY_OF_MONTH, -1);
            if (isWeekend(instance)) {
                remaining -= weekendCount;
            } else {
                remaining -= weekdayCount;
            }
        }
        // remaining ends at 0 or below, and its overshoot is what the earliest day lacks: -1 makes
        // that day one picture short. With a base count of 0 the loop doesn't run, and the
        // calendar starts at first launch.
        firstDayShortfall = -remaining;
        return instance.getTimeInMillis();
    }

    /**
     * True for fewer than seven days since first launch, as counted by DeviceUtils.daysBetween.
     */
    public static boolean isInFirstWeek() {
        return DeviceUtils.daysBetween(PrefsUtils.getLong("first_launch_dc_time"), Calendar.getInstance().getTimeInMillis()) < 7;
    }

    /**
     * Stamps the current time, so later loads on the same day give no red dots.
     */
    public static void markRedDotConsumed() {
        PrefsUtils.putLong("last_consume_red_dot_time", Calendar.getInstance().getTimeInMillis());
    }

    private void addPendingTasks(List<Picture> list) {
        for (Picture picture : list) {
            // Finished pictures and ones already pending are skipped, so repeated calls don't add
            // duplicates.
            if (!picture.isFinished() && !this.pendingTasks.contains(picture)) {
                this.pendingTasks.add(picture);
            }
        }
    }

    private void refreshPendingTasks() {
        if (today != null) {
            addPendingTasks(today.tasks);
            bindTaskListeners();
        }
    }

    private void bindTaskListeners() {
        if (pendingTasks != null && pendingTasks.size() != 0) {
            // Iterates a copy, so removals from pendingTasks can't disturb the loop; finished
            // pictures stay in the list but get no listener and no red dot.
            for (Picture picture : new ArrayList<>(this.pendingTasks)) {
                if (picture.isFinished()) {
                    continue;
                }
                if (taskListeners.get(picture) == null) {
                    final Picture task = picture;
                    final Picture.PictureChangeListener listener = new Picture.PictureChangeListener() {
                        @Override
                        public final void onPictureChanged(int change) {
                            // Only a touch clears the picture: it leaves both collections, this
                            // listener is detached and its dot hidden, and the tab is notified
                            // only when the last pending picture goes.
                            if (change == Picture.PictureChange.TOUCHED) {
                                pendingTasks.remove(task);
                                taskListeners.remove(task);
                                task.removeChangeListener(this);
                                task.setRedDotShown(false);
                                if (pendingTasks.size() == 0) {
                                    Notifier.post("daily_tab_red_dot_changed");
                                }
                            }
                        }
                    };
                    taskListeners.put(picture, listener);
                    picture.addChangeListener(listener, null);
                    picture.setRedDotShown(true);
                }
            }
            // Posted whenever anything is pending, even if every listener already existed.
            Notifier.post("daily_tab_red_dot_changed");
        }
    }

    public final void clearPendingTasks() {
        if (pendingTasks.size() == 0) {
            return;
        }
        // Only pictures that have a listener get their dot hidden; both collections are emptied
        // either way.
        for (Picture picture : pendingTasks) {
            Picture.PictureChangeListener pictureChangeListener = taskListeners.get(picture);
            if (pictureChangeListener != null) {
                picture.removeChangeListener(pictureChangeListener);
                picture.setRedDotShown(false);
            }
        }
        taskListeners.clear();
        pendingTasks.clear();
    }

    public final boolean hasPendingTasks() {
        return pendingTasks.size() > 0;
    }

    /**
     * Returns today if set, else the newest day built, or null while no calendar exists.
     */
    public final DailyChallengeDay getCurrentDay() {
        if (today != null) {
            return today;
        }
        if (months == null || months.size() == 0) {
            return null;
        }
        DailyChallengeMonth dailyChallengeMonth = months.get(0);
        return (dailyChallengeMonth == null || dailyChallengeMonth.days == null || dailyChallengeMonth.days.size() == 0) ? null : dailyChallengeMonth.days.get(0);
    }
}
