/*
 * Asks the user to watch a video ad for a reward: a magnifier when the "type" argument is 0 and
 * bombs for any other value, with the count from SandBoxConfig.getGiftNumber. The close icon and
 * the action button both dismiss, setting rewarded first. The action button also stores the
 * checkbox state and calls onConfirmed. onDismiss then reports rewarded to the listener and logs
 * the outcome, whatever caused the dismissal.
 */
package com.norsalix.game.colorfy.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.framework.config.SandBoxConfig;
import com.norsalix.game.colorfy.framework.utils.DeviceUtils;
import com.norsalix.game.colorfy.framework.utils.PrefsUtils;
import com.norsalix.game.colorfy.localization.LocalizedContent;
import com.norsalix.game.colorfy.painting.PaintConfig;

public final class WatchAdDialog extends DialogFragment implements View.OnClickListener {
    public OnRewardListener listener;
    private View rootView;
    private ImageView bombImage;
    private TextView contentText, tipsText;
    private Button actionButton;
    private ImageView closeImage;
    private ImageView checkbox;
    private int type;
    /**
     * Starts as true and flips on each checkbox tap. It is written to preferences only when the
     * action button is pressed, so closing discards the change.
     */
    private boolean showAdSwitch = true;
    /**
     * Defaults to false, so a dismissal that goes through neither button, such as the back key,
     * reports no reward.
     */
    private boolean rewarded;
    private String contentMessage, buttonText, dontRemindText;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public final void onClick(View view) {
        // The checkbox case is last in the switch, so it needs no closing break.
        switch (view.getId()) {
            case R.id.iv_close:
                rewarded = false;
                dismiss();
                break;
            case R.id.btn:
                rewarded = true;
                // The preference is saved before the listener runs, so onConfirmed already sees
                // the new value.
                PrefsUtils.putBooleanIn("key_file_cache_ad", "key_props_show_ad_dialog_switch", showAdSwitch);
                if (listener != null) {
                    listener.onConfirmed();
                }
                dismiss();
                break;
            case R.id.iv_checkbox:
                showAdSwitch = !showAdSwitch;
                if (showAdSwitch) {
                    checkbox.setImageResource(R.drawable.ic_checked);
                    break;
                }
                checkbox.setImageResource(R.drawable.ic_unchecked);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_watch_ad_notice, null, false);
        // Requires an arguments bundle. A missing "type" key reads as 0 and selects the magnifier.
        type = getArguments().getInt("type");
        // The count is cast to int and inserted through %s. For example, 3 with type 1 gives
        // "Watch a video Ad for 3 bombs".
        int giftNumber = (int) SandBoxConfig.getGiftNumber();
        if (type == 0) {
            contentMessage = String.format(LocalizedContent.getInstance().getString("500126", "Watch a video Ad for %s magnifier"), giftNumber);
        } else {
            contentMessage = String.format(LocalizedContent.getInstance().getString("500127", "Watch a video Ad for %s bombs"), giftNumber);
        }
        buttonText = LocalizedContent.getInstance().getString("500094", "Watch 1 Ad to get");
        dontRemindText = LocalizedContent.getInstance().getString("500120", "Don’t remind me this again.");
        // No title, fullscreen, transparent decor and MATCH_PARENT size, the
        // same as the tutorial dialog.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setBackgroundColor(Color.TRANSPARENT);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        DeviceUtils.hideDialogDivider(getDialog());
        bombImage = rootView.findViewById(R.id.anim_bomb);
        contentText = rootView.findViewById(R.id.tv_content);
        tipsText = rootView.findViewById(R.id.tv_tips);
        actionButton = rootView.findViewById(R.id.btn);
        actionButton.setOnClickListener(this);
        closeImage = rootView.findViewById(R.id.iv_close);
        closeImage.setOnClickListener(this);
        checkbox = rootView.findViewById(R.id.iv_checkbox);
        checkbox.setOnClickListener(this);
        if (type == 0) {
            bombImage.setImageResource(R.drawable.ic_magnifier);
        } else {
            bombImage.setImageResource(R.drawable.ic_bomb);
        }
        contentText.setText(contentMessage);
        tipsText.setText(dontRemindText);
        actionButton.setText(buttonText);
        return rootView;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (bombImage != null) {
            bombImage.clearAnimation();
        }
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed(rewarded);
        }
        PaintConfig.logEvent("RewardAlert", rewarded ? "agree_reward" : "disagree_reward", String.valueOf(PaintConfig.getRewardToolCount()));
    }

    /**
     * Commits with state loss allowed. If an IllegalStateException is still thrown, it is printed
     * and the dialog is not shown.
     */
    @Override
    public final void show(FragmentManager fragmentManager, String tag) {
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * onConfirmed fires only from the action button, before dismiss. onDismissed follows on every
     * dismissal, including the one after onConfirmed.
     */
    public interface OnRewardListener {
        void onConfirmed();

        void onDismissed(boolean rewarded);
    }
}
