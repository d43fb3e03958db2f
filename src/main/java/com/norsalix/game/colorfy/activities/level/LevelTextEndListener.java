/*
 * Writes the new level into the main level label once the swap animation ends. It uses the level
 * captured when the animation was built, so overlapping swaps each show their own value.
 */
package com.norsalix.game.colorfy.activities.level;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.norsalix.game.colorfy.localization.LocalizedContent;

final class LevelTextEndListener extends AnimatorListenerAdapter {
    final LevelNoticeView levelView;
    final int newLevel;

    /**
     * 等级文字变化结束监听
     */
    LevelTextEndListener(LevelNoticeView levelView, int curLevel) {
        super();
        this.levelView = levelView;
        this.newLevel = curLevel;

    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        String levelFormat = LocalizedContent.getInstance().getString("100011", "Lv. %s");
        levelView.levelText.setText(String.format(levelFormat, newLevel));
    }
}
