/*
 * A bomb or hint tool button that shows an icon and a remaining count. When the count is zero it
 * switches to an "Ad" label with a reward icon. On each ACTION_UP it notifies toolEffects, then
 * re-reads the count from BombTool or HintTool by toolType. When nothing is left it offers a
 * rewarded ad, and a granted reward adds one of that tool and informs toolUseListener. As a
 * PaintTool listener, progress refreshes the count and reports the animation end, and reset copies
 * the pen's enabled state into selection. A MessageTimer drives attention shakes in bursts of
 * three. toolType, pen and toolEffects must be set before touches or callbacks arrive.
 */
package com.norsalix.game.colorfy.painting.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.os.handler.MessageTimer;
import com.ihs.commons.logging.Logger;
import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.ads.AdsManager;
import com.norsalix.game.colorfy.framework.ads.AdManager;
import com.norsalix.game.colorfy.framework.utils.DeviceUtils;
import com.norsalix.game.colorfy.framework.utils.ToastUtils;
import com.norsalix.game.colorfy.painting.PaintConfig;
import com.norsalix.game.colorfy.painting.tool.BombTool;
import com.norsalix.game.colorfy.painting.tool.HintTool;
import com.norsalix.game.colorfy.painting.tool.PropType;
import com.norsalix.game.colorfy.painting.tool.ToolEffects;
import com.norsalix.game.colorfy.painting.tool.PaintTool;
import com.norsalix.game.colorfy.painting.tool.ToolType;

public class PropView extends FrameLayout implements PaintTool.ProgressListener, PaintTool.ResetListener {

    /**
     * Counts and rewards go by this field, while images go by pen.getType(), so both must name the
     * same tool.
     */
    public PropType toolType;
    public TextView numberView;
    private Context context;
    private ImageView propImage;
    private ImageView rewardIcon;
    /**
     * Last count shown by updateDisplay or read by getPropAmounts.
     */
    private int amount = 0;
    public ToolUseListener toolUseListener;
    private OnClickShowAdListener clickAdListener;
    public ToolEffects toolEffects;
    public PaintTool pen;
    public HintTool hintTool;
    public BombTool bombTool;
    public MessageTimer messageTimer;
    /**
     * Shake timings are read from PaintConfig once, in init; later config changes do not reach an
     * existing view.
     */
    private int shakeLoopDelay;
    private long animDuration = 0;
    private long shakeRepeatDelay = 0;
    /**
     * Counter shared by every shake, used to stop each burst after three shakes.
     */
    private int shakeCount = 0;

