// Stand-in for the Toutiao ad SDK (com.bytedance.sdk.openadsdk), which no registry serves:
// a blank ad of any format for one slot, with no network. Its view is a plain coloured block
// showing the title made from the slot. A banner or splash reports its impression once its view
// is on a window, and the splash's time is over PLAY_MILLIS later. Interstitials and videos show
// the view over the app's activity in front (as the GDT stand-in's BlankAds follows it): shown at
// once, after PLAY_MILLIS the video completes (a rewarded one verifies its reward) and the ad
// closes; closed earlier, nothing completes. Clicks are reported only when the view is clicked.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.e.comm.util.BlankAds;

import java.util.Collections;
import java.util.List;

final class BlankAd implements TTBannerAd, TTFeedAd, TTFullScreenVideoAd, TTInteractionAd, TTRewardVideoAd, TTSplashAd {
    /** A click would open a landing page; the ad starts no app download. */
    static final int INTERACTION_TYPE_LANDING_PAGE = 3;
    static final int IMAGE_MODE_LARGE_IMAGE = 3;
    static final long PLAY_MILLIS = 3000;
    /** A 16x16 solid blue PNG. */
    static final String IMAGE_URL = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mPwmnCTJMQwqmFUw/DVAACzB7MQETwoWwAAAABJRU5ErkJggg==";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AdSlot slot;
    private final TextView view;

    private TTBannerAd.AdInteractionListener bannerListener;
    private TTSplashAd.AdInteractionListener splashListener;
    private TTInteractionAd.AdInteractionListener interactionListener;
    private FullScreenVideoAdInteractionListener fullScreenListener;
    private RewardAdInteractionListener rewardListener;

    BlankAd(Context context, AdSlot slot) {
        this.slot = slot;
        view = new TextView(context);
        view.setText(getTitle());
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xFF4A90D9);
        view.setOnClickListener(v -> clicked());
        whenAttached(view, this::viewShown);
        BlankAds.follow(context);
    }

    /** Runs the task once, on the main thread, after the view is first on a window. */
    private void whenAttached(View target, final Runnable task) {
        if (target.isAttachedToWindow()) {
            mainHandler.post(task);
            return;
        }
        target.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                mainHandler.post(task);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    private void viewShown() {
        if (bannerListener != null) {
            bannerListener.onAdShow(view, INTERACTION_TYPE_LANDING_PAGE);
        }
        if (splashListener != null) {
            splashListener.onAdShow(view, INTERACTION_TYPE_LANDING_PAGE);
            mainHandler.postDelayed(() -> {
                if (splashListener != null) {
                    splashListener.onAdTimeOver();
                }
            }, PLAY_MILLIS);
        }
    }

    private void clicked() {
        if (bannerListener != null) {
            bannerListener.onAdClicked(view, INTERACTION_TYPE_LANDING_PAGE);
        }
        if (splashListener != null) {
            splashListener.onAdClicked(view, INTERACTION_TYPE_LANDING_PAGE);
        }
        if (interactionListener != null) {
            interactionListener.onAdClicked();
        }
        if (fullScreenListener != null) {
            fullScreenListener.onAdVideoBarClick();
        }
        if (rewardListener != null) {
            rewardListener.onAdVideoBarClick();
        }
    }

    /** Over the activity in front, else the given one. */
    private void showOver(Activity activity) {
        final Dialog dialog = new Dialog(BlankAds.inFront(activity), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(view);
        dialog.setOnDismissListener(d -> {
            if (interactionListener != null) {
                interactionListener.onAdDismiss();
            }
            if (fullScreenListener != null) {
                fullScreenListener.onAdClose();
            }
            if (rewardListener != null) {
                rewardListener.onAdClose();
            }
        });
        dialog.show();
        if (interactionListener != null) {
            interactionListener.onAdShow();
        }
        if (fullScreenListener != null) {
            fullScreenListener.onAdShow();
        }
        if (rewardListener != null) {
            rewardListener.onAdShow();
        }
        // Nothing here skips or fails, so onSkippedVideo, onVideoError and onAdSkip are never
        // called, unlike the SDK, which calls them on a skip or a playback error.
        mainHandler.postDelayed(() -> {
            if (!dialog.isShowing()) {
                return;
            }
            if (fullScreenListener != null) {
                fullScreenListener.onVideoComplete();
            }
            if (rewardListener != null) {
                rewardListener.onVideoComplete();
                rewardListener.onRewardVerify(true, 0, "");
            }
            dialog.dismiss();
        }, PLAY_MILLIS);
    }

    @Override
    public View getBannerView() {
        return view;
    }

    @Override
    public void setBannerInteractionListener(TTBannerAd.AdInteractionListener listener) {
        bannerListener = listener;
    }

    @Override
    public View getSplashView() {
        return view;
    }

    @Override
    public void setSplashInteractionListener(TTSplashAd.AdInteractionListener listener) {
        splashListener = listener;
    }

    @Override
    public int getInteractionType() {
        return INTERACTION_TYPE_LANDING_PAGE;
    }

    @Override
    public void setAdInteractionListener(TTInteractionAd.AdInteractionListener listener) {
        interactionListener = listener;
    }

    /** The ad starts no download, so nothing reports to the listener. */
    @Override
    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    @Override
    public void showInteractionAd(Activity activity) {
        showOver(activity);
    }

    @Override
    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        fullScreenListener = listener;
    }

    @Override
    public void showFullScreenVideoAd(Activity activity) {
        showOver(activity);
    }

    @Override
    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        rewardListener = listener;
    }

    @Override
    public void showRewardVideoAd(Activity activity) {
        showOver(activity);
    }

    @Override
    public String getTitle() {
        return "Ad " + slot.getCodeId();
    }

    @Override
    public String getDescription() {
        return "Blank " + slot.getImgAcceptedWidth() + "x" + slot.getImgAcceptedHeight() + " ad of slot " + slot.getCodeId();
    }

    @Override
    public String getButtonText() {
        return "";
    }

    @Override
    public TTImage getIcon() {
        return new TTImage(IMAGE_URL);
    }

    @Override
    public List<TTImage> getImageList() {
        return Collections.singletonList(new TTImage(IMAGE_URL));
    }

    @Override
    public int getImageMode() {
        return IMAGE_MODE_LARGE_IMAGE;
    }

    @Override
    public View getAdView() {
        return view;
    }

    /** Creative views report creative clicks, other click views plain clicks. */
    @Override
    public void registerViewForInteraction(ViewGroup container, List<View> clickViews, List<View> creativeViews, final TTNativeAd.AdInteractionListener listener) {
        for (View clickView : clickViews) {
            clickView.setOnClickListener(v -> listener.onAdClicked(v, this));
        }
        for (View creativeView : creativeViews) {
            creativeView.setOnClickListener(v -> listener.onAdCreativeClick(v, this));
        }
        whenAttached(container, () -> listener.onAdShow(this));
    }
}
