/*
 * Binds a flat list of DailyItem rows to three row layouts in a grid: a month title row, a regular
 * picture cell and a today cell. onCreateDefViewHolder runs once for each created view and
 * attaches the helper for that view type (PictureItem, MonthHolder or DailyTodayViewHolder) to the
 * holder. convert runs on each bind and hands the row's picture or month to that helper. Every
 * picture handed over carries the same draw source of the daily type.
 */
package com.norsalix.game.colorfy.activities.daily;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.activities.item.ItemBase;
import com.norsalix.game.colorfy.activities.item.PictureItem;
import com.norsalix.game.colorfy.activities.launch.DrawLauncher;
import com.norsalix.game.colorfy.picture.Picture;
import com.norsalix.game.colorfy.dailychallenge.DailyChallengeMonth;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DailyAdapter extends BaseMultiItemQuickAdapter<DailyItem, DailyAdapter.ViewHolder> {

    /**
     * One instance is built in the constructor and passed on every picture bind, so each cell
     * launched from this list reports the same source.
     */
    private DrawLauncher.DrawSource drawSource;

    public DailyAdapter(List<DailyItem> data) {
        super(data);
        // Each type code is tied to its layout; the view type of a row is the code returned by
        // DailyItem.getItemType.
        addItemType(DailyItem.DailyItemType.MONTH.typeCode, R.layout.daily_month_layout);
        addItemType(DailyItem.DailyItemType.PICTURE_ITEM.typeCode, R.layout.pictureitem);
        addItemType(DailyItem.DailyItemType.TODAY_ITEM.typeCode, R.layout.daily_today_item);
        drawSource = new DrawLauncher.DrawSource(
                DrawLauncher.DrawSource.DrawSourceType.DAILY_CHANGE);
    }

    /**
     * The fragment passes the same list it keeps in its items field, which DailySpanSizeLookup
     * also reads by position, so the adapter and span lookup stay aligned.
     */
    public final void updateData(List<DailyItem> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public void convert(ViewHolder holder, DailyItem item) {
        // The type is read from the holder's view type, which was set from the same code as
        // item.type.
        DailyItem.DailyItemType type = DailyItem.DailyItemType.fromCode(holder.getItemViewType());
        switch (type) {
            case PICTURE_ITEM: {
                Picture picture = item.picture;
                holder.pictureItem.setItem(picture, drawSource);
                break;
            }

            case MONTH: {
                DailyChallengeMonth month = item.monthGroup;
                holder.monthHolder.month = month;
                TextView text = holder.monthHolder.titleView;
                // Only the country part of the locale is compared, so zh_CN (country "CN") gets
                // Chinese month names while zh_TW ("TW") falls back to English ones.
                if (Locale.getDefault().getCountry().equals(Locale.SIMPLIFIED_CHINESE.getCountry())) {
                    text.setText(month.calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.SIMPLIFIED_CHINESE));
                } else {
                    text.setText(month.calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH));
                }
                break;
            }

            case TODAY_ITEM: {
                Picture picture = item.picture;
                holder.todayItem.setItem(picture, drawSource);
                break;
            }

            default:
                break;
        }
    }

    @Override
    public ViewHolder onCreateDefViewHolder(ViewGroup viewGroup, int viewType) {
        // The base adapter creates the ViewHolder subclass named in the type arguments.
        ViewHolder holder = super.onCreateDefViewHolder(viewGroup, viewType);
        // The type is stored on the holder and only the helper for that type is created, so the
        // other helper fields stay null.
        DailyItem.DailyItemType type = holder.itemType = DailyItem.DailyItemType.fromCode(viewType);
        switch (type) {
            case PICTURE_ITEM: {
                holder.pictureItem = new PictureItem(holder.itemView.getContext(), holder.itemView);
                // Regular picture cells show the day of the month, the red dot and the pending
                // flag; today cells below only enable the red dot.
                holder.pictureItem.enableDayNumber();
                holder.pictureItem.enableRedDot();
                holder.pictureItem.enablePending();
                break;
            }

            case MONTH: {
                holder.monthHolder = new MonthHolder(holder.itemView);
                break;
            }

            case TODAY_ITEM: {
                holder.todayItem = new DailyTodayViewHolder(holder.itemView.getContext(),
                        holder.itemView);
                holder.todayItem.enableRedDot();
                break;
            }

            default:
                break;
        }
        return holder;
    }

    public class ViewHolder extends BaseViewHolder {
        DailyItem.DailyItemType itemType;
        MonthHolder monthHolder;
        ItemBase pictureItem;
        DailyTodayViewHolder todayItem;
        /**
         * This field hides the inherited itemView of the same name, but it is assigned the same
         * view in the constructor.
         */
        View itemView;

        public ViewHolder(View view) {
            super(view);
            itemView = view;
        }
    }
}
