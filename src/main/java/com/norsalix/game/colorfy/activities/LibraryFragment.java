/*
 * Hosts the Library page as a tab strip over a view pager whose pages are a gallery of levels and,
 * when a config switch allows, a daily-challenge page. onCreateView builds the pager and custom
 * tab views and keeps the Daily tab's red-dot view; a notification observer registered there and
 * removed in onDestroy refreshes that dot whenever "daily_tab_red_dot_changed" is posted. onResume
 * handles a pending level-up by jumping to the gallery and showing the level-up dialog, reports
 * the visible page to PageTracker, and redraws the red dot and the "Lv." title.
 */
package com.norsalix.game.colorfy.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.activities.daily.DailyFragment;
import com.norsalix.game.colorfy.activities.level.LevelFragment;
import com.norsalix.game.colorfy.activities.launch.PageTracker;
import com.norsalix.game.colorfy.dialogs.LevelUpDialog;
import com.norsalix.game.colorfy.framework.level.UserLevelManager;
import com.norsalix.game.colorfy.framework.utils.PrefsUtils;
import com.norsalix.game.colorfy.dailychallenge.DailyChallengeManager;
import com.norsalix.game.colorfy.localization.LocalizedContent;

/**
 * Library page
 */
public final class LibraryFragment extends Fragment {
    private TextView titleView;
    private ImageView redDot;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Runs on every "daily_tab_red_dot_changed" notification and only redraws the dot; the tab
     * layout itself is not touched.
     */
    private com.ihs.commons.notification.NotificationListener redDotListener = new com.ihs.commons.notification.NotificationListener() {
        @Override
        public void onReceive(String s, com.ihs.commons.utils.NotificationData notificationData) {
            refreshRedDot();
        }
    };

    /**
     * refresh red dot
     */
    private void refreshRedDot() {
        // redDot is assigned only when the Daily tab exists, so with pageCount 1 it stays null and
        // this method does nothing.
        if (redDot == null) {
            return;
        }
        // A pending daily task shows the red-point drawable; otherwise a transparent background
        // hides the dot without changing the layout.
        if (DailyChallengeManager.getInstance().hasPendingTasks()) {
            redDot.setBackgroundResource(R.drawable.red_point);
        } else {
            redDot.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it to the container.
        View view = inflater.inflate(R.layout.fragment_library, container, false);
        titleView = (TextView)view.findViewById(R.id.library_title);

        viewPager = (ViewPager) view.findViewById(R.id.pager);
        // getFragmentManager is passed, so the pages are managed by the same manager that holds
        // this fragment.
        viewPager.setAdapter(new LibraryPagerAdapter(getFragmentManager()));
        tabLayout = (TabLayout) view.findViewById(R.id.home_tab_layout);
        // setupWithViewPager creates one tab per adapter page, so the getTabAt loop below must run
        // after this call.
        tabLayout.setupWithViewPager(viewPager);

        // Labels are ordered to match PageTab: index 0 is the gallery (HOME) and index 1 is Daily.
        String[] tabs = {
                LocalizedContent.getInstance().getString("200003", "Gallery"),
                LocalizedContent.getInstance().getString("200002", "Daily"),
        };
        // The loop is bounded by pageCount, not tabs.length, so with one page only the "Gallery"
        // label is used.
        for (int i = 0; i < LibraryPagerAdapter.pageCount; i++) {
            View item = View.inflate(getContext(), R.layout.library_item_layout, null);

            //Set tab text
            ((TextView)item.findViewById(R.id.item_text)).setText(tabs[i]);

            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(item);
                // Only the Daily tab's custom view keeps a reference to its red-dot image.
                if (i == LibraryPagerAdapter.PageTab.DAILY.index) {
                    redDot = (ImageView) item.findViewById(R.id.item_red_dot);
                }
            }
        }

        //Listen for red dot change
        com.ihs.commons.notification.Notifier.addObserver("daily_tab_red_dot_changed", redDotListener);
        return view;
    }

    @Override
    public void onDestroy() {
        // Removes the observer added in onCreateView so notifications stop reaching this fragment
        // after destruction.
        com.ihs.commons.notification.Notifier.removeObserver("daily_tab_red_dot_changed", redDotListener);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        //After user level change, switch to gallery tab and show level up pop window
        if (UserLevelManager.isLevelUp()) {
            // The gallery page is selected before the dialog is shown, so the dialog appears over
            // the gallery.
            viewPager.setCurrentItem(LibraryPagerAdapter.PageTab.HOME.index);
            if (UserLevelManager.isLevelUp()) {
                LevelUpDialog dialog = new LevelUpDialog();
                dialog.show(getActivity().getSupportFragmentManager(), "");
                // The level-up flag is cleared by writing false to key_level_up in the
                // file_user_level prefs file once the dialog is shown.
                PrefsUtils.putBooleanIn("file_user_level", "key_level_up", false);
            }
        }

        //Track page
        if (viewPager.getCurrentItem() == LibraryPagerAdapter.PageTab.HOME.index) {
            // The gallery page is reported as LEVEL and the daily page as DAILY; any other index
            // reports nothing.
            PageTracker.setCurrentPage(PageTracker.PageType.LEVEL);
        } else if (viewPager.getCurrentItem() == LibraryPagerAdapter.PageTab.DAILY.index) {
            PageTracker.setCurrentPage(PageTracker.PageType.DAILY);
        }

        // Refreshed on each resume because a red-dot notification can arrive while the fragment is
        // not in front.
        refreshRedDot();

        if (titleView != null) {
            // Fills the localized pattern with the current level, e.g. level 7 with the default
            // pattern gives "Lv. 7".
            titleView.setText(String.format(LocalizedContent.getInstance().getString("100011", "Lv. %s"), UserLevelManager.getUserLevel()));
        }
    }

    static final class LibraryPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Read once, when the class is first loaded: DailyChallengeEnable true gives 2 pages,
         * false or missing gives 1, and later config changes are not picked up.
         */
        static final int pageCount = com.ihs.commons.config.ConfigReader.getBoolean(false, new String[]{"Application", "FeatureSwitch", "DailyChallengeEnable"}) ? 2 : 1;

        public LibraryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // Positions match PageTab indices: 0 builds LevelFragment and 1 builds DailyFragment.
            switch (position) {
                case 0:
                    fragment = new LevelFragment();
                    break;
                case 1:
                    fragment = new DailyFragment();
                    break;
            }
            return fragment;
        }

        /**
         * Library has 2 tabs,Gallery and Daily.
         */
        public enum PageTab {
            HOME(0),
            DAILY(1);

            /**
             * Pager and tab position of the page, used by onCreateView and onResume to pick or
             * compare pages.
             */
            int index;

            PageTab(int index) {
                this.index = index;
            }
        }
    }
}
