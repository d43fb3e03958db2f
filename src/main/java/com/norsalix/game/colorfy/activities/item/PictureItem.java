/*
 * Cell for one picture thumbnail with a red dot, a finished badge and an optional day-of-month
 * label. bind clears the old drawable, loads the image through ViewBinder, then sets the badge,
 * day label and red dot from the picture's state and the base flags. A click opens the picture
 * viewer for finished pictures and the drawing screen otherwise, passing the cell's draw source.
 * Clicks are ignored while the image view has no drawable.
 */
package com.norsalix.game.colorfy.activities.item;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.activities.launch.DrawLauncher;
import com.norsalix.game.colorfy.activities.view.ScaledImageView;
import com.norsalix.game.colorfy.framework.analytics.Analytics;
import com.norsalix.game.colorfy.framework.config.SandBoxConfig;
import com.norsalix.game.colorfy.framework.ui.ViewBinder;

import java.util.Calendar;

public final class PictureItem extends ItemBase {
    ScaledImageView pictureView;
    private ImageView redDotView;
    private ImageView badgeView;
    private TextView timeView;

    public PictureItem(Context context, View itemView) {
        super(context, itemView);
        pictureView = (ScaledImageView) itemView.findViewById(R.id.picture_item_bg);
        redDotView = (ImageView) itemView.findViewById(R.id.item_red_dot);
        badgeView = (ImageView) itemView.findViewById(R.id.picture_item_badge);
        timeView = (TextView) itemView.findViewById(R.id.daily_time);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (item != null && pictureView.getDrawable() != null) {
                    Analytics.logPictureClick(item, drawSource);
                    if (SandBoxConfig.isDoubleClickMode()) {
                        Analytics.logClickMode("4");
                    }
                    if (item.isFinished()) {
                        DrawLauncher.startPictureActivity(context, item.getPictureId(), drawSource);
                    } else {
                        DrawLauncher.startDrawActivity(context, item, drawSource);
                    }
                }
            }
        });
    }

    @Override
    protected final void bind() {
        // Cleared first so the previous picture's image is not left in a reused cell.
        pictureView.setImageDrawable(null);

        ViewBinder.loadPicture(item, context, pictureView);

        boolean redDotVisible = !item.isFinished() && redDotEnabled && item.isRedDotShown();
        redDotView.setVisibility(redDotVisible ? View.VISIBLE : View.GONE);

        // The badge follows the finished state alone; badgeEnabled is not consulted here.
        boolean badgeVisible = item.isFinished();
        badgeView.setVisibility(badgeVisible ? View.VISIBLE : View.GONE);

        if (!showDayNumber) {
            timeView.setVisibility(View.GONE);
        } else {
            timeView.setVisibility(View.VISIBLE);
            Calendar date = Calendar.getInstance();
            // The day is taken from the picture's daily timestamp in the device time zone, so a
            // timestamp on the 7th shows "7".
            date.setTimeInMillis(item.getDailyTime());
            int dayNumber = date.get(Calendar.DATE);
            timeView.setText(String.valueOf(dayNumber));
        }

        // This rule sets the final red dot state and does not check whether the picture is
        // finished. In the daily list badgeEnabled is never set, so only redDotEnabled together
        // with isRedDotShown matters there.
        redDotVisible = (badgeEnabled && item.isMyArt())
                || (redDotEnabled && item.isRedDotShown());
        redDotView.setVisibility(redDotVisible ? View.VISIBLE : View.GONE);
    }
}
