/*
 * Handles the continue tap: it logs a click event, dismisses the guide, then logs how long the
 * guide was up, in whole seconds sorted against thresholds from 0 to 10.
 */
package com.norsalix.game.colorfy.dialogs;

import android.view.View;

import com.norsalix.game.colorfy.framework.utils.DeviceUtils;

import net.vallara.common.analytics.AnalyticsTracker;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

final class PressGuideGotItListener implements View.OnClickListener
{
    final PressGuideDialog dialog;

    PressGuideGotItListener(PressGuideDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View v)
    {
        final Map<String, String> map = new HashMap<>();
        map.put("Draw_longtap", "Got_it");
        AnalyticsTracker.logEvent("NewbieGuide_button_click", map);
        dialog.dismiss();

        final Map<String, String> map2 = new HashMap<>();
        final Date currentDate = new Date();
        final long diff = currentDate.getTime() - dialog.startTime.getTime();
        final int[] thresholds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        // Integer division truncates, so 4,700 ms becomes 4; the time counts from when the dialog
        // object was built.
        int showTime = (int) (diff / 1000);
        // The thresholds run from 0 to 10 seconds.
        map2.put("Draw_longtap", DeviceUtils.formatRangeLabel(showTime, thresholds));
        AnalyticsTracker.logEvent("NewbieGuide_show_time", map2);
    }
}
