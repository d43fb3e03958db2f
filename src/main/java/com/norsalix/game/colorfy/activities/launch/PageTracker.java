/*
 * Holds the current page in one static field and logs on each change. setCurrentPage ignores
 * repeats. Leaving the daily page for anything but session end clears pending daily tasks and
 * posts a red dot change notification. Entering level or daily logs an autopilot home event;
 * entering level, daily or my art logs "enter_page_num" with a source. When ads are enabled, every
 * page other than UN_KNOW also logs "page_show".
 */
package com.norsalix.game.colorfy.activities.launch;

import android.text.TextUtils;

import com.norsalix.game.colorfy.framework.ads.AdAvailability;
import com.norsalix.game.colorfy.framework.config.AutopilotHelper;
import com.norsalix.game.colorfy.framework.config.AutopilotTopics;
import com.norsalix.game.colorfy.dailychallenge.DailyChallengeManager;

import java.util.HashMap;
import java.util.Map;

public final class PageTracker {

    private static PageType currentPage = PageType.UN_KNOW;

    public enum PageType {
        UN_KNOW, SPLASH, OLD_HOME, LEVEL, DAILY, CATEGORY_ALL_PIC, MY_ART, DRAWING, COMPLETE, SHARE, SESSION_END
    }

    public static PageType getCurrentPage() {
        return currentPage;
    }

    public static void setCurrentPage(PageType newPage) {
        // Repeats do nothing, so DailyFragment setting DAILY on every visible hint logs only once
        // per entry.
        if (currentPage == newPage) {
            return;
        }
        // This is checked against the old page before it is replaced.
        if (currentPage == PageType.DAILY && newPage != PageType.SESSION_END) {
            DailyChallengeManager.getInstance().clearPendingTasks();
            com.ihs.commons.notification.Notifier.post("daily_tab_red_dot_changed");
        }
        currentPage = newPage;
        // Switching to UN_KNOW still runs the daily cleanup above but logs nothing.
        if (newPage == PageType.UN_KNOW) {
            return;
        }

        // currentPage equals newPage from here on.
        if (currentPage == PageType.LEVEL ||
                currentPage == PageType.DAILY) {
            AutopilotHelper.logAppEvent(AutopilotTopics.enterHomepageEvent);
        }

        // Pages without a source mapping leave this empty and skip the enter_page_num event.
        String pageSource = "";
        Map<String, String> eventParams = new HashMap<>();
        if (newPage == PageType.LEVEL) {
            pageSource = "home_page_level";
        } else if (newPage == PageType.DAILY) {
            pageSource = "home_page_daily";
        } else if (newPage == PageType.MY_ART) {
            pageSource = "myart";
        }
        if (!TextUtils.isEmpty(pageSource)) {
            eventParams.put("source", pageSource);
            net.vallara.common.analytics.AnalyticsTracker.logEvent("enter_page_num", eventParams);
        }

        if (AdAvailability.isEnabled()) {
            Map params = new HashMap<>();
            params.put("ui", currentPage.toString());
            com.norsalix.game.colorfy.framework.analytics.Analytics.logEvent("page_show", params);
        }
    }
}
