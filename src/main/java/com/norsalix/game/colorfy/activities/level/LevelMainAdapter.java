/*
 * Adapter for the level screen that mixes three kinds of rows from LevelItem, each mapped to a
 * layout in the constructor. onCreateDefViewHolder attaches a helper holder for the row type to
 * the ViewHolder the library creates, and convert fills the row. initDates computes today's year
 * and month-day labels and picks the current daily-challenge day's first task as todayPicture. It
 * runs at construction and again in setData, so the challenge card follows the current day. Two
 * DrawSource values tag launches from the challenge card and from picture rows.
 */
package com.norsalix.game.colorfy.activities.level;

import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.activities.item.ItemBase;
import com.norsalix.game.colorfy.activities.item.PictureItem;
import com.norsalix.game.colorfy.activities.launch.DrawLauncher;
import com.norsalix.game.colorfy.activities.view.ScaledImageView;
import com.norsalix.game.colorfy.picture.Picture;
import com.norsalix.game.colorfy.dailychallenge.DailyChallengeDay;
import com.norsalix.game.colorfy.dailychallenge.DailyChallengeManager;
import com.norsalix.game.colorfy.localization.LocalizedContent;
import com.norsalix.game.colorfy.framework.utils.DeviceUtils;
import com.norsalix.game.colorfy.framework.utils.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * pictureitem  显示图片
 * item_level_text 等级title
 * item_ad_in_levelmain 每日挑战入口
 */
public class LevelMainAdapter extends BaseMultiItemQuickAdapter<LevelItem, LevelMainAdapter.ViewHolder> {
    private String yearText;
    private String monthDayText;
    /**
     * Stays null when there is no current challenge day or it has no tasks. The card then gets no
     * image, no button listener and no experience text.
     */
    Picture todayPicture;
    DrawLauncher.DrawSource challengeSource;
    DrawLauncher.DrawSource pictureSource;

    public LevelMainAdapter(List<LevelItem> data) {
        super(data);
        addItemType(LevelItem.PICTURE, R.layout.pictureitem);
        addItemType(LevelItem.LEVELVIEW, R.layout.item_level_text);
        addItemType(LevelItem.LEVELNOAD, R.layout.item_ad_in_levelmain);
        challengeSource = new DrawLauncher.DrawSource(DrawLauncher.DrawSource.DrawSourceType.LEVEL_DAILY_CHALLENGE);
        pictureSource = new DrawLauncher.DrawSource(DrawLauncher.DrawSource.DrawSourceType.REFRESH_MAIN);
        initDates();
    }

    private void initDates() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat0;
        SimpleDateFormat dateFormat1;

        if (LocalizedContent.isChineseLocale()) {
            // The Chinese patterns use the default locale implicitly. The English "MMMM dd"
            // pattern pads the day to two digits.
            dateFormat0 = new SimpleDateFormat("yyyy 年");
            dateFormat1 = new SimpleDateFormat("M 月 d 日");
        } else {
            dateFormat0 = new SimpleDateFormat("yyyy");
            dateFormat1 = new SimpleDateFormat("MMMM dd", Locale.getDefault());
        }
        yearText = dateFormat0.format(calendar.getTime());
        monthDayText = dateFormat1.format(calendar.getTime());

