/*
 * Shows the daily challenge screen as a two-column grid. Today's pictures come first as full-width
 * rows, followed by each month as a full-width title with the pictures of its other days in pairs.
 * buildItems flattens DailyChallengeManager's months and today into the items list, which the
 * adapter, the span lookup and the spacing decoration all read by reference. A
 * "daily_challenge_data_changed" notification rebuilds that list and hands it to all three. Scroll
 * and visibility changes call reportVisibleItems, which queues one delayed analytics event per
 * fully visible regular picture and asks the handler to drop messages for ids that have left the
 * view.
 */
package com.norsalix.game.colorfy.activities.daily;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ihs.commons.logging.Logger;
import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.activities.launch.PageTracker;
import com.norsalix.game.colorfy.framework.ads.AdAvailability;
import com.norsalix.game.colorfy.framework.utils.DeviceUtils;
import com.norsalix.game.colorfy.framework.utils.SafeHandler;
import com.norsalix.game.colorfy.picture.Picture;
import com.norsalix.game.colorfy.dailychallenge.DailyChallengeDay;
import com.norsalix.game.colorfy.dailychallenge.DailyChallengeManager;
import com.norsalix.game.colorfy.dailychallenge.DailyChallengeMonth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DailyFragment extends Fragment {
    /**
     * Two columns match DailySpanSizeLookup, where a span of 2 fills a whole row and 1 fills half.
     */
    private final int spanCount = 2;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private DailyAdapter adapter;
    /**
     * Package-visible because DailySpanSizeLookup reads it by adapter position.
     */
    List<DailyItem> items;
    private DailySpacingDecoration itemDecoration;

    private com.ihs.commons.notification.NotificationListener dataListener = new com.ihs.commons.notification.NotificationListener() {
        @Override
        public final void onReceive(String s, com.ihs.commons.utils.NotificationData notificationData) {
            // The list is rebuilt before the decoration, which captures it, and the adapter is
            // updated last so all three see the same new list.
            items = buildItems();
            updateDecoration();
            adapter.updateData(items);
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            reportVisibleItems();
        }

        @Override
        public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Reports while dragging or idle but not during a fling's settling phase; the state
            // change to idle reports once the fling ends.
            if (DailyFragment.this.recyclerView.getScrollState() != RecyclerView.
                    SCROLL_STATE_SETTLING) {
                reportVisibleItems();
            }
        }
    };

    //////////////////////////////////////////////////////////////////////////
    // Data
    //////////////////////////////////////////////////////////////////////////
    private static List<DailyItem> buildItems() {
        // With no months the result is empty, even if a today entry exists.
        List<DailyItem> items = new ArrayList<>();
        List<DailyChallengeMonth> months = DailyChallengeManager.getInstance().months;
        if (months == null) {
            return items;
        }
        DailyChallengeDay dailyToday = DailyChallengeManager.getInstance().today;
        if (dailyToday != null) {
            // Today's pictures go first as TODAY_ITEM rows.
            List<Picture> todays = dailyToday.tasks;
            for (Picture picture : todays) {
                DailyItem item = new DailyItem(picture);
                items.add(item);
            }
        }
        for (DailyChallengeMonth month : months) {
            items.add(new DailyItem(month));
            int index = 0;
            for (DailyChallengeDay day : month.days) {
                // Days equal to today are skipped so today's pictures appear only once, at the
                // top.
                if (!day.equals(dailyToday)) {
                    for (Picture picture : day.tasks) {
                        DailyItem item = new DailyItem(picture, index);
                        items.add(item);
                        // The index counts pictures, not days, and restarts at zero for each
                        // month: days with 2 and 1 pictures give indexes 0, 1 and 2.
                        ++index;
                    }
                }
            }
        }
        return items;
    }

    //////////////////////////////////////////////////////////////////////////
    // Visible item report
    //////////////////////////////////////////////////////////////////////////
    private int delayMs = (int) (com.ihs.commons.config.ConfigReader.getFloat(0.5f, new String[]{"Application", "position_event_new_ui"}) * 1000);
    /**
     * Ids of pictures that were fully visible at the last report; only the keys are used.
     */
    private Map<String, String> visibleItems = new HashMap<>();
    private SafeHandler delayedMessages = new SafeHandler(new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            com.norsalix.game.colorfy.framework.analytics.Analytics.beginEvent();
            Map<String, String> params = new HashMap<>();
            params.put("id", (String) msg.obj);
            params.put("source", "Page_Daily");
            com.norsalix.game.colorfy.framework.analytics.Analytics.putEventParams(params);
            com.norsalix.game.colorfy.framework.analytics.Analytics.endEvent();
            return true;
        }
    });
    /**
     * Mirrors setUserVisibleHint; reports are skipped while the page is hidden.
     */
    private boolean userVisible = false;

    private void reportVisibleItems() {
        if (!AdAvailability.isEnabled()) {
            return;
        }
        if (layoutManager == null) {
            return;
        }
        // Both positions are negative when no item is fully visible, which ends the report early
        // below.
        int start = layoutManager.findFirstCompletelyVisibleItemPosition();
        int end = layoutManager.findLastCompletelyVisibleItemPosition();
        if (!userVisible || start < 0 || end < 0) {
            return;
        }
        Map<String, String> currentVisible = new HashMap<>();
        try {
            // Clamps end to the list so a layout position beyond the current list cannot index
            // past its end.
            if (end >= items.size()) {
                end = items.size() - 1;
            }
            for (int i = start; i <= end; ++i) {
                // Only regular picture rows are reported; month titles and today rows are ignored.
                if (items.get(i).type == DailyItem.DailyItemType.PICTURE_ITEM) {
                    Picture picture = items.get(i).picture;
                    currentVisible.put(picture.getPictureId(), "id");
                    if (!visibleItems.containsKey(picture.getPictureId())) {
                        // Messages are keyed by adapter position and carry the picture id, by
                        // which they are cancelled once the picture leaves the view.
                        if (!delayedMessages.hasMessage(i)) {
                            Message message = Message.obtain();
                            message.what = i;
                            message.obj = picture.getPictureId();
                            delayedMessages.sendDelayed(message, delayMs);
                        }
                    }
                }
            }
            // Ids seen last time but absent now are passed to the handler as tokens to remove
            // their queued messages.
            for (String id : visibleItems.keySet()) {
                if (!currentVisible.containsKey(id)) {
                    delayedMessages.handler.removeCallbacksAndMessages(id);
                }
            }
            // On an exception below this line is not reached, so visibleItems keeps the previous
            // set.
            visibleItems = currentVisible;
        } catch (Exception e) {
            Logger.debug(e.getMessage());
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // View
    //////////////////////////////////////////////////////////////////////////
    private void updateDecoration() {
        // The gap is a share of screen width: a 1080 px phone gives 1080 × 0.04666… = 50.4,
        // truncated to 50 px.
        double decorationRatio = DeviceUtils.isTablet() ? 0.0556640625 : 0.04666666666666667;
        double decoration = DeviceUtils.getScreenWidth() * decorationRatio;
        int off = (int) decoration;
        // The previous decoration is removed so gaps do not stack on each rebuild; on the first
        // call it is still null.
        if (itemDecoration != null) {
            recyclerView.removeItemDecoration(itemDecoration);
        }
        // The same gap is used on all four sides, and the decoration keeps a reference to the
        // current list.
        itemDecoration = new DailySpacingDecoration(items, off, off, off, off);
        recyclerView.addItemDecoration(itemDecoration);
    }

    //////////////////////////////////////////////////////////////////////////
    // Life Cycle
    //////////////////////////////////////////////////////////////////////////
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.daily_layout, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.daily_recycle_view);
        // The layout manager must exist before reportVisibleItems can run; until then that method
        // returns early.
        layoutManager = new GridLayoutManager(getActivity(), spanCount, GridLayoutManager.
                VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Items are built before the adapter and the decoration, since both take this list.
        items = buildItems();
        adapter = new DailyAdapter(items);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);

        adapter.setSpanSizeLookup(new DailySpanSizeLookup(this));
        updateDecoration();

        // Paired with the removal in onDestroy.
        com.ihs.commons.notification.Notifier.addObserver("daily_challenge_data_changed", dataListener);
        return v;
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        com.ihs.commons.notification.Notifier.removeObserver("daily_challenge_data_changed", dataListener);
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * May be called before the view exists; reportVisibleItems then returns at its null layout
     * manager check.
     */
    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        if (isVisibleToUser) {
            // The red dot is consumed only when coming from another page, so repeated visible
            // hints do not consume it again.
            if (PageTracker.getCurrentPage() != PageTracker.PageType.DAILY) {
                DailyChallengeManager.getInstance().markRedDotConsumed();
            }
            PageTracker.setCurrentPage(PageTracker.PageType.DAILY);
            reportVisibleItems();
        } else {
            // Hiding drops all queued events and forgets visible ids, so on return every picture
            // starts a fresh delay.
            delayedMessages.removeAll();
            visibleItems.clear();
        }
    }
}
