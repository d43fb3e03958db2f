package net.vallara.ads.adadapter.GdtRewardedVideoAdapter;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import net.vallara.ads.base.AdConfig;
import net.vallara.ads.base.AdErrorInfo;
import net.vallara.ads.base.AdLoader;
import net.vallara.ads.base.AdValidator;
import net.vallara.ads.base.AppConfig;
import net.vallara.ads.base.Activities;
import net.vallara.ads.common.i.AppContext;
import net.vallara.ads.common.i.Logger;
import net.vallara.ads.common.i.Threads;
import net.vallara.core.Sdk;

public class GdtRewardVideoLoader extends AdLoader {
    private static GdtRewardVideoLoader instance;
    private RewardVideoAD rewardVideoAD;
    protected static String appId = "";

    Activity activity;

    private GdtRewardVideoLoader() {
    }

    static GdtRewardVideoLoader getInstance() {
        if (instance == null) {
            synchronized (GdtRewardVideoLoader.class) {
                if (instance == null) {
                    instance = new GdtRewardVideoLoader();
                }
            }
        }
        return GdtRewardVideoLoader.instance;
    }

    @Override
    public final void postTo(Handler handler, Runnable runnable) {
    }

    @Override
    public final void load(Callback callback) {
        final AdConfig config = ((GdtRewardedVideoAdapter) callback).config;
        Sdk.ensureInitialized();
        activity = Activities.getTopActivity();
        final String id = AppConfig.Values.getString("", new String[]{});

        if (activity == null) {
            Logger.e("Gdt Interstitial Adapter onLoad() must have activity");
            onFailed(GdtRewardVideoLoader.appId, AdErrorInfo.of(23));
            return;
        }
        if (TextUtils.isEmpty(id)) {
            Logger.w("Gdt Interstitial Adapter onLoad() must have appId");
            onFailed(GdtRewardVideoLoader.appId, AdErrorInfo.of(15));
        } else if (config.placementIds.length <= 0) {
            Logger.w("Gdt Interstitial Adapter onLoad() must have plamentId");
            onFailed(GdtRewardVideoLoader.appId, AdErrorInfo.of(15));
        } else if (!AdValidator.isAllowed(AppContext.getContext(), config.vendorKey)) {
            onFailed(GdtRewardVideoLoader.appId, AdErrorInfo.of(14));
        } else {
            Threads.MainHandler.getInstance().handler.post(new Runnable() {
                @Override
                public void run() {
                    rewardVideoAD = new RewardVideoAD(activity, id, config.placementIds[0], new RewardVideoADListener() {
                        @Override
                        public void onADClick() {
                            onClicked(appId);
                        }

                        @Override
                        public void onADExpose() {

                        }

                        @Override
                        public void onADClose() {
                            onClosed(appId);
                        }

                        @Override
                        public void onADLoad() {
                            onLoaded(appId);
                        }

                        @Override
                        public void onVideoCached() {

                        }

                        @Override
                        public void onADShow() {
                            onShown(appId);
                        }

                        @Override
                        public void onReward() {
                            onRewarded(appId);
                        }

                        @Override
                        public void onVideoComplete() {

                        }

                        @Override
                        public void onError(AdError adError) {
                            String msg;
                            if (adError == null) {
                                msg = "Gdt Error null";
                            } else {
                                msg = "Gdt Error code " + adError.getErrorCode() + " Error msg " + adError.getErrorMsg();
                            }
                            onFailed(appId, AdErrorInfo.of("GdtRewardedVideo", msg));
                        }
                    });
                    rewardVideoAD.loadAD();
                }
            });
        }
    }

    @Override
    public final boolean isAvailable() {
        return true;
    }

    @Override
    public final void show() {
        if (rewardVideoAD != null && !rewardVideoAD.hasShown()) {
            rewardVideoAD.showAD();
        }
    }

    @Override
    public final void destroy() {
        if (rewardVideoAD != null) {
            rewardVideoAD = null;
        }
    }
}
