/*
 * Drops a bomb or hint award prop down the screen and turns a tap on it into a reward. startFall
 * binds the icon and labels for the prop type and starts a linear vertical fall. Message 2 on
 * messageHandler runs a repeating pulse on the ad label for as long as the prop falls. A tap on a
 * free prop, or a reward ad that shows and succeeds for an ad prop, runs cancelFall, whose chained
 * animations fly the icon into the matching tool slot, add to the tool count and float a "+N"
 * label. The awardPropsClicked flag takes only the first tap and blocks resuming the fall until a
 * failed ad re-arms it.
 */
package com.norsalix.game.colorfy.painting.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.os.handler.MessageTimer;
import com.ihs.commons.config.ConfigReader;
import com.ihs.commons.logging.Logger;
import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.ads.AdsManager;
import com.norsalix.game.colorfy.stats.AdStatsCounter;
import com.norsalix.game.colorfy.framework.ads.AdAvailability;
import com.norsalix.game.colorfy.framework.ads.AdManager;
import com.norsalix.game.colorfy.framework.config.AutopilotHelper;
import com.norsalix.game.colorfy.framework.config.SandBoxConfig;
import com.norsalix.game.colorfy.framework.utils.DeviceUtils;
import com.norsalix.game.colorfy.framework.utils.PrefsUtils;
import com.norsalix.game.colorfy.localization.LocalizedContent;
import com.norsalix.game.colorfy.painting.PaintConfig;
import com.norsalix.game.colorfy.painting.tool.BombTool;
import com.norsalix.game.colorfy.painting.tool.HintTool;
import com.norsalix.game.colorfy.painting.tool.PropType;

public class AwardPropView extends FrameLayout {

    /**
     * Receives tap, selection and end-of-fall callbacks; each call is skipped while it is null.
     */
    private PropsListener listener;
    /**
     * Fall time in milliseconds, from a config value in seconds (default 8, so 8000 ms).
     */
    private long fallDuration;
    private int pendingCount = 0;
    private long arrowJitterInterval = 0L, arrowDuration;
    private TextView propNumText, propAdText;
    /**
     * clickEffect is created on the first tap, in playPressScale, and then reused.
     */
    ImageView propIcon, adFlag, clickEffect;
    private ImageView circleView;
    private int spareCount = 0;
    LinearLayout paletteContainer;
    /**
     * Found in the grandparent container by findContainers and cached once found; they stay null
     * until this view is attached.
     */
    FrameLayout hintLayout, bombLayout;
    /**
     * Set by startFall; chooses the icon, the labels, how much is granted and which tool slot the
     * prop flies to.
     */
    PropType propType;
    /**
     * Null until the first startFall; pauseFall, resumeFall, isFalling and cancelFall all check it
     * first.
     */
    public ObjectAnimator fallAnimator;
    public BombTool bombTool;
    public HintTool hintTool;
    /**
     * Wraps callback; message 2 is the self-rescheduling ad-label pulse, and clickEffect's hide
     * runnable is also posted here.
     */
    public MessageTimer messageHandler;
    /**
     * Becomes true on the first accepted tap so later taps are ignored and resumeFall does
     * nothing; startFall, setAwardPropsClicked and a failed or unshown reward ad reset it.
     */
    private boolean awardPropsClicked = false;
    /**
     * Amounts granted by the ad variants: hintFallCount comes from config (default 3), bombAdCount
     * from the sandbox gift number; the free variants always grant 1.
     */
    int hintFallCount = 0, bombAdCount = 0;
    /**
     * Floating "+N" labels, created lazily by addRewardLabel and added to container.
     */
    private TextView freeRewardText, adRewardText;
    /**
     * The parent's parent, used as the layer for the floating labels and the click effect and to
     * find the tool slots.
     */
    ViewGroup container;

    public AwardPropView(Context context) {
        super(context);
        initView(context);
    }

