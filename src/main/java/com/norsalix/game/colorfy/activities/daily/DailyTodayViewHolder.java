/*
 * Holds the views of the daily "today" card, fills them from the bound item and opens that picture
 * when tapped. bind() loads the image, formats the item's daily time as a localized date, shows or
 * hides the red dot and sets the experience text. The click listener is registered once in the
 * constructor. It reads the inherited item and drawSource only at click time, so a tap always acts
 * on whatever item was bound last.
 */
package com.norsalix.game.colorfy.activities.daily;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.activities.item.ItemBase;
import com.norsalix.game.colorfy.activities.launch.DrawLauncher;
import com.norsalix.game.colorfy.activities.view.ScaledImageView;
import com.norsalix.game.colorfy.localization.LocalizedContent;
import com.norsalix.game.colorfy.framework.analytics.Analytics;
import com.norsalix.game.colorfy.framework.config.SandBoxConfig;
import com.norsalix.game.colorfy.framework.ui.ViewBinder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DailyTodayViewHolder extends ItemBase {
    ScaledImageView itemImage;
    private ImageView redDot;
    private TextView dateText;
    private TextView expText;

    public DailyTodayViewHolder(Context context, View itemView) {
        super(context, itemView);

        this.itemImage = itemView.findViewById(R.id.daily_item_image);
        this.redDot = itemView.findViewById(R.id.daily_today_red_dot);
        this.dateText = itemView.findViewById(R.id.daily_today_date_text);
        this.expText = itemView.findViewById(R.id.daily_today_exp_text);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until an item is bound and its image drawable has loaded.
                if (item == null || itemImage.getDrawable() == null) {
                    return;
                }

                Analytics.logPictureClick(item, drawSource);
                if (SandBoxConfig.isDoubleClickMode()) {
                    // In double-click mode an extra click-mode event is logged on top of the
                    // picture-click event.
                    Analytics.logClickMode("4");
                }

                // A finished picture opens the picture view by its id. An unfinished one opens the
                // drawing screen with the whole item.
                if (item.isFinished()) {
                    DrawLauncher.startPictureActivity(DailyTodayViewHolder.this.context, item.getPictureId(), drawSource);
                } else {
                    DrawLauncher.startDrawActivity(DailyTodayViewHolder.this.context, item, drawSource);
                }
            }
        });
    }

    @Override
    public void bind() {
        ViewBinder.loadPicture(item, context, itemImage);

        SimpleDateFormat dateFormat;
        // The Chinese pattern is built without an explicit Locale, so it uses the default one. The
        // other pattern shows the full month name, an unpadded day and a four-digit year.
        if (LocalizedContent.isChineseLocale()) {
            dateFormat = new SimpleDateFormat("yyyy 年 MM 月 dd 日");
        } else {
            dateFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault());
        }
        // getDailyTime is treated as epoch milliseconds.
        Date day = new Date(item.getDailyTime());
        this.dateText.setText(dateFormat.format(day));

        boolean showRedDot;
        // The dot appears only when the inherited redDotEnabled flag is on and the item also
        // reports the dot as shown. Otherwise it is hidden with GONE, so it takes up no space.
        if (redDotEnabled) {
            showRedDot = item.isRedDotShown();
        } else {
            showRedDot = false;
        }
        redDot.setVisibility(showRedDot ? View.VISIBLE : View.GONE);

        // Looks up the localized template with "%s EXP" as the fallback and puts the item's
        // experience value into %s.
        expText.setText(String.format(LocalizedContent.getInstance().getString("200032", "%s EXP"), item.getExp()));
    }
}