    /**
     * What 1 shakes and reschedules itself every shakeLoopDelay ms indefinitely. What 2 shakes once
     * and is used for the short repeat burst.
     */
    Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public final boolean handleMessage(final Message message) {
            // A loop tick shakes and reschedules itself, and each shake also chains repeats via
            // message 2. Trace: the shake ends at count 0, queues one repeat and sets count 1.
            // That repeat ends, queues another and sets count 2. The third ends and resets the
            // count to 0, so each loop tick yields three shakes.
            if (message.what == 1) {
                PropView.this.shakeAnimation();
                PropView.this.messageTimer.sendEmptyMessageDelayed(1, shakeLoopDelay);
            } else if (message.what == 2) {
                PropView.this.shakeAnimation();
            }
            return true;
        }
    };

    public PropView(Context context) {
        super(context);
        init(context);
    }

    public PropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Inflates the layout into this frame first, because the findViewById lookups that follow
     * depend on it.
     */
    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.prop_item, this);
        propImage = (ImageView) findViewById(R.id.iv_prop);
        numberView = (TextView) this.findViewById(R.id.tv_number);

        rewardIcon = (ImageView) findViewById(R.id.iv_award_1);
        messageTimer = new MessageTimer(handlerCallback);
        shakeLoopDelay = PaintConfig.getShakeLoopDelay();
        animDuration = PaintConfig.getShakeDuration();
        shakeRepeatDelay = PaintConfig.getShakeRepeatDelay();
    }

    private int getTotalPropsCount() {
        return BombTool.getCount() + HintTool.getCount();
    }

    private void setNumberText(String str) {
        numberView.setText(str);
    }

    private void setPropImage(int id) {
        propImage.setBackgroundResource(id);
    }

    public final void showRewardAd() {
        // A grant needs both success and rewarded. A toolType other than Bomb or Hint grants
        // nothing but still updates the reward counters and logs.
        AdManager.showReward("toolReward", AdsManager.getRewardPlacement(), PaintConfig.getRewardScene(false, toolType), new AdManager.RewardResultListener() {
            @Override
            public final void onResult(final boolean success, final boolean rewarded) {
                Logger.debug("PropViewTest", "mDoubleButton onFinish success = " + success);
                Logger.debug("PropViewTest", "mDoubleButton onFinish rewarded = " + rewarded);
                if (success && rewarded) {
                    if (toolType == PropType.Bomb) {
                        // The count is added before the listener is told, so the listener sees the
                        // new total.
                        BombTool.addCount(1);
                        if (toolUseListener != null) {
                            toolUseListener.onToolUsed(PropType.Bomb);
                        }
                        PaintConfig.increaseCounter("bomb_get_number", 1.0);
                        PaintConfig.logEvent("toolget", "reward_bomb_get", String.valueOf(PaintConfig.getRewardBombCount()));
                    } else if (PropView.this.toolType == PropType.Hint) {
                        HintTool.addCount(1);
                        if (PropView.this.toolUseListener != null) {
                            PropView.this.toolUseListener.onToolUsed(PropType.Hint);
                        }
                        PaintConfig.increaseCounter("bucket_get_number", 1.0);
                    }
                    PaintConfig.increaseCounter("reward_show_number", 1.0);
                    PaintConfig.logEvent("toolget", "tool_get", PaintConfig.describeTool("manual", toolType));
                    PaintConfig.logEvent("toolget", "reward_tool_get", String.valueOf(PaintConfig.getRewardToolCount()));
                }
            }
        });
    }

    @Override
    public final void onProgress(final int n) {
        updateDisplay(n);
        if (toolUseListener != null) {
            toolUseListener.onToolAnimationEnd();
        }
    }

    @Override
    public final void onReset() {
        setSelected(pen.isEnabled());
    }

    /**
     * A positive count narrows the label to 15 dp, hides the reward icon, shows the pressed image
     * and prints the number. Zero or a negative count shows the normal image, widens the label to
     * 25.6 dp to fit "Ad" and shows the reward icon.
     */
    public final void updateDisplay(int totalPropsCount) {
        if (totalPropsCount > 0) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.numberView.getLayoutParams();
            params.width = (int) DeviceUtils.dpToPx(15.0f);
            this.numberView.setLayoutParams(params);
            this.rewardIcon.setVisibility(View.GONE);
            updatePropImagePressed();
            this.setNumberText(String.valueOf(totalPropsCount));
        } else {
            this.setPropImage((pen.getType() == ToolType.Bomb) ? R.drawable.bomb_normal : R.drawable.hint_normal);
            final FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) numberView.getLayoutParams();
            params2.width = (int) DeviceUtils.dpToPx(25.6f);
            this.numberView.setLayoutParams(params2);
            this.numberView.setText("Ad");
            this.rewardIcon.setVisibility(View.VISIBLE);
        }
        this.amount = totalPropsCount;
    }

    /**
     * Pen types other than Bomb and Hint leave the image as it is.
     */
    public final void updatePropImagePressed() {
        if (pen.getType() == ToolType.Bomb) {
            this.setPropImage(R.drawable.props_bomb_press);
        } else if (pen.getType() == ToolType.Hint) {
            this.setPropImage(R.drawable.props_hint_press);
        }
    }

    /**
     * Each shake ends by queueing another after shakeRepeatDelay until three run, then resets the
     * counter. Starting a new burst before that makes bursts overlap on the shared counter.
     */
    public final void shakeAnimation() {
        // Slides the whole view 15 px right and back over animDuration.
        final ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationX", 0.0f, 15.0f, (float) 0);
        animator.setDuration(animDuration);
        animator.start();
        // The listener is added right after start(); the end callback runs later, and it is what
        // queues the next shake of the burst.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(final Animator animator) {
                super.onAnimationEnd(animator);
                if (shakeCount < 2) {
                    messageTimer.sendEmptyMessageDelayed(2, shakeRepeatDelay);
                    shakeCount += 1;
                } else {
                    shakeCount = 0;
                }
            }
        });
    }

    /**
     * Scales only the icon, down to 80% and back over 300 ms, leaving the count label still.
     */
    public final void pulseAnimation() {
        final ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(propImage, "scaleX", new float[]{1.0f, 0.8f, 1.0f});
        final ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(propImage, "scaleY", new float[]{1.0f, 0.8f, 1.0f});
        final AnimatorSet set = new AnimatorSet();
        set.setDuration(300L);
        set.playTogether(new Animator[]{scaleXAnimator, scaleYAnimator});
        set.start();
    }

    /**
     * Reads the live count for toolType, caches it in amount and returns it; any other type yields
     * 0.
     */
    public int getPropAmounts() {
        if (this.toolType == PropType.Bomb) {
            this.amount = BombTool.getCount();
        } else if (this.toolType == PropType.Hint) {
            this.amount = HintTool.getCount();
        } else {
            this.amount = 0;
        }
        return amount;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(final MotionEvent motionEvent) {
        // Only ACTION_UP acts, with no check that the finger is still inside the view. toolEffects
        // is notified on every tap, even when the count is zero.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            Logger.debug("PropViewTest", "props onclick");
            this.toolEffects.onPropClicked(this.pen);
            if (this.getPropAmounts() <= 0) {
                // The ad is shown only if one can be prepared; otherwise the user sees a toast.
                if (AdManager.prepareReward(AdsManager.getRewardPlacement(), PaintConfig.getRewardScene(false, this.toolType))) {
                    this.showRewardAd();
                } else {
                    ToastUtils.showToast("500040", "AD is not available,please try again later");
                }
                PaintConfig.logEvent("tooluse", "tool_use", PaintConfig.toolName(false, toolType));
            }
        }
        // Consuming every event keeps the rest of the gesture, including ACTION_UP, coming to this
        // view.
        return true;
    }


    public void setOnClickShowAdListener(OnClickShowAdListener listener) {
        clickAdListener = listener;
    }

    /**
     * Also forces the icon and count visible, so they show whenever the view does.
     */
    @Override
    public void setVisibility(int visibility) {
        // Also forces the icon and count visible, so they show whenever the view does.
        super.setVisibility(visibility);
        propImage.setVisibility(View.VISIBLE);
        numberView.setVisibility(View.VISIBLE);
    }

    public interface OnClickShowAdListener {
    }

    /**
     * onToolUsed follows a reward grant; onToolAnimationEnd follows each onProgress update.
     */
    public interface ToolUseListener {
        void onToolUsed(PropType propType);

        void onToolAnimationEnd();
    }
}
