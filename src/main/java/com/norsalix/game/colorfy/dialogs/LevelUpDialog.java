/*
 * Shows the level-up dialog. It fills in the reached level, the first picture for that level, a
 * count from countCategoriesBetweenLevels and a tip about the next reward, then animates the main
 * layout in, and out again on the collect button. refreshContent posts a message through
 * handlerTimer, so createTimer must run before it. About 50 ms later, callback slides the layout
 * up by its own height while fading it in, and LevelUpShowListener makes the layout visible as
 * that starts. A collect tap dips the layout 100 px, LevelUpSlideOutListener then flies it up off
 * the screen, and LevelUpDismissListener dismisses the dialog at the end.
 */
package com.norsalix.game.colorfy.dialogs;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.os.handler.MessageTimer;
import com.ihs.app.framework.AppContextHolder;
import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.activities.view.ScaledImageView;
import com.norsalix.game.colorfy.activities.view.TopCropImageView;
import com.norsalix.game.colorfy.picture.Picture;
import com.norsalix.game.colorfy.localization.LocalizedContent;
import com.norsalix.game.colorfy.picture.data.impl.PictureRepositoryImpl;
import com.norsalix.game.colorfy.storage.PictureDataStore;
import com.norsalix.game.colorfy.framework.level.UserLevelManager;
import com.norsalix.game.colorfy.framework.ui.BaseDialog;
import com.norsalix.game.colorfy.framework.utils.ImageLoader;
import com.norsalix.game.colorfy.painting.view.CustomButton;

import java.util.List;

public final class LevelUpDialog extends BaseDialog implements View.OnClickListener
{
    private TextView levelUpText;

    private TextView congratsText;

    /**
     * Read directly by LevelUpShowListener and LevelUpSlideOutListener; it is the only view that
     * the entrance and exit animations move.
     */
    ConstraintLayout mainLayout;

    private ImageView bgImage;

    private ImageView picBgImage;

    private TextView levelText;

    private ScaledImageView picImage;

    private TextView tipsFirstText;

    private TextView tipsSecondText;

    private ImageView ovalImage;

    private CustomButton collectButton;

    /**
     * Set on the first collect tap and never cleared in this class, so later taps cannot start the
     * exit sequence a second time.
     */
    private boolean clicked;

    private MessageTimer handlerTimer;

    // Slides the main layout in and fades it in when the timer fires
    private Handler.Callback callback = new Handler.Callback()
    {
        @Override
        public final boolean handleMessage(final Message msg)
        {
            final AnimatorSet set = new AnimatorSet();
            // Starts one full layout height below the resting place: a height of 900 px animates
            // translationY from 900 to 0 over 440 ms, together with alpha going from 0 to 1.
            final ObjectAnimator fadeTranslate = ObjectAnimator.ofFloat(mainLayout, "translationY", mainLayout
                .getHeight(), 0);
            final ObjectAnimator fadeAlpha = ObjectAnimator.ofFloat(mainLayout, "alpha", 0f, 1f);
            set.setDuration(440);
            set.playTogether(fadeTranslate, fadeAlpha);
            set.addListener(new LevelUpShowListener(LevelUpDialog.this));
            set.start();
            return false;
        }
    };

    @Override
    public final void bindViews(final View view)
    {
        bgImage = (ImageView) view.findViewById(R.id.iv_bg);
        picBgImage = (ImageView) view.findViewById(R.id.iv_pic_bg);
        levelText = (TextView) view.findViewById(R.id.tv_level);
        picImage = (ScaledImageView) view.findViewById(R.id.iv_pic);
        tipsFirstText = (TextView) view.findViewById(R.id.tv_tips_first);
        tipsSecondText = (TextView) view.findViewById(R.id.tv_tips_second);

        levelUpText = (TextView) view.findViewById(R.id.tv_level_up);
        levelUpText.setText(LocalizedContent.getInstance().getString("500048", "LEVEL UP"));

        congratsText = (TextView) view.findViewById(R.id.tv_con);
        congratsText.setText(LocalizedContent.getInstance().getString("500054", "CONGRATULATIONS"));

        collectButton = (CustomButton) view.findViewById(R.id.btn);
        collectButton.setText(LocalizedContent.getInstance().getString("500060", "COLLECT"));
        collectButton.setOnClickListener(this);

        // Giving these views click listeners makes them take the tap; their cases in onClick fall
        // through and do nothing.
        bgImage.setOnClickListener(this);
        picBgImage.setOnClickListener(this);
        levelText.setOnClickListener(this);
        picImage = (TopCropImageView) view.findViewById(R.id.iv_pic);
        picImage.setOnClickListener(this);
        tipsFirstText.setOnClickListener(this);

        levelUpText.setOnClickListener(this);
        congratsText.setOnClickListener(this);

        mainLayout = (ConstraintLayout) view.findViewById(R.id.layout_main);
        ovalImage = (ImageView) view.findViewById(R.id.oval_2);
    }

