// Stand-in for the Toutiao ad SDK (com.bytedance.sdk.openadsdk), which no registry serves:
// the loader answers every load on the main thread, without network: a slot with a code id gets
// a blank ad, a slot without one gets the listener's error.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

final class BlankAdNative implements TTAdNative {
    static final int ERROR_NO_CODE_ID = 40004;
    static final String NO_CODE_ID = "ad slot has no code id";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;

    BlankAdNative(Context context) {
        this.context = context;
    }

    private interface Unfilled {
        void onError(int code, String message);
    }

    private interface Filled {
        void onLoad(BlankAd ad);
    }

    private void answer(final AdSlot slot, final Unfilled unfilled, final Filled filled) {
        mainHandler.post(() -> {
            // A load fails here only without a code id, unlike the SDK, which also reports network
            // and no-fill errors.
            if (TextUtils.isEmpty(slot.getCodeId())) {
                unfilled.onError(ERROR_NO_CODE_ID, NO_CODE_ID);
            } else {
                filled.onLoad(new BlankAd(context, slot));
            }
        });
    }

    @Override
    public void loadBannerAd(AdSlot slot, BannerAdListener listener) {
        answer(slot, listener::onError, listener::onBannerAdLoad);
    }

    @Override
    public void loadFeedAd(final AdSlot slot, final FeedAdListener listener) {
        answer(slot, listener::onError, ad -> {
            List<TTFeedAd> ads = new ArrayList<>();
            ads.add(ad);
            for (int i = 1; i < slot.getAdCount(); i++) {
                ads.add(new BlankAd(context, slot));
            }
            listener.onFeedAdLoad(ads);
        });
    }

    @Override
    public void loadFullScreenVideoAd(AdSlot slot, final FullScreenVideoAdListener listener) {
        answer(slot, listener::onError, ad -> {
            listener.onFullScreenVideoAdLoad(ad);
            listener.onFullScreenVideoCached();
        });
    }

    @Override
    public void loadInteractionAd(AdSlot slot, InteractionAdListener listener) {
        answer(slot, listener::onError, listener::onInteractionAdLoad);
    }

    @Override
    public void loadRewardVideoAd(AdSlot slot, final RewardVideoAdListener listener) {
        answer(slot, listener::onError, ad -> {
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached();
        });
    }

    /** A blank ad needs no fetching, so it answers before any timeout. */
    @Override
    public void loadSplashAd(AdSlot slot, SplashAdListener listener, int timeoutMillis) {
        answer(slot, listener::onError, listener::onSplashAdLoad);
    }
}
