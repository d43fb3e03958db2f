/*
 * Shows the user's saved pictures in a two-column grid, optionally topped by a daily-challenge
 * header when an ad switch is on. The picture list comes from the repository and is reloaded
 * whenever a picture-modified notification arrives, for as long as the observer registered in
 * onCreateView stays attached. Scrolling and page-visibility changes feed updateVisibleRange,
 * which converts adapter positions into list indexes and passes them through checkVisibleRange to
 * reportVisibleCards. That method queues a delayed message per newly visible picture, and
 * idScheduler turns each message into one analytics event. Hiding the page cancels pending
 * messages and forgets which pictures were seen.
 */
package com.norsalix.game.colorfy.activities.myart;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.ihs.commons.config.ConfigReader;
import com.ihs.commons.notification.NotificationListener;
import com.ihs.commons.notification.Notifier;
import com.ihs.commons.logging.Logger;
import com.ihs.commons.utils.NotificationData;
import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.activities.launch.DrawLauncher;
import com.norsalix.game.colorfy.activities.launch.PageTracker;
import com.norsalix.game.colorfy.activities.view.ScaledImageView;
import com.norsalix.game.colorfy.framework.analytics.Analytics;
import com.norsalix.game.colorfy.picture.Picture;
import com.norsalix.game.colorfy.dailychallenge.DailyChallengeDay;
import com.norsalix.game.colorfy.dailychallenge.DailyChallengeManager;
import com.norsalix.game.colorfy.localization.LocalizedContent;
import com.norsalix.game.colorfy.picture.data.impl.PictureRepositoryImpl;
import com.norsalix.game.colorfy.framework.ads.AdAvailability;
import com.norsalix.game.colorfy.framework.ads.AdManager;
import com.norsalix.game.colorfy.framework.utils.DeviceUtils;
import com.norsalix.game.colorfy.framework.utils.ImageLoader;
import com.norsalix.game.colorfy.framework.utils.SafeHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MyArtsFragment extends Fragment {

    private RecyclerView recyclerView;
    MyArtsAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private ViewStub emptyStub;

    /**
     * Must match the span count fixed inside SpacingDecoration, which assumes two columns.
     */
    private final int spanCount = 2;
    DrawLauncher.DrawSource imageSource;
    /**
     * Indexed by reportVisibleCards, so it is reassigned together with the adapter's data on every
     * reload.
     */
    List<Picture> artList = new ArrayList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Mirrors the last setUserVisibleHint value; visibility reports run only while it is true.
     */
    private boolean userVisible = false;

    /**
     * Relies on adapter and emptyStub set in onCreateView, which is where this listener gets
     * registered.
     */
    private NotificationListener eventListener = new NotificationListener() {
            @Override
            public final void onReceive(String s, NotificationData notificationData) {
                artList = PictureRepositoryImpl.getInstance().getMyArtPictures();
                adapter.setData(artList);
                updateEmptyState();
            }
        };

    /**
     * Negative positions arise when no item is fully visible, because the layout manager then
     * returns -1 and the header count is subtracted from it.
     */
    private void checkVisibleRange(int first, int last) {
        if (!userVisible) return;
        if (first < 0 || last < 0) return;

        reportVisibleCards(first, last);
    }

    /**
     * Recomputes the range on scroll-state changes and on each scroll step except while settling
     * after a fling, avoiding a pass on every fling frame.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public final void onScrollStateChanged(RecyclerView recyclerView, int s) {
            super.onScrollStateChanged(recyclerView, s);
            updateVisibleRange();
        }

        @Override
        public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (MyArtsFragment.this.recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_SETTLING)
                updateVisibleRange();
        }
    };

    // Schedules a delayed report for each visible picture not already tracked in the previous pass.
    private void reportVisibleCards(int fIndex, int eIndex) {
        Map<String, String> keys = new HashMap<>();
        try {
            // Clamps the end to the list; with 3 pictures and a computed last index of 5, the loop
            // stops at index 2.
            if (eIndex >= artList.size()) {
                eIndex = artList.size() - 1;
            }
            for (int i = fIndex; i <= eIndex; ++i) {
                Picture item = artList.get(i);
                if (item == null || item.getPictureId() == null) {
                    continue;
                }
                keys.put(item.getPictureId(), "");
                // Position goes into message.what so a still-pending message for the same slot
                // blocks a duplicate.
                if (!shownIds.containsKey(item.getPictureId()) && !idScheduler.hasMessage(i)) {
                    Message message = Message.obtain();
                    message.what = i;
                    message.obj = item.getPictureId();
                    idScheduler.sendDelayed(message, idDelayMillis);
                }
            }
            // Replaced rather than merged, so a picture that leaves view and comes back is
            // scheduled again.
            shownIds = keys;
        } catch (Exception e) {
            // Any exception ends the pass with a debug log and leaves shownIds unchanged.
            Logger.debug(e.getMessage());
        }
    }

    /**
     * Delay in milliseconds between a picture becoming visible and its report.
     */
    private int idDelayMillis = ConfigReader.getInt(500, new String[]{});
    /**
     * Ids visible in the most recent pass; only the keys are checked.
     */
    private Map<String, String> shownIds = new HashMap<>();

    /**
     * Runs once per queued message after the delay and logs one analytics event carrying the
     * picture id from msg.obj.
     */
    private SafeHandler idScheduler = new SafeHandler(new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            Analytics.beginEvent();

            Map<String, String> map = new HashMap<>();
            map.put("", (String)msg.obj);
            map.put("source", "");
            Analytics.putEventParams(map);
            Analytics.endEvent();
            return true;
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_arts, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.myArt_recyclerView);

        TextView titleView = (TextView) view.findViewById(R.id.myArt_title);
        String title = LocalizedContent.getInstance().getString("", "");
        titleView.setText(title);

        emptyStub = (ViewStub) view.findViewById(R.id.empty_stubCompat);
        layoutManager = new GridLayoutManager(getActivity(), spanCount, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        imageSource = new DrawLauncher.DrawSource(DrawLauncher.DrawSource.DrawSourceType.MY_ART_SOURCE);
        // The repository list is handed to the adapter and also kept for index lookups during
        // visibility reports.
        artList = PictureRepositoryImpl.getInstance().getMyArtPictures();
        adapter = new MyArtsAdapter(artList);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);

        // With the switch off no header is added, so the header count is 0 and list indexes equal
        // adapter positions.
        if (AdManager.isInterstitialSwitchOn("Card", "Art_Carousel")) {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat yearFormat = null;
            SimpleDateFormat monthDayFormat = null;
            if (LocalizedContent.isChineseLocale()) {
                yearFormat = new SimpleDateFormat("yyyy 年");
                monthDayFormat = new SimpleDateFormat("");
            } else {
                yearFormat = new SimpleDateFormat("yyyy");
                monthDayFormat = new SimpleDateFormat("", Locale.getDefault());
            }
            String yearText = yearFormat.format(calendar.getTime());
            String monthDayText = monthDayFormat.format(calendar.getTime());

            DailyChallengeDay currentDay = DailyChallengeManager.getInstance().getCurrentDay();
            Picture todayIcon = null;
            // The day's first task, if any, supplies the header image, click target and EXP text;
            // with no day or no tasks they stay empty.
            if (currentDay != null) {
                List<Picture> todayItems = currentDay.tasks;
                if (todayItems != null && todayItems.size() > 0)
                    todayIcon = todayItems.get(0);
            }

            View daily = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_ad_in_levelmain, recyclerView, false);
            int screenWidth = DeviceUtils.getScreenWidth();
            // Two thirds of screen width; a 1080 px wide screen gives a 720 px header.
            daily.getLayoutParams().height = screenWidth * 2 / 3;
            View dailyLayout = daily.findViewById(R.id.layout_daily);
            dailyLayout.setVisibility(View.VISIBLE);
            final Picture challenge = todayIcon;
            if (todayIcon != null) {
                ScaledImageView iv = (ScaledImageView) dailyLayout.findViewById(R.id.iv);
                ImageLoader.loadImage(iv.getContext(), iv, todayIcon.getFilePath());
                dailyLayout.findViewById(R.id.tv_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        if (challenge == null) {
                            return;
                        }

                        // A finished challenge opens the picture view by id; an unfinished one
                        // opens the drawing screen with the picture itself.
                        if (challenge.isFinished()) {
                            DrawLauncher.startPictureActivity(v.getContext(), challenge.getPictureId(), imageSource);
                        } else {
                            DrawLauncher.startDrawActivity(v.getContext(), challenge, imageSource);
                        }
                    }
                });
            }

            TextView yearTV = (TextView) dailyLayout.findViewById(R.id.tv_year);
            TextView expTV = (TextView) dailyLayout.findViewById(R.id.tv_exp);
            TextView button = (TextView) dailyLayout.findViewById(R.id.tv_button);
            TextView tips = (TextView) dailyLayout.findViewById(R.id.tv_tips);
            TextView monthDayTV = (TextView) dailyLayout.findViewById(R.id.tv_month_day);

            String tipsKey = "";
            String tipsDefault = "Start your daily pixel journey";
            String tipsText = LocalizedContent.getInstance().getString(tipsKey, tipsDefault);
            String btnTextKey = "";
            String btnTextDefault = "START";
            String buttonText = LocalizedContent.getInstance().getString(btnTextKey, btnTextDefault);

            String expRawText = LocalizedContent.getInstance().getString("", "%s EXP");
            // Left blank without a challenge picture; otherwise the picture's EXP value fills the
            // localized pattern.
            String expText = todayIcon != null ? String.format(expRawText, todayIcon.getExp()) : "";

            tips.setText(tipsText);
            button.setText(buttonText);
            expTV.setText(expText);
            yearTV.setText(yearText);
            monthDayTV.setText(monthDayText);

            adapter.addHeaderView(daily);
        }

        // Receives the header count after the optional header is added, so its column math skips
        // that header.
        recyclerView.addItemDecoration(new SpacingDecoration(adapter.getHeaderLayoutCount()));
        updateEmptyState();
        // Registered only after the adapter and empty view exist, because the listener uses both;
        // removed in onDestroy.
        Notifier.addObserver(com.norsalix.game.colorfy.picture.EventNames.PICTURE_MODIFIED, eventListener);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Notifier.removeObserver(com.norsalix.game.colorfy.picture.EventNames.PICTURE_MODIFIED, eventListener);
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        // Becoming visible runs a pass at once instead of waiting for a scroll; hiding cancels
        // queued reports so a later return reports visible pictures afresh.
        if (isVisibleToUser) {
            PageTracker.setCurrentPage(PageTracker.PageType.MY_ART);
            updateVisibleRange();
        } else {
            idScheduler.removeAll();
            shownIds.clear();
        }
    }

    private void updateVisibleRange() {
        if (!AdAvailability.isEnabled()) {
            return;
        }
        // The pager can call setUserVisibleHint before onCreateView has created the layout
        // manager.
        if (layoutManager == null) {
            return;
        }
        int firstp = ((GridLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
        // Adapter positions include the header; with one header and fully visible positions 1 to
        // 4, indexes 0 to 3 are checked, and a first position inside the header is clamped to 0.
        firstp -= adapter.getHeaderLayoutCount();
        if (firstp < 0) {
            firstp = 0;
        }
        int lastp = ((GridLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition();
        lastp -= adapter.getHeaderLayoutCount();
        checkVisibleRange(firstp, lastp);
    }

    void updateEmptyState() {
        // Headers and footers count too, so with the daily header present the empty view stays
        // hidden even with no pictures.
        int itemSize = artList.size() + adapter.getHeaderLayoutCount() + adapter.getFooterLayoutCount();
        emptyStub.setVisibility(itemSize > 0 ? View.GONE : View.VISIBLE);
    }

}