    @Override
    public final void onClick(final View view)
    {
        switch (view.getId())
        {
            case R.id.btn:
                if (!clicked)
                {
                    clicked = true;
                    // First stage of the exit is a 100 px downward dip; once it ends, the
                    // slide-out listener chains the upward exit.
                    final ObjectAnimator fadeTranslate = ObjectAnimator.ofFloat(mainLayout, "translationY", 0, 100);
                    fadeTranslate.setDuration(280);
                    fadeTranslate.setInterpolator(new FastOutSlowInInterpolator());
                    fadeTranslate.addListener(new LevelUpSlideOutListener(this));
                    fadeTranslate.start();
                }
                break;
            case R.id.iv_bg:
            case R.id.iv_pic_bg:
            case R.id.tv_level:
            case R.id.iv_pic:
            case R.id.tv_tips:
            case R.id.tv_level_up:
            case R.id.tv_con:
                break;
        }
    }

    @Override
    public final void onDismiss(final DialogInterface dialog)
    {
        super.onDismiss(dialog);
    }

    @Override
    public final int getLayoutResId()
    {
        return R.layout.dialog_level_up;
    }

    @Override
    public final void createTimer()
    {
        handlerTimer = new MessageTimer(callback);
    }

    @Override
    public final void refreshContent()
    {
        final int currentLevel = UserLevelManager.getUserLevel();
        // Takes the entry for the current level from the group lookup and loads only its first
        // picture into picImage; an absent or empty list leaves the image as it was.
        final List<Picture> results = (List<Picture>) PictureRepositoryImpl.getInstance().getPicturesByGroup(currentLevel).get(currentLevel);
        if (results != null && results.size() > 0)
        {
            final Picture picture = results.get(0);
            ImageLoader.loadImage(AppContextHolder.getContext(), picImage, picture.getFilePath());
        }
        // Counts categories from the previous level to the current one; String.valueOf turns the
        // count into the text for the %s placeholder.
        final int unLockStoreCnt = PictureDataStore.getInstance().countCategoriesBetweenLevels(UserLevelManager
            .getUserPreLevel(), currentLevel);
        final String firstText = String.format(LocalizedContent.getInstance().getString("200028", "You have unlocked %s new pictures!"),
            String.valueOf(unLockStoreCnt));
        tipsFirstText.setText(firstText);
        final String levelStr = String.format(LocalizedContent.getInstance().getString("100005", "Level.%s"), currentLevel);
        levelText.setText(levelStr);
        // handlerTimer is assigned only in createTimer, so that must have run first; the entrance
        // animation begins about 50 ms after the content is set.
        handlerTimer.sendEmptyMessageDelayed(0, 50);

        // An empty localized string for this level's unlock key means there is no unlock message,
        // and the fallback tip below is used instead.
        String newUnlockContentKey = PictureDataStore.getInstance().getUnlockSysContent(currentLevel);
        String secondText = LocalizedContent.getInstance().getString(newUnlockContentKey, "");

        if (TextUtils.isEmpty(secondText))
        {
            // When the level is not a multiple of five, the tip names the next multiple: level 7
            // gives (7 / 5 + 1) * 5 = 10. At level 10 itself no tip is shown and the oval is
            // hidden.
            if (currentLevel % 5 != 0)
            {
                final String tipText = String.format(LocalizedContent.getInstance().getString("200031", "Unlock plenty of pictures once reaching level %s"), (currentLevel / 5 + 1) * 5);
                tipsSecondText.setText(tipText);
                ovalImage.setVisibility(View.VISIBLE);
            } else
            {
                tipsSecondText.setText("");
                ovalImage.setVisibility(View.INVISIBLE);
            }
        } else
        {
            tipsSecondText.setText(secondText);
            ovalImage.setVisibility(View.VISIBLE);
        }
    }
}
