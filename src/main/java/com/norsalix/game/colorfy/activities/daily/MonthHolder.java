/*
 * Keeps the month title view, looked up once from a month row, together with the month last bound
 * to it by the adapter.
 */
package com.norsalix.game.colorfy.activities.daily;

import android.view.View;
import android.widget.TextView;

import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.dailychallenge.DailyChallengeMonth;

public final class MonthHolder {
    TextView titleView;
    DailyChallengeMonth month;
    private View rootView;

    public MonthHolder(View itemView) {
        rootView = itemView;
        titleView = (TextView) rootView.findViewById(R.id.daily_month_text);
    }
}