        DailyChallengeDay day = DailyChallengeManager.getInstance().getCurrentDay();
        if (day != null) {
            List<Picture> tasks = day.tasks;
            // Only the first task of the day is used.
            if (tasks != null && tasks.size() > 0) {
                todayPicture = tasks.get(0);
            }
        }
    }

    public final void setData(List<LevelItem> data) {
        // Uses the given list itself as the backing data. Dates are recomputed before the notify
        // so the rebound rows see fresh labels and the current task.
        mData = data;
        initDates();
        notifyDataSetChanged();
    }

    @Override
    public void convert(ViewHolder viewHolder, LevelItem levelItem) {
        // The library creates the ViewHolder type named in the type arguments; convert's per-type
        // fields are set in onCreateDefViewHolder.
        switch ((levelItem.getItemType())) {
            case LevelItem.PICTURE:
                // pictureHolder was created in onCreateDefViewHolder for this view type.
                viewHolder.pictureHolder.setItem(levelItem.picture, pictureSource);
                break;
            case LevelItem.LEVELVIEW: {
                LevelNoticeViewHolder levelHolder = viewHolder.levelHolder;
                levelHolder.item = levelItem;
                // Both lines put a number into a localized template that has an English fallback.
                levelHolder.levelText.setText(String.format(LocalizedContent.getInstance().getString("100013", "Level %s"), levelHolder.item.level));
                levelHolder.expText.setText(String.format(LocalizedContent.getInstance().getString("200032", "%s EXP"), levelHolder.item.exp));
                break;
            }
            case LevelItem.LEVELNOAD:
                View convertView = viewHolder.getConvertView();

                int width = DeviceUtils.getScreenWidth();
                ViewGroup.LayoutParams layoutparam = convertView.getLayoutParams();
                // The card is two-thirds of the screen width tall, so 1080 pixels wide gives 720.
                // The existing LayoutParams object is changed in place.
                layoutparam.height = width * 2 / 3;
                // The ad container is hidden and the daily-challenge layout is always shown in its
                // place.
                viewHolder.setVisible(R.id.container_ad, false);
                viewHolder.setVisible(R.id.layout_daily, true);
                if (todayPicture != null) {
                    ScaledImageView imageView = viewHolder.getView(R.id.iv);
                    ImageLoader.loadImage(imageView.getContext(), imageView, todayPicture.getFilePath());
                    // The listener reads todayPicture when clicked: finished pictures open the
                    // picture view, others open drawing, both tagged with challengeSource.
                    viewHolder.getView(R.id.tv_button)
                            .setOnClickListener(v -> {
                                if (todayPicture.isFinished()) {
                                    DrawLauncher.startPictureActivity(v.getContext(), todayPicture.getPictureId(), challengeSource);
                                } else {
                                    DrawLauncher.startDrawActivity(v.getContext(), todayPicture, challengeSource);
                                }
                            });
                }
                viewHolder.setText(R.id.tv_year, yearText);
                viewHolder.setText(R.id.tv_month_day, monthDayText);
                if (todayPicture != null) {
                    viewHolder.setText(R.id.tv_exp, String.format(LocalizedContent.getInstance().getString("200032", "%s EXP"), todayPicture.getExp()));
                }
                // The button and tip texts are set even when there is no picture for today.
                viewHolder.setText(R.id.tv_button, LocalizedContent.getInstance().getString("400001", "START"));
                viewHolder.setText(R.id.tv_tips, LocalizedContent.getInstance().getString("300006", "Start your daily pixel journey"));

                break;
            default:
                break;
        }
    }

    @Override
    public ViewHolder onCreateDefViewHolder(ViewGroup parent, int viewType) {
        // The library builds the holder. Storing viewType lets the switch attach only the helper
        // that this row type uses.
        ViewHolder ret = super.onCreateDefViewHolder(parent, viewType);
        ret.viewType = viewType;
        switch (ret.viewType) {
            case LevelItem.PICTURE:
                ret.pictureHolder = new PictureItem(ret.itemView.getContext(), ret.itemView);
                ret.pictureHolder.enableClickable();
                break;
            case LevelItem.LEVELVIEW:
                // Challenge-card rows get no helper. convert reaches their views through
                // BaseViewHolder lookups.
                ret.levelHolder = new LevelNoticeViewHolder(ret.itemView);
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Only one of pictureHolder and levelHolder is set for a given view type; the other stays
     * null.
     */
    public class ViewHolder extends BaseViewHolder {
        ItemBase pictureHolder;
        LevelNoticeViewHolder levelHolder;
        int viewType;

        public ViewHolder(View view) {
            super(view);
        }
    }
}