    public AwardPropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AwardPropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }


    /**
     * The click guard must be cleared before the fall starts so the new prop can be tapped.
     * removeMessages(2) comes before the new send so that a loop left over from an earlier prop
     * does not run in parallel with a second one; the first pulse comes 2 seconds after the fall
     * starts.
     */
    public void startFall(PropType propType, float position) {
        awardPropsClicked = false;
        this.propType = propType;
        bindToolView(propType);
        startFallAnimation(position);
        messageHandler.removeMessages(2);
        messageHandler.sendEmptyMessageDelayed(2, 2000);
        logToolAppear(propType);
    }

    /**
     * position is a fraction of the screen width, e.g. 0.25 on a 1080 px screen puts the view at
     * translationX 270. The zero-duration animator applies that offset at once. Alpha and scale
     * are reset because the grant animation of an earlier prop faded and scaled these views.
     */
    private void startFallAnimation(float position) {
        Logger.debug("PropViewTest", "fallDownAnimation position = " + String.valueOf(position));
        ObjectAnimator translationXAnimator = ObjectAnimator.ofFloat(this,
                "translationX", 0, position * DeviceUtils.getScreenWidth());
        translationXAnimator.setDuration(0);
        translationXAnimator.start();
        propIcon.setAlpha(1.0f);
        propIcon.setScaleX(1.0f);
        propIcon.setScaleY(1.0f);
        circleView.setAlpha(1.0f);
        propNumText.setAlpha(1.0f);
        propAdText.setAlpha(1.0f);
        setVisibility(View.VISIBLE);
        // The fall runs from minus the view's height to the screen height plus its height, so it
        // starts fully above its layout position; before the first layout getHeight() is 0 and the
        // offset is lost.
        fallAnimator = ObjectAnimator.ofFloat(this,
                "translationY", -getHeight(), DeviceUtils.getScreenHeight()
                        + getHeight());
        fallAnimator.setDuration(fallDuration);
        fallAnimator.setInterpolator(new LinearInterpolator());
        fallAnimator.start();
        fallAnimator.addListener(new AnimatorListenerAdapter() {

            // Android calls onAnimationEnd after cancel too, so onFallEnd also fires when a tap
            // runs cancelFall, not only when the prop leaves the screen.
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                messageHandler.removeMessages(2);
                if (listener != null) {
                    listener.onFallEnd();
                }
            }
        });
        
    }

    // Message 2 pulses the ad label and sweeps the flag across it, then schedules itself again.
    Handler.Callback callback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Only message 2 does anything; the callback returns true for every message, so other
            // codes are consumed silently.
            if (msg.what == 2) {
                // The label scales 1 → 1.3 → 1 over 800 ms and the next pulse is sent 2000 ms
                // after that ends, so one cycle takes about 2.8 seconds.
                ObjectAnimator scaleXAnimator1 = ObjectAnimator.ofFloat(propAdText,
                        "scaleX", 1, 1.3f, 1);
                ObjectAnimator scaleYAnimator1 = ObjectAnimator.ofFloat(propAdText,
                        "scaleY", 1, 1.3f, 1);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(800);
                animatorSet.playTogether(scaleXAnimator1, scaleYAnimator1);
                animatorSet.start();
                animatorSet.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        messageHandler.sendEmptyMessageDelayed(2, 2000);
                    }
                    
                });
                adFlag.setVisibility(View.VISIBLE);
                // Sweeping by the flag's width plus the label's width moves the flag from its
                // start fully past the label; it is hidden again when the sweep ends.
                float end = adFlag.getWidth() + propAdText.getWidth();
                Logger.debug("freeAnimation", "end = " + String.valueOf(end));
                ObjectAnimator animator = ObjectAnimator.ofFloat(adFlag, "translationX", 0,
                        end);
                animator.setDuration(400);
                animator.start();
                animator.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        adFlag.setVisibility(View.INVISIBLE);
                    }
                });
            }
            return true;
        }
    };

    /**
     * The layout must be inflated before bindViews looks up its children, and loadConfig creates
     * messageHandler from callback, which the field initializer has already set by the time the
     * constructor body runs.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.award_prop_item, this);
        bindViews();
        loadConfig();
    }

    /**
     * Animator.pause exists only from KitKat on, so on older devices a tap does not stop the fall
     * or the pulse. The pulse is stopped only when a running, unpaused fall is actually paused
     * here.
     */
    public void pauseFall() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && fallAnimator != null && fallAnimator
                .isRunning() && !fallAnimator.isPaused()) {
            fallAnimator.pause();
            messageHandler.removeMessages(2);
        }
    }
    
    /**
     * Floats the "+N" label up from the palette's top edge over the slot that received the prop.
     * The containers must already be found; if container is still null, the layout reads fail.
     * Bomb example: slot x 300, width 120, palette y 1500, slot height 90 gives startX 330 and a
     * rise from 1500 to 1470. The hint cases use a third of the hint slot's width as x and the
     * bomb slot's height for the rise. Plain Bomb and Hint take the free label; any other value
     * shows nothing.
     */
    public void showRewardLabel(PropType propType) {
        findContainers();
        float width, startX, startY, endY;
        switch (propType) {
            case Bomb_Free:
            case Bomb:
                addRewardLabel(true);
                width = bombLayout.getWidth();
                startX = bombLayout.getX() + width / 4.0f;
                startY = paletteContainer.getY();
                endY = paletteContainer.getY() - bombLayout.getHeight() / 3.0f;
                animateRewardText(freeRewardText, startX, startY, endY);
                break;

            case Bomb_AD:
                addRewardLabel(false);
                width = bombLayout.getWidth();
                startX = bombLayout.getX() + width / 4.0f;
                startY = paletteContainer.getY();
                endY = paletteContainer.getY() - bombLayout.getHeight() / 3.0f;
                animateRewardText(adRewardText, startX, startY, endY);
                break;
            case Hint_Free:
            case Hint:
                addRewardLabel(true);
                startX = hintLayout.getWidth() / 3.0f;
                startY = paletteContainer.getY();
                endY = paletteContainer.getY() - bombLayout.getHeight() / 3.0f;
                animateRewardText(freeRewardText, startX, startY, endY);
                break;
            case Hint_AD:
                addRewardLabel(false);
                startX = hintLayout.getWidth() / 3.0f;
                startY = paletteContainer.getY();
                endY = paletteContainer.getY() - bombLayout.getHeight() / 3.0f;
                animateRewardText(adRewardText, startX, startY, endY);
                break;
        }
    }
    
    /**
     * x is set at once with a zero-duration animator. y rises for 1000 ms with a decelerating
     * curve. Alpha fades in over 300 ms, holds for 500 ms and fades out over 500 ms, so the label
     * fades for 1300 ms and is set GONE when that sequence ends.
     */
    private void animateRewardText(TextView rewardText, float startX, float startY, float endY) {
        ObjectAnimator translationXAnimator = ObjectAnimator
                .ofFloat(rewardText, "translationX", 0, startX);
        translationXAnimator.setDuration(0);
        translationXAnimator.start();
        rewardText.setVisibility(View.VISIBLE);
        ObjectAnimator animator = ObjectAnimator.ofFloat(rewardText,
                "translationY", startY, endY);
        animator.setDuration(1000);
        animator.setInterpolator(new LinearOutSlowInInterpolator());
        animator.start();
        
        ObjectAnimator showD = ObjectAnimator.ofFloat(rewardText,
                "alpha", 0, 1f);
        showD.setDuration(300);
        ObjectAnimator showD2 = ObjectAnimator.ofFloat(rewardText,
                "alpha", 1f, 1f);
        showD2.setDuration(500);
        ObjectAnimator showD3 = ObjectAnimator.ofFloat(rewardText,
                "alpha", 1f, 0f);
        showD3.setDuration(500);
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(showD, showD2, showD3);
        animatorSet.start();
        animatorSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                rewardText.setVisibility(View.GONE);
            }
        });
    }
    
    /**
     * Each label is created once and reused. The ad label's text is set each time from the count
     * the prop type grants.
     */
    private void addRewardLabel(boolean isFree) {
        if (isFree) {
            if (freeRewardText == null) {
                freeRewardText = new TextView(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                freeRewardText.setLayoutParams(params);
                freeRewardText.setText("+1");
                freeRewardText.setTextSize(18f);
                freeRewardText.setTextColor(getResources().getColor(R.color.award_ad_color));
                freeRewardText.setVisibility(View.GONE);
                container.addView(freeRewardText);
            }
            return;
        }
        // The amount comes from the propType field, not the parameter: Hint_AD with hintFallCount
        // 3 shows "+3", and any other type shows bombAdCount.
        String string = "+" + String.valueOf(propType == PropType.Hint_AD ? hintFallCount : bombAdCount);
        if (adRewardText == null) {
            adRewardText = new TextView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            adRewardText.setLayoutParams(params);
            adRewardText.setTextSize(18f);
            adRewardText.setTextColor(getResources().getColor(R.color.award_ad_color));
            adRewardText.setVisibility(View.GONE);
            container.addView(adRewardText);
        }
        adRewardText.setText(string);
    }
    
    /**
     * Logs an "_appear" tool event through PaintConfig and a lifetime-scoped Autopilot event whose
     * name comes from PaintConfig.toolEventKey for the prop type.
     */
    private static void logToolAppear(PropType propType) {
        PaintConfig.logEvent("tooluse", "tool_use", PaintConfig.toolName(true, propType) + "_appear");
        AutopilotHelper.getInstance();
        AutopilotHelper
                .logEvent("topic-71rf8utye", PaintConfig.toolEventKey(propType),
                        AutopilotHelper.CacheScope.LifeTime);
    }
    
    /**
     * Each of the four variants sets the icon, the count text and colour, the localized Free or Ad
     * tag with a matching background, and records a show stat, passing the granted amount for the
     * ad variants. Plain Bomb and Hint match no case, so the views keep whatever the previous prop
     * bound.
     */
    private void bindToolView(PropType propType) {
        switch (propType) {
            case Bomb_Free:
                propIcon.setBackgroundResource(R.drawable.bomb_press);
                propNumText.setText("+1");
                propNumText.setTextColor(getResources().getColor(R.color.award_free_color));
                propAdText.setText(LocalizedContent.getInstance().getString("200019", "Free"));
                propAdText.setBackgroundColor(getResources().getColor(R.color.award_free_color));
                AdStatsCounter.recordBombFreeShow();
                break;
            case Bomb_AD:
                propIcon.setBackgroundResource(R.drawable.bomb_press);
                propNumText.setText("+" + String.valueOf(bombAdCount));
                propNumText.setTextColor(getResources().getColor(R.color.award_ad_color));
                propAdText.setText(LocalizedContent.getInstance().getString("200020", "Ad"));
                propAdText.setBackgroundColor(getResources().getColor(R.color.award_ad_color));
                AdStatsCounter.recordBombAdShow(bombAdCount);
                break;
            case Hint_Free:
                propIcon.setBackgroundResource(R.drawable.hint_press);
                propNumText.setText("+1");
                propNumText.setTextColor(getResources().getColor(R.color.award_free_color));
                propAdText.setText(LocalizedContent.getInstance().getString("200019", "Free"));
                propAdText.setBackgroundColor(getResources().getColor(R.color.award_free_color));
                AdStatsCounter.recordHintFreeShow();
                break;
            case Hint_AD:
                propIcon.setBackgroundResource(R.drawable.hint_press);
                propNumText.setText("+" + String.valueOf(hintFallCount));
                propNumText.setTextColor(getResources().getColor(R.color.award_ad_color));
                propAdText.setText(LocalizedContent.getInstance().getString("200020", "Ad"));
                propAdText.setBackgroundColor(getResources().getColor(R.color.award_ad_color));
                AdStatsCounter.recordHintAdShow(hintFallCount);
                break;
        }
    }

    /**
     * The ids belong to award_prop_item, which initView inflates into this view first.
     */
    private void bindViews() {
        propIcon = (ImageView) findViewById(R.id.iv_award_prop);
        propNumText = (TextView) findViewById(R.id.award_prop_num);
        propAdText = (TextView) findViewById(R.id.award_prop_ad);
        adFlag = (ImageView) findViewById(R.id.award_prop_ad_flag);
        circleView = (ImageView) findViewById(R.id.award_prop_circle);
    }

    /**
     * The config readers take a default followed by a key path; e.g. the fall time default of 8
     * becomes 8000 ms.
     */
    private void loadConfig() {
        bombTool = new BombTool();
        hintTool = new HintTool();
        fallDuration = ConfigReader.getInt(8, new String[] {"Application", "BucketAndBomb", "tools_fall_time"})
                * 1000;
        arrowJitterInterval = ConfigReader.getInt(500, new String[] {"Application", "BucketAndBomb",
                "arrow_jitter_interval"});
        arrowDuration = ConfigReader.getInt(200, new String[] {"Application", "BucketAndBomb",
                "arrow_duration"});
        messageHandler = new MessageTimer(callback);
        hintFallCount = ConfigReader.getInt(3, new String[] {"Application", "BucketAndBomb",
                "reward_fall_hint_number"});
        bombAdCount = (int) SandBoxConfig.getGiftNumber();
    }

    /**
     * Resumes only a paused fall that has not been claimed, so an open ad or dialog keeps the prop
     * still. The pulse restarts 2 seconds later because pauseFall removed it; below KitKat nothing
     * happens.
     */
    public void resumeFall() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && fallAnimator != null && fallAnimator
                .isPaused() && !awardPropsClicked) {
            fallAnimator.resume();
            messageHandler.sendEmptyMessageDelayed(2, 2000);
        }
    }

    public boolean isFalling() {
        return fallAnimator != null && fallAnimator.isRunning();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    /**
     * Used for a free prop on tap, and for an ad prop once the reward ad succeeds. The cancel
     * fires the fall's end listener, so the owner hears onFallEnd before the grant animation
     * finishes.
     */
    private void cancelFall() {
        if (fallAnimator != null) {
            fallAnimator.cancel();
            messageHandler.removeMessages(2);
        }
        playPressScale();
    }

    /**
     * Runs the grant as a chain: a 120 ms press to 0.85, then a 200 ms bounce to 1.2 while the
     * click effect plays and the circle and labels fade over 200 ms. Next the view settles back to
     * 1.0 over 320 ms. Last, after a 160 ms delay, it flies to the tool slot over 500 ms. Each
     * stage starts from the previous stage's end listener, and the tool count changes only when
     * the last stage ends.
     */
    private void playPressScale() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "scaleX", 1.0f, 0.85f);
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(this, "scaleY", 1.0f, 0.85f);
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animator, animator1);
        animatorSet.setDuration(120);
        animatorSet.start();
        animatorSet.setInterpolator(new FastOutSlowInInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ObjectAnimator animator1 = ObjectAnimator.ofFloat(AwardPropView.this, "scaleX", 0.85f, 1.2f);
                ObjectAnimator animator2 = ObjectAnimator.ofFloat(AwardPropView.this, "scaleY", 0.85f, 1.2f);
                AnimatorSet animatorSet1 = new AnimatorSet();
                animatorSet1.playTogether(animator1, animator2);
                animatorSet1.setDuration(200);
                animatorSet1.start();
                animatorSet1.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                });
                // The pulse is stopped again and the flag hidden, since a pulse already in
                // progress may have rescheduled itself or left the flag showing.
                messageHandler.removeMessages(2);
                adFlag.setVisibility(View.INVISIBLE);
                findContainers();
                if (clickEffect == null) {
                    clickEffect = new ImageView(getContext());
                    // The effect is a fixed 160 dp square, added once to container, which the
                    // findContainers call above must have found.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            (int)DeviceUtils.dpToPx(160), (int)DeviceUtils.dpToPx(160));
                    clickEffect.setLayoutParams(params);
                    clickEffect.setVisibility(View.GONE);
                    container.addView(clickEffect);
                }
                // Center the click effect over this view.
                float x = getX() - (DeviceUtils.dpToPx(160) - getWidth()) / 2.0f;
                // E.g. at density 3 the effect is 480 px; for a 120 px view at x 400 it is placed
                // at 400 − (480 − 120) / 2 = 220.
                float y = getY() - (DeviceUtils.dpToPx(160) - getHeight()) / 2.0f;
                clickEffect.setX(x);
                clickEffect.setY(y);
                if (propType == PropType.Bomb_Free || propType == PropType.Hint_Free) {
                    clickEffect.setImageResource(R.drawable.free_props_click);
                } else {
                    clickEffect.setImageResource(R.drawable.ad_props_click);
                }
                // The cast requires both click drawables to be frame animations.
                AnimationDrawable animationDrawable = (AnimationDrawable) clickEffect.getDrawable();
                clickEffect.setVisibility(View.VISIBLE);
                // Summing the frame durations hides the effect after one pass, e.g. 10 frames of
                // 50 ms are hidden after 500 ms.
                int total = 0;
                int n  = animationDrawable.getNumberOfFrames();
                for (int i = 0; i < n; i++) {
                    total += animationDrawable.getDuration(i);
                }
                animationDrawable.start();
                messageHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        clickEffect.setVisibility(View.GONE);
                    }
                }, total);
                // Fades the circle, count and Ad tag so that only the icon flies to the slot.
                ObjectAnimator showD = ObjectAnimator.ofFloat(circleView,
                        "alpha", 1, 0f);
                ObjectAnimator showD2 = ObjectAnimator.ofFloat(propNumText,
                        "alpha", 1, 0f);
                ObjectAnimator showD3 = ObjectAnimator.ofFloat(propAdText,
                        "alpha", 1, 0f);
                final AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(200);
                animatorSet.playTogether(showD, showD2, showD3);
                animatorSet.start();
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        ObjectAnimator animator = ObjectAnimator.ofFloat(AwardPropView.this, "scaleX",
                                1.2f, 1.0f);
                        ObjectAnimator animator2 = ObjectAnimator.ofFloat(AwardPropView.this, "scaleY",
                                1.2f, 1.0f);
                        AnimatorSet set = new AnimatorSet();
                        set.playTogether(animator, animator2);
                        set.setDuration(320);
                        set.start();
                        set.addListener(new AnimatorListenerAdapter() {
                            
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                findContainers();
                                float translationX, translationY;
                                float x = getX();
                                float y = getY();
                                // Fly towards the matching tool slot above the palette.
                                if (propType == PropType.Bomb_AD || propType == PropType.Bomb_Free) {
                                    // The target is the slot's left edge plus 2.5 dp, and 7.6 dp
                                    // below the palette's top. A type outside the four variants
                                    // flies to x 0.
                                    translationX = bombLayout.getLeft() + DeviceUtils.dpToPx(2.5f);
                                } else if (propType == PropType.Hint_AD || propType == PropType.Hint_Free) {
                                    translationX = hintLayout.getLeft() + DeviceUtils.dpToPx(2.5f);
                                } else {
                                    translationX = 0;
                                }
                                translationY = paletteContainer.getY() + DeviceUtils.dpToPx(7.6f);
                                ObjectAnimator translationXAnimator = ObjectAnimator
                                        .ofFloat(AwardPropView.this, "translationX", x, translationX);
                                
                                ObjectAnimator translationYAnimator = ObjectAnimator
                                        .ofFloat(AwardPropView.this, "translationY", y, translationY);
                                ObjectAnimator showImageAnimator = ObjectAnimator.ofFloat(propIcon, 
                                        "alpha", 1.0f, 0);
                                // AnimatorSet.setDuration sets only the children's durations and
                                // keeps this delay, so the fade runs from 380 to 880 ms. The icon
                                // therefore arrives at 500 ms before it finishes fading, and the
                                // set's end waits for the fade.
                                showImageAnimator.setStartDelay(380);
                                // Grow the icon to roughly the size of the tool slot.
                                float scale = 1.0f + (Math.abs(bombLayout.getWidth() - propIcon.getWidth())
                                        * 1.0f / propIcon.getWidth()) + 0.02f;
                                ObjectAnimator imageAnimatorX = ObjectAnimator
                                        .ofFloat(propIcon, "scaleX", 1.0f, scale);
                                ObjectAnimator imageAnimatorY = ObjectAnimator
                                        .ofFloat(propIcon, "scaleY", 1.0f, scale);
                                
                                AnimatorSet animatorSet = new AnimatorSet();
                                animatorSet.playTogether(translationXAnimator, translationYAnimator,
                                        showImageAnimator, imageAnimatorX, imageAnimatorY);

                                animatorSet.setDuration(500);
                                animatorSet.setInterpolator(new FastOutSlowInInterpolator());
                                animatorSet.setStartDelay(160);
                                animatorSet.start();
                                animatorSet.addListener(new AnimatorListenerAdapter() {
                                    
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        // The prop is hidden, then the tool count grows by 1 for a
                                        // free prop or by the configured amount for an ad prop. Ad
                                        // stats are counted only while ads are enabled. The hint
                                        // amount goes into the "bucket_get_number" counter.
                                        setVisibility(View.GONE);
                                        switch (propType) {
                                            case Bomb_Free:
                                                BombTool.addCount(1);
                                                if (AdAvailability.isEnabled()) {
                                                    AdStatsCounter.bombFreeCount++;
                                                }
                                                PaintConfig.increaseCounter("bomb_get_number", 1);
                                                break;

                                            case Bomb_AD:
                                                BombTool.addCount(bombAdCount);
                                                if (AdAvailability.isEnabled()) {
                                                    AdStatsCounter.bombAdCount += bombAdCount;
                                                }
                                                PaintConfig.increaseCounter("bomb_get_number", bombAdCount);
                                                break;
                                            case Hint_Free:
                                                HintTool.addCount(1);
                                                if (AdAvailability.isEnabled()) {
                                                    AdStatsCounter.hintFreeCount++;
                                                }
                                                PaintConfig.increaseCounter("bucket_get_number", 1);
                                                break;

                                            case Hint_AD:
                                                HintTool.addCount(hintFallCount);
                                                if (AdAvailability.isEnabled()) {
                                                    AdStatsCounter.hintAdCount += hintFallCount;
                                                }
                                                PaintConfig.increaseCounter("bucket_get_number", hintFallCount);
                                                break;
                                        }
                                        // After the label starts, the matching tool view pulses
                                        // and shows the new total read back from the tool.
                                        showRewardLabel(propType);
                                        if (propType == PropType.Bomb_AD || propType == PropType.Bomb_Free) {
                                            ((PropView) container.findViewById(R.id
                                                    .prop_bomb_view)).pulseAnimation();
                                            ((PropView) container.findViewById(R.id.prop_bomb_view)).updateDisplay(BombTool.getCount());
                                        } else if (propType == PropType.Hint_AD || propType == PropType
                                                .Hint_Free) {
                                            ((PropView) container.findViewById(R.id
                                                    .prop_hint_view)).pulseAnimation();
                                            ((PropView) container.findViewById(R.id.prop_hint_view)).updateDisplay(HintTool.getCount());
                                        }
                                    }
                                });
                            }
                        });
                        
                    }
                });
            }
        });
    }

    /**
     * Lets the owner arm or disarm tap handling from outside, e.g. around its own dialog for ad
     * props.
     */
    public void setAwardPropsClicked(boolean b) {
        awardPropsClicked = b;
    }

    /**
     * Every event is consumed so that ACTION_DOWN is taken and the following ACTION_UP arrives
     * here. Only the first UP while unclaimed acts: it notifies the listener, pauses the fall,
     * then claims a free prop at once, or for an ad prop either shows the reward ad or hands the
     * type to onPropSelected. In every case the tap is marked as claimed at the end.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && !awardPropsClicked) {
            String eventId;
            if (listener != null) {
                listener.onPropTouched();
            }
            pauseFall();
            if (propType == PropType.Bomb_Free || propType == PropType.Hint_Free) {
                cancelFall();
                PaintConfig.logEvent("toolget", "tool_get", PaintConfig.describeTool("free", propType));
                if (propType == PropType.Bomb_Free) {
                    AutopilotHelper.getInstance();
                    eventId = "topic-71rf8utye";
                    AutopilotHelper.logEvent(eventId, "free_fall_bomb_get_number",
                            AutopilotHelper.CacheScope.LifeTime);
                }
            } else {
                // The preference defaults to false, so unless it is set, ad props go to the
                // listener rather than straight to the ad.
                boolean skipAdDialog = PrefsUtils.getBooleanIn("key_file_cache_ad", 
                        "key_props_show_ad_dialog_switch", false);
                if (skipAdDialog) {
                    if (propType == PropType.Bomb_AD) {
                        if (AdAvailability.isEnabled()) {
                            AdStatsCounter.bombAdClicks++;
                        }
                    }
                    if (propType == PropType.Hint_AD) {
                        if (AdAvailability.isEnabled()) {
                            AdStatsCounter.hintAdClicks++;
                        }
                    }
                    showRewardAd();
                } else {
                    if (listener != null) {
                        listener.onPropSelected(propType);
                    }
                }
                // This click event is logged for Bomb_AD on both the ad and the listener path.
                if (propType == PropType.Bomb_AD) {
                    AutopilotHelper.getInstance();
                    eventId = "topic-71rf8utye";
                    AutopilotHelper.logEvent(eventId, "reward_fall_bomb_click",
                            AutopilotHelper.CacheScope.LifeTime);
                }
            }
            PaintConfig.logEvent("tooluse", "tool_use", PaintConfig.toolName(true, propType)
                    + "_click");
            awardPropsClicked = true;
        }
        return true;
    }

    /**
     * If the ad fails or is not shown, the tap guard is cleared and the paused fall resumes, so
     * the prop can be tapped again. On success cancelFall starts the grant sequence, which adds
     * the tool count when it ends, and the reward and tool-get events are logged.
     */
    public void showRewardAd() {
        AdManager.showReward("toolReward", AdsManager.getRewardPlacement(),
                PaintConfig.toolName(true, propType), new AdManager.RewardResultListener() {

                    @Override
                    public final void onResult(boolean bSuccess, boolean bShow) {
                        if (!bSuccess || !bShow) {
                            awardPropsClicked = false;
                            resumeFall();
                            return;
                        }
                        cancelFall();
                        PaintConfig.increaseCounter("reward_show_number", 1);
                        PaintConfig.logEvent("toolget", "tool_get", PaintConfig.describeTool("reward",
                                propType));
                        if (propType == PropType.Bomb_AD) {
                            PaintConfig.logEvent("toolget", "reward_bomb_get", String.valueOf(PaintConfig
                                    .getRewardBombCount()));
                            AutopilotHelper.getInstance();
                            AutopilotHelper.logEvent("topic-71rf8utye",
                                    "reward_fall_bomb_get_number", AutopilotHelper.CacheScope.LifeTime);
                        }
                        PaintConfig.logEvent("toolget", "reward_tool_get", String.valueOf(PaintConfig
                                .getRewardToolCount()));

                    }
                });
    }

    /**
     * container is the parent's parent, taken on the first call that finds a parent. Each slot
     * lookup is cached only once it is non-null, so calls made before attachment do nothing and
     * later calls try again.
     */
    void findContainers() {
        if (container == null) {
            if (getParent() != null) {
                container = (ViewGroup) getParent().getParent();
            }
        }
        if (container == null) {
            return;
        }
        if (paletteContainer == null) {
            paletteContainer = (LinearLayout) container.findViewById(R.id.palette_container);
        }
        if (hintLayout == null) {
            hintLayout = (FrameLayout) container.findViewById(R.id.props_hint_layout);
        }
        if (bombLayout == null) {
            bombLayout = (FrameLayout) container.findViewById(R.id.props_bomb_layout);
        }
    }
    
    public void setPropsListener(PropsListener listener) {
        this.listener = listener;
    }

    /**
     * onPropTouched comes first on each accepted tap; onPropSelected comes only for ad props when
     * the ad preference is off; onFallEnd comes when the fall animator ends, whether the prop left
     * the screen or was tapped.
     */
    public interface PropsListener {

        void onPropSelected(PropType type);

        void onPropTouched();

        void onFallEnd();
    }

}
