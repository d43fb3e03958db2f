/*
 * Notice panel inflated from view_level_notice. It exposes its child views and the experience
 * state to the animation listeners in this package, which chain through it. SlideInEndListener
 * brings in the content, ExpStartListener starts the cup and the count-up,
 * ExpProgressUpdateListener feeds setExpProgress on each frame and swaps level labels, and
 * ExpAnimEndListener marks cupAnimDone and reveals the button. Button clicks are forwarded to the
 * single registered OnNoticeClickListener.
 */
package com.norsalix.game.colorfy.activities.level;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.activities.view.ScaledImageView;
import com.norsalix.game.colorfy.picture.Picture;
import com.norsalix.game.colorfy.painting.view.CustomButton;

/**
 * 任务完成提示界面
 */

public final class LevelNoticeView extends LinearLayout implements View.OnClickListener {
    // content view fly in offset
    final static float CONTENT_FLY_DISTANCE = 60F;
    // level text fly out distance
    final static float LEVEL_FLY_DISTANCE = 20F;
    // level new text fly in distance
    final static float LEVEL_NEW_FLY_DISTANCE = 20F;
    // fly in / fly out duration
    final static long FLY_DURATION = 280L;
    // fly in / fly out alpha duration
    final static long FLY_AlPHA_DURATION = 360L;

    private OnNoticeClickListener noticeListener;
    public ScaledImageView pictureView;

    public View picLayout;
    public CustomButton button;
    public LottieAnimationView cupAnimation;
    public View backgroundView;
    private CustomProgressBar expProgressBar;
    View contentLayout;
    public TextView levelText;
    public TextView earnedExpText;
    public TextView tipsText;
    public TextView percentText;
    public TextView expAddText;
    TextView newLevelText;
    public TextView earnText;

    /**
     * Inputs for the count-up: startLevel and startExp are the level and the progress within it
     * before the gain, and expGained is the amount animated. They must be set before
     * ExpStartListener runs, since it reads them then.
     */
    public int startLevel;
    public int startExp;
    public int currentLevel;
    public int expGained;
    public int maxExp;
    public float contentOffsetX;
    public float contentOffsetY;

    public Picture picture;
    public int totalExp;
    /**
     * Becomes true once the count-up has finished; it is package-private so ExpAnimEndListener can
     * set it.
     */
    boolean cupAnimDone;

    public LevelNoticeView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_level_notice, this);
        pictureView = (ScaledImageView) findViewById(R.id.iv);
        contentLayout = findViewById(R.id.layout_content);
        picLayout = findViewById(R.id.layout_pic);

        button = (CustomButton) findViewById(R.id.btn);
        cupAnimation = (LottieAnimationView) findViewById(R.id.anim_cup);
        backgroundView = findViewById(R.id.bg_iv);
        expProgressBar = (CustomProgressBar) findViewById(R.id.progress_exp);
        levelText = (TextView) findViewById(R.id.tv_level);
        earnedExpText = (TextView) findViewById(R.id.tv_earned_exp);
        tipsText = (TextView) findViewById(R.id.tv_tips);
        percentText = (TextView) findViewById(R.id.tv_percent);
        expAddText = (TextView) findViewById(R.id.tv_exp_add);
        newLevelText = (TextView) findViewById(R.id.tv_level_new);
        earnText = (TextView) findViewById(R.id.tv_earn);

        button.setOnClickListener(this);
    }


    /**
     * Takes progress within the current level and that level's requirement, as the count-up
     * listener passes them; the maximum is set before the progress.
     */
    public final void setExpProgress(int progress, int maxProgress) {
        expProgressBar.setMax(maxProgress);
        expProgressBar.setProgress(progress);
    }

    public interface OnNoticeClickListener {
        void onButtonClick();
    }

    /**
     * Only the button is forwarded, and nothing happens while no listener is registered.
     */
    @Override
    public final void onClick(View v) {
        if (v.getId() == R.id.btn && noticeListener != null) {
            noticeListener.onButtonClick();
        }
    }

    /**
     * Replaces any earlier listener; passing null turns forwarding off.
     */
    public final void setClick(OnNoticeClickListener listener) {
        this.noticeListener = listener;
    }
}
