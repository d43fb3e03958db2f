/*
 * Supplies the main screen's two pager pages: getItem maps position 0 to a new LibraryFragment and
 * position 1 to a new MyArtsFragment, matching the MainTab indexes.
 */
package com.norsalix.game.colorfy.activities.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.norsalix.game.colorfy.activities.LibraryFragment;
import com.norsalix.game.colorfy.activities.myart.MyArtsFragment;

public final class MainPagerAdapter extends FragmentStatePagerAdapter {

    public enum MainTab {
        HOME(0),
        MY_ART(1);

        /**
         * Pager position of the tab, compared against the requested position in getItem.
         */
        public int index;

        MainTab(int index) {
            this.index = index;
        }

    }

    /**
     * Must equal the number of MainTab entries, since getItem returns null for any other position.
     */
    private int pageCount = 2;

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public final int getCount() {
        return pageCount;
    }

    @Override
    public final Fragment getItem(int position) {
        Fragment item = null;
        if (MainTab.HOME.index == position) {
            item = new LibraryFragment();
        } else if (MainTab.MY_ART.index == position) {
            item = new MyArtsFragment();
        }
        return item;
    }

}
