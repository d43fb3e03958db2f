/*
 * Shows all pictures grouped by level in a two-column grid, with full-width level headers,
 * optional ad cards, an end tip and a legal-links footer, and logs when rows and picture cards
 * stay on screen long enough. buildItems turns the repository's level map into the LevelItem list
 * that both the adapter and LevelSpacingDecoration read, so whenever the list is replaced the
 * decoration is rebuilt as well. Scrolling drives two delayed-message schedulers: rowScheduler
 * reports each row once after rowDelayMillis, and idScheduler reports a picture id after
 * idDelayMillis unless the card scrolls away or the page is hidden first. Card reporting runs only
 * while the page is user-visible and AdAvailability is enabled.
 */
package com.norsalix.game.colorfy.activities.level;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.ihs.commons.config.ConfigReader;
import com.ihs.commons.logging.Logger;
import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.activities.launch.PageTracker;
import com.norsalix.game.colorfy.framework.analytics.Analytics;
import com.norsalix.game.colorfy.picture.Picture;
import com.norsalix.game.colorfy.framework.ads.AdAvailability;
import com.norsalix.game.colorfy.framework.ads.AdManager;
import com.norsalix.game.colorfy.framework.utils.DeviceUtils;
import com.norsalix.game.colorfy.framework.utils.SafeHandler;
import com.norsalix.game.colorfy.localization.LocalizedContent;
import com.norsalix.game.colorfy.picture.data.impl.PictureRepositoryImpl;

