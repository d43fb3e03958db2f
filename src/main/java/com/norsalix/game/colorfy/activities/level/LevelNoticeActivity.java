/*
 * Full-screen notice shown after a picture is completed, driven by experience values read once in
 * onCreate. After 500 ms the background, picture, level panel, burst panel and back button scale
 * in on an elastic curve at staggered offsets. When the level panel lands, the bar animates toward
 * the current level's requirement, and ProgressAnimEndListener chains further runs while
 * experience remains, raising the level each time the bar fills. The animated picture loads only
 * once both the bar chain and the back button's entrance have ended, whichever finishes last;
 * fields without modifiers are shared with those listeners.
 */
package com.norsalix.game.colorfy.activities.level;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.common.os.handler.MessageTimer;
import com.ihs.app.framework.activity.BaseActivity;
import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.activities.view.ScaledImageView;
import com.norsalix.game.colorfy.picture.Picture;
import com.norsalix.game.colorfy.localization.LocalizedContent;
import com.norsalix.game.colorfy.picture.data.impl.PictureRepositoryImpl;
import com.norsalix.game.colorfy.storage.PictureDataStore;
import com.norsalix.game.colorfy.framework.level.UserLevelManager;
import com.norsalix.game.colorfy.framework.utils.ImageLoader;
import com.norsalix.game.colorfy.framework.utils.ImageTargetCallback;
import com.umeng.analytics.MobclickAgent;

public class LevelNoticeActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backgroundImage;
    private ScaledImageView awesomeImage;
    private View levelLayout;
    private View boomLayout;
    private TextView levelButtonBack;
    private TextView levelCompleteText;
    private TextView experienceText;
    private TextView expAddText;

    private String pictureId;

    /**
     * Loads a fresh scale-in animation on each call, so calls don't share a listener or duration.
     * A positive startOffset defers both the visibility change and the start through taskQueue, so
     * the view keeps its earlier visibility until then; zero or a negative offset starts at once.
     * Offsets add to any outer delay: the back button posted from onCreate starts at 500 + 1500 =
     * 2000 ms.
     */
    final void showViewWithScale(final View view, long startOffset, long duration, Animation.AnimationListener listener) {

        final Animation showTaskAnimation = AnimationUtils.loadAnimation(this, R.anim.show_scale);
        showTaskAnimation.setInterpolator(interpolator);
        showTaskAnimation.setDuration(duration);
        showTaskAnimation.setAnimationListener(listener);

        if (startOffset > 0) {
            taskQueue.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.VISIBLE);
                    view.startAnimation(showTaskAnimation);
                }
            }, startOffset);
        } else {
            view.setVisibility(View.VISIBLE);
            view.startAnimation(showTaskAnimation);
        }
    }

    /**
     * 弹簧效果的动画刷
     */
    private ElasticOutInterpolator interpolator = new ElasticOutInterpolator();

    /**
     * Elastic ease-out: a sine wave with period 0.7 whose swing decays by 2^(-10t), shifted up by
     * 1. At t = 0 the sine term is sin(-π/2) = -1, which gives 0; near t = 1 the decay factor is
     * about 0.001, so the value settles just off 1 after overshooting on the way.
     */
    static final class ElasticOutInterpolator implements Interpolator {
        private float period;

        public ElasticOutInterpolator() {
            this.period = 0.7f;
        }

        @Override
        public final float getInterpolation(float t) {
            return (float) (Math.pow(2, -10 * t) * Math.sin((t - period / 4) * (2 * Math.PI) / period) + 1);
        }
    }

    /**
     * 动画任务队列
     */
    private MessageTimer taskQueue = new MessageTimer();

    /**
     * The close view and the back button both finish the activity; clicks from any other view are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_view:
            case R.id.level_button_back:
                finish();
                break;
            default:
                break;
        }
    }


    private Animation.AnimationListener showAnimListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Set when the back button's entrance ends, the last of the staggered entrances. The
            // image load needs both flags, so whichever of this and the bar chain finishes second
            // triggers it; a picture without an animated image loads nothing.
            showAnimDone = true;
            if (expAnimDone && showAnimDone && picture.hasAnimatedImage()) {
                ImageLoader.loadAnimatedImage(LevelNoticeActivity.this, targetImage, picture.getAnimatedImagePath(), false);
            }
        }
    };

    /**
     * Set by showAnimListener and by ProgressAnimEndListener respectively; each stays false until
     * its stage ends.
     */
    boolean showAnimDone;
    boolean expAnimDone;

    /************
     * 经验条进度动画控制
     ***********/
    ScaledImageView targetImage;
    ProgressBar expProgressBar;
    /**
     * Experience already inside the current level. It starts from the stored pre-completion value
     * and is reset to 0 by ProgressAnimEndListener when the bar wraps into a new level.
     */
    int expProgress;
    TextView progressText;
    TextView levelNumText;
    private int pictureScore;
    View flashView;
    private View backView;
    View levelUpLayout;
    /**
     * Limits the level-up banner to a single showing even when several levels are gained.
     */
    boolean levelUpAnimShown = false;
    Picture picture;
    /**
     * exp is the experience still to add to the bar, and each run subtracts its share; level is
     * the level the bar currently represents.
     */
    int exp;
    int level;
    private View expAddLayout;

    private Animation.AnimationListener levelLayoutListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {

            int expToLevelUp = PictureDataStore.getInstance().getExpToLevelUp(level);

            int preProgress = expProgress;
            // The first run stops at the level requirement and the rest stays in exp for the next
            // run. Example: requirement 100, progress 70, gain 50 gives 100, leaving 20 for the
            // next level.
            int dstProgress = preProgress + exp >= expToLevelUp ? expToLevelUp : preProgress + exp;

            // Measured at this point, so the bar must already be laid out; the width sizes the
            // flash overlay on each frame.
            int width = expProgressBar.getWidth();
            Animation flashAnim = AnimationUtils.loadAnimation(LevelNoticeActivity.this, R.anim.flash);
            flashView.startAnimation(flashAnim);

            ValueAnimator animator = ValueAnimator.ofInt(preProgress, dstProgress).setDuration(300);
            animator.addUpdateListener(new ProgressUpdateListener(LevelNoticeActivity.this, expToLevelUp, width));
            animator.addListener(new ProgressAnimEndListener(LevelNoticeActivity.this, dstProgress, preProgress, expToLevelUp));
            animator.start();

            // The "EXP +" panel is revealed alongside the bar run.
            Animation showTaskAnimation = AnimationUtils.loadAnimation(LevelNoticeActivity.this, R.anim.show_exp);
            expAddLayout.setVisibility(View.VISIBLE);
            expAddLayout.startAnimation(showTaskAnimation);
        }
    };

    private Animation.AnimationListener boomLayoutListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
            awesomeImage.newLoadId();
            // Picks the burst artwork with the same category test that chooses the title, and
            // loads it through Glide into a callback tied to a fresh load id of awesomeImage.
            int resId = PictureDataStore.getInstance().hasCategory(pictureId) ? R.drawable.awesome : R.drawable.daily_challenge;
            ImageTargetCallback callback = new ImageTargetCallback(awesomeImage, awesomeImage.newLoadId());
            Glide.with(LevelNoticeActivity.this).load(Integer.valueOf(resId)).apply(options).into(callback);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_level_notice);
        backgroundImage = (ImageView) findViewById(R.id.level_image_back);
        targetImage = (ScaledImageView) findViewById(R.id.image_target);
        expProgressBar = (ProgressBar) findViewById(R.id.exp_progress);
        awesomeImage = (ScaledImageView) findViewById(R.id.level_awesome_image);
        levelLayout = findViewById(R.id.level_layout);
        boomLayout = findViewById(R.id.boom_layout);
        levelButtonBack = (TextView) findViewById(R.id.level_button_back);
        levelUpLayout = findViewById(R.id.lin_level_up);
        expAddLayout = findViewById(R.id.lin_exp_add);
        progressText = (TextView) findViewById(R.id.progress_text);
        levelNumText = (TextView) findViewById(R.id.level_num_text);
        flashView = findViewById(R.id.view_flash);
        backView = findViewById(R.id.back_view);
        levelCompleteText = (TextView) findViewById(R.id.level_complete_text);
        experienceText = (TextView) findViewById(R.id.experience_text);
        expAddText = (TextView) findViewById(R.id.exp_add_text);

        levelButtonBack.setOnClickListener(this);
        backView.setOnClickListener(this);

        Intent intent = getIntent();
        pictureId = intent.getStringExtra("PICTURE_ID");
        // picture is dereferenced just below, so the id passed as PICTURE_ID must resolve to a
        // picture.
        picture = PictureRepositoryImpl.getInstance().getPicture(pictureId);
        // exp, expProgress and level hold the values from before this completion; the animations
        // replay the gain starting from them.
        exp = UserLevelManager.getExpGained();
        expProgress = UserLevelManager.getPreExp();
        level = UserLevelManager.getUserPreLevel();
        pictureScore = UserLevelManager.getExpGainPercent(pictureId);

        // 加载被缩放图片
        ImageLoader.loadImage(this, targetImage, picture.getFilePath());
        // 设置进度条数值
        int userLevelExp = PictureDataStore.getInstance().getExpToLevelUp(level);
        // Shown as a percentage of the level requirement: 30 of 120 gives 25, and integer division
        // truncates any remainder.
        expProgressBar.setProgress(expProgress * 100 / userLevelExp);

        levelNumText.setText(String.format(LocalizedContent.getInstance().getString("100011", "Lv. %s"), level));

        boolean hasCategory = PictureDataStore.getInstance().hasCategory(pictureId);
        String levelCompleteTitle = hasCategory ? LocalizedContent.getInstance().getString("500077", "Picture Completed") : LocalizedContent.getInstance().getString("500056", "Daily Challenge");
        String levelButtonBackText = LocalizedContent.getInstance().getString("500064", "BACK");
        levelCompleteText.setText(levelCompleteTitle);
        this.levelButtonBack.setText(levelButtonBackText);

        // The text fields set above are written again with the same values in the next lines.
        expAddText.setText("EXP + " + exp);
        levelButtonBack.setText(LocalizedContent.getInstance().getString("500064", "BACK"));
        levelCompleteText.setText(levelCompleteTitle);

        // 延迟启动各视图的缩放入场动画
        taskQueue.postDelayed(new Runnable() {
            @Override
            public void run() {
                showViewWithScale(backgroundImage, 125, 333, null);
                showViewWithScale(targetImage, 0, 500, null);
                showViewWithScale(levelLayout, 125, 333, levelLayoutListener);
                showViewWithScale(boomLayout, 167, 500, boomLayoutListener);
                showViewWithScale(levelButtonBack, 1500, 500, showAnimListener);
            }
        }, 500);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports the session pause and resume to Umeng analytics alongside the lifecycle.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onDestroy() {
        // Entry animations still queued must not run on the finished screen.
        taskQueue.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