import net.vallara.common.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LevelFragment extends Fragment {
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private LevelSpacingDecoration itemDecoration;
    private View linkView;
    /**
     * Grid column count; full-width items return it from the span lookup, and the scroll listener
     * divides positions by it to get a row number.
     */
    private final int spanCount = 2;

    /**
     * Replaced, not mutated, by onCreateView and onResume; the adapter and the decoration each
     * keep the list reference they were given at that time.
     */
    private List<LevelItem> items = new ArrayList<>();
    /**
     * An ad card follows every cardInterval-th level; onCreate overwrites this with the config
     * value (default 3) before buildItems first runs.
     */
    private int cardInterval = 2;

    LevelMainAdapter levelAdapter;
    /**
     * False until the first onResume, which is skipped because onCreateView has just built the
     * same list.
     */
    private boolean resumed;
    /**
     * Mirrors setUserVisibleHint; card-id events are queued only while this is true.
     */
    private boolean userVisible = false;



    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Rechecks cards when scrolling starts or stops, including the idle state after a
            // fling whose settling moves onScrolled skipped.
            checkVisibleItems();
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // While a fling is settling, positions are not checked, so cards passing by quickly
            // are not queued.
            if (LevelFragment.this.recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_SETTLING) {
                checkVisibleItems();
            }

            if (LevelFragment.this.recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_SETTLING) {
                // The row number is the adapter position minus headers, divided by the span count;
                // for example, with no headers, position 5 gives row 5 / 2 = 2.
                int firstPosition = (layoutManager.findFirstCompletelyVisibleItemPosition() - levelAdapter.getHeaderLayoutCount()) / layoutManager.getSpanCount();
                int lastPosition = (layoutManager.findLastCompletelyVisibleItemPosition() - levelAdapter.getHeaderLayoutCount()) / layoutManager.getSpanCount();

                if (firstPosition == visibleFirstRow && visibleLastRow == lastPosition) {
                    //Do nothing
                } else {
                    // Both fields at -1 mean no row range has been seen yet, so everything visible
                    // is scheduled and there is nothing to cancel.
                    if (visibleFirstRow == -1 && visibleLastRow == -1) {
                        visibleFirstRow = firstPosition;
                        visibleLastRow = lastPosition;
                        scheduleRowEvents(visibleFirstRow, visibleLastRow);
                        return;
                    }

                    scheduleRowEvents(firstPosition, lastPosition);

                    // Cancel pending events for rows that scrolled out of view
                    int oldPosStart, oldPosEnd;
                    // When the range moved down, the rows above the new first row left the view;
                    // otherwise the rows below the new last row did. For example, rows 2..4
                    // becoming 3..5 cancels only row 2.
                    if (firstPosition >= visibleFirstRow) {
                        oldPosStart = visibleFirstRow;
                        oldPosEnd = firstPosition - 1;
                    } else {
                        oldPosStart = lastPosition + 1;
                        oldPosEnd = visibleLastRow;
                    }
                    cancelRowEvents(oldPosStart, oldPosEnd);

                    visibleFirstRow = firstPosition;
                    visibleLastRow = lastPosition;
                }
            }

        }
    };



    // Report Events
    private List<Integer> reportedRows = new ArrayList<>();
    /**
     * First and last row from the previous check; both stay -1 until the first scroll that is not
     * settling.
     */
    private int visibleFirstRow = -1;
    private int visibleLastRow = -1;
    /**
     * The config value is read as seconds and turned into milliseconds. The default of 3 gives a
     * 3000 ms delay before a row counts as shown; a card's default is half a second.
     */
    private int rowDelayMillis = ConfigReader.getInt(3, "Application", "position_event_new_ui") * 1000;
    /**
     * Reads the same config key as rowDelayMillis, but as a float with a 0.5 default, so 0.5
     * becomes 500 ms.
     */
    private int idDelayMillis = (int) (ConfigReader.getFloat(0.5f, "Application", "position_event_new_ui") * 1000);
    /**
     * Picture ids visible at the last card check; only the keys are ever looked up.
     */
    private Map<String, String> shownIds = new HashMap<>();
    /**
     * Each message's what is the row index. When it fires, the row is added to reportedRows so
     * scheduleRowEvents never queues it again, and the row is logged 1-based, so what 0 logs row
     * 1.
     */
    private SafeHandler rowScheduler = new SafeHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            reportedRows.add(msg.what);
            Map<String, String> map = new HashMap<>();
            map.put("row", "" + (msg.what + 1));
            AnalyticsTracker.logEvent("position_show_new_ui", map);
            return true;
        }
    });

    /**
     * Logs the picture id carried in `msg.obj` once its delay has passed, unless the card left the
     * view or setUserVisibleHint(false) removed it first.
     */
    private SafeHandler idScheduler = new SafeHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Analytics.beginEvent();
            Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("id", (String) msg.obj);
            paramsMap.put("source", "Page_Level");
            Analytics.putEventParams(paramsMap);
            Analytics.endEvent();
            return true;
        }
    });


    /**
     * Both positions are -1 when no item is completely visible, and then nothing is reported.
     */
    private void checkVisibleRange(int firstVisible, int lastVisible) {
        if (userVisible) {
            if (firstVisible >= 0 && lastVisible >= 0) {
                reportVisibleCards(firstVisible, lastVisible);
            }
        }
    }

    /**
     * Queues one delayed message per row in range, skipping rows already reported and rows whose
     * message is still pending, so repeated scroll callbacks don't restart the delay.
     */
    private void scheduleRowEvents(int oldPosStart,int oldPosEnd) {
        for (int i = oldPosStart; i <= oldPosEnd; i++) {
            if (!reportedRows.contains(i)) {
                if (!rowScheduler.hasMessage(i)) {
                    rowScheduler.handler.sendEmptyMessageDelayed(i, rowDelayMillis);
                }
            }
        }
    }

    /**
     * Removes pending messages for rows that left the view; a row that was already reported stays
     * in reportedRows.
     */
    private void cancelRowEvents(int oldPosStart,int oldPosEnd) {
        for (int i = oldPosStart; i <= oldPosEnd; i++) {
            rowScheduler.handler.removeMessages(i);
        }
    }

    /**
     * Queues a delayed id event for each image card in range that was not on screen during the
     * previous check, and cancels the event of a card that is no longer on screen. Afterwards
     * shownIds is replaced with only the ids visible now, so a card that leaves and comes back is
     * reported again.
     */
    private void reportVisibleCards(int firstVisible, int lastVisible) {
        Map<String, String> newMap = new HashMap<>();
        try {
            // Clamps the end to the last list index; for example, positions 4..12 with 10 items
            // loop over 4..9.
            int loopEnd = lastVisible < items.size() ? lastVisible : items.size() - 1;
            for (int i = firstVisible; i <= loopEnd; i++) {
                if (items.get(i).getItemType() == LevelItem.PICTURE) {
                    Picture pictureInfo = items.get(i).picture;
                    newMap.put(pictureInfo.getPictureId(), "id");
                    if (!shownIds.containsKey(pictureInfo.getPictureId())) {
                        // The pending check is keyed by position, while the id goes in obj so that
                        // it can serve as the removal token below.
                        if (!idScheduler.hasMessage(i)) {
                            Message message = Message.obtain();
                            message.what = i;
                            message.obj = pictureInfo.getPictureId();
                            idScheduler.sendDelayed(message, idDelayMillis);
                        }
                    }
                }
            }
            for (String id : shownIds.keySet()) {
                if (!newMap.containsKey(id)) {
                    // Removes pending messages whose obj is this id token, so a card that left
                    // before its delay passed is not logged.
                    idScheduler.handler.removeCallbacksAndMessages(id);
                }
            }
            shownIds = newMap;
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }


    /**
     * Walks the level map in its own iteration order. Each level adds a full-width header before
     * its first picture, then one item per picture carrying its index within the level. With the
     * Home_Carousel switch on, one ad item goes before the very first header. With Home_Process
     * on, an ad item follows each level whose 1-based count is a multiple of cardInterval, for
     * example levels 3, 6 and 9 when the interval is 3. A level with no pictures adds no header
     * but still counts toward the interval.
     */
    private List<LevelItem> buildItems() {
        Map<Integer, List<Picture>> allLevelPictures = PictureRepositoryImpl.getInstance().getAllPictures();
        List<LevelItem> dataList = new ArrayList<>();

        // Add ads image;
        int index = 0;
        for (Map.Entry<Integer, List<Picture>> entry :  allLevelPictures.entrySet()) {
            int level = entry.getKey();
            List<Picture> oneLevelPictures = allLevelPictures.get(level);
            for (int i = 0; i < oneLevelPictures.size(); i++) {
                if (AdManager.isInterstitialSwitchOn("Card", "Home_Carousel")) {
                    if (index == 0 && i == 0) {
                        dataList.add(new LevelItem());
                    }
                }
                Picture picture = oneLevelPictures.get(i);

                if (i == 0) {
                    dataList.add(new LevelItem(level, picture.getExp()));
                }

                dataList.add(new LevelItem(picture, i));
            }

            if (AdManager.isInterstitialSwitchOn("Card", "Home_Process")) {
                if ((index + 1) % cardInterval == 0) {
                    dataList.add(new LevelItem());
                }
            }

            index++;
        }

        return dataList;
    }

    private void refreshDecoration() {
        // The gap is a fixed fraction of screen width; for example, 1080 × 0.0467 = 50.4,
        // truncated to 50 px on a 1080 px wide phone.
        int space = (int) (DeviceUtils.isTablet() ? DeviceUtils.getScreenWidth() * 0.0556640625 : DeviceUtils.getScreenWidth() * 0.04666666666666667);


        // The old decoration is removed first; otherwise both would stay attached, each reading
        // its own item list.
        if (itemDecoration != null) {
            recyclerView.removeItemDecoration(itemDecoration);
        }

        // A new decoration is needed whenever items is replaced, since it keeps the list it was
        // constructed with.
        itemDecoration = new LevelSpacingDecoration(items, space, space, space, space);
        recyclerView.addItemDecoration(itemDecoration);
    }

    private void checkVisibleItems() {
        if (AdAvailability.isEnabled()) {
            // This method is reached from setUserVisibleHint as well as from scrolling, so this
            // guards calls made before onCreateView has created the layout manager.
            if (layoutManager == null) {
                return;
            }

            int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            int lastVisiblePos = layoutManager.findLastCompletelyVisibleItemPosition();

            checkVisibleRange(firstVisiblePos, lastVisiblePos);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cardInterval = ConfigReader.getInt(3, "Application", "Card_Appear_Level");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.auto_refresh_main_fragment, container, false);
        recyclerView = view.findViewById(R.id.refresh_main_recycle_view);

        layoutManager = new GridLayoutManager(getActivity(), spanCount, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        items = buildItems();

        linkView = inflater.inflate(R.layout.main_link_layout, null);
        TextView privacyText = (TextView) linkView.findViewById(R.id.btn_privacy_policy);
        privacyText.setText(LocalizedContent.getInstance().getString("400002", "PRIVACY POLICY"));
        TextView termsText = (TextView) linkView.findViewById(R.id.btn_terms_of_service);
        termsText.setText(LocalizedContent.getInstance().getString("400003", "TERMS OF SERVICE"));
        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String PRIVACY_URL_DEFAULT = "https://legal.example/";
                // A configured URL, when present, replaces the built-in default; the terms link
                // below works the same way.
                String URL = ConfigReader.getString(PRIVACY_URL_DEFAULT, "Application", "MAGIC_ARTS", "PrivacyPolicyURL");
                DeviceUtils.openUrl(getContext(), URL);
            }
        });

        termsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String PRIVACY_URL_DEFAULT = "https://legal.example/terms-of-service.html";
                String URL = ConfigReader.getString(PRIVACY_URL_DEFAULT, "Application", "MAGIC_ARTS", "TermsOfServiceURL");
                DeviceUtils.openUrl(getContext(), URL);
            }
        });
        levelAdapter = new LevelMainAdapter(items);
        // Level headers (LEVELVIEW) and LEVELNOAD items fill the whole row; pictures and any other
        // type take one of the two columns.
        levelAdapter.setSpanSizeLookup(new BaseQuickAdapter.SpanSizeLookup() {
            @Override
            public int getSpanSize(GridLayoutManager gridLayoutManager, int i) {
                LevelItem item = levelAdapter.getItem(i);
                switch (item.itemType) {
                    case LevelItem.LEVELVIEW:
                        return spanCount;
                    case LevelItem.PICTURE:
                        return 1;
                    case LevelItem.LEVELNOAD:
                        return spanCount;
                    default:
                        return 1;
                }
            }
        });

        recyclerView.setAdapter(levelAdapter);
        recyclerView.addOnScrollListener(scrollListener);

        {
            // This tip is added before linkView, so it comes first among the footers.
            View v = inflater.inflate(R.layout.home_end_tips_layout, null);
            TextView textView = (TextView) v.findViewById(R.id.home_end_tips_text);
            textView.setText(LocalizedContent.getInstance().getString("500010", "New pictures will be unlocked when level up."));
            levelAdapter.addFooterView(v);
        }



        levelAdapter.addFooterView(linkView);

        refreshDecoration();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Ignore the first time;
        if (!resumed) {
            resumed = true;
            return;
        }
        List<LevelItem> items = buildItems();

        // The list is swapped only when its item count changed; a rebuild with the same number of
        // items is discarded even if its contents differ.
        if (this.items.size() != items.size()) {
            this.items = items;

            levelAdapter.setData(this.items);
            // Jumps to the top and rebuilds the decoration so that it reads the new list instead
            // of the old one.
            recyclerView.scrollToPosition(0);

            refreshDecoration();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;

        // Becoming visible checks the current cards at once, since no scroll event may follow.
        if (isVisibleToUser) {
            PageTracker.setCurrentPage(PageTracker.PageType.LEVEL);
            checkVisibleItems();
        } else {
            // Hiding drops pending id events and forgets shown ids, so every card on screen is
            // reported again the next time the page shows; row events keep running.
            idScheduler.removeAll();
            shownIds.clear();
        }
    }

}
