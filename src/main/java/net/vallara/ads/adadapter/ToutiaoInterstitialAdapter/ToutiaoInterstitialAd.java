/*
 * Wraps one loaded Toutiao ad, either a full-screen video ad or an interaction ad, so the rest of
 * the system can treat it as a BaseInterstitialAd. The constructor that runs decides which of the
 * two SDK objects is stored and attaches a listener that turns SDK show, click and close events
 * into the base class's notifyShown, notifyClicked and notifyClosed. show() reads the videoAdType
 * extra from the vendor config and calls the matching SDK show method with the stored activity.
 * doRelease drops the activity, after which getLoadActivity returns null.
 */
package net.vallara.ads.adadapter.ToutiaoInterstitialAdapter;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTInteractionAd;

import net.vallara.ads.base.BaseInterstitialAd;
import net.vallara.ads.base.AdVendorConfig;
import net.vallara.ads.common.utils.MapUtils;

public final class ToutiaoInterstitialAd extends BaseInterstitialAd {
    /**
     * Only one of fullScreenAd and interactionAd is set, by the constructor that ran; the other
     * stays null, which is why show() null-checks both.
     */
    private TTFullScreenVideoAd fullScreenAd;
    private TTInteractionAd interactionAd;

    /**
     * Set at construction and cleared by doRelease; it is passed to the SDK show call and returned
     * by getLoadActivity.
     */
    private Activity activity;

    public ToutiaoInterstitialAd(AdVendorConfig config,final TTFullScreenVideoAd tTFullScreenVideoAd, final Activity activity){
        super(config);
        fullScreenAd=tTFullScreenVideoAd;
        this.activity=activity;
        // The listener is attached here, before show() can run, so the first onAdShow already
        // reaches the base class.
        fullScreenAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
            @Override
            public void onAdShow() {
                notifyShown();
            }

            @Override
            public void onAdVideoBarClick() {
                notifyClicked();
            }

            @Override
            public void onAdClose() {
                notifyClosed();
            }

            //视频播放完成回调
            @Override
            public void onVideoComplete() {
            }

            // A skip reports nothing to the base class; only onAdClose reports closure.
            @Override
            public void onSkippedVideo() {

            }
        });
    }
    public ToutiaoInterstitialAd(AdVendorConfig config,final TTInteractionAd tTInteractionAd, final Activity activity) {
        super(config);
        interactionAd=tTInteractionAd;
        this.activity=activity;
        this.interactionAd.setAdInteractionListener(new TTInteractionAd.AdInteractionListener() {
            @Override
            public void onAdClicked() {
                notifyClicked();
            }

            @Override
            public void onAdShow() {
                notifyShown();
            }


            @Override
            public void onAdDismiss() {
                notifyClosed();
            }
        });
        // download-type ads get a download listener
        if (this.interactionAd.getInteractionType() == 4) {
            this.interactionAd.setDownloadListener(new TTAppDownloadListener() {
                @Override
                public void onIdle() {}

                @Override
                public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {}

                @Override
                public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {}

                @Override
                public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {}

                @Override
                public void onDownloadFinished(long totalBytes, String fileName, String appName) {}

                @Override
                public void onInstalled(String fileName, String appName) {}
            });
        }
    }
    @Override
    public final void show() {
        // The key is read again at show time with the same default the adapter uses when loading.
        // If the extras lack videoAdType, the value is "interstitial", so the interaction branch
        // runs; on an object built from a full-screen ad that branch finds interactionAd null and
        // shows nothing.
        String videoAdType=MapUtils.getString(getVendorConfig().extras,"interstitial",new String[]{"videoAdType"});
        if(videoAdType.equals("interstitial")){
            if (interactionAd!= null) {
                interactionAd.showInteractionAd(activity);
            }
        }else{
            if (fullScreenAd!= null) {
                fullScreenAd.showFullScreenVideoAd(activity);
            }
        }
        
    }

    @Override
    public final void doRelease() {
        super.doRelease();
        // Clearing the field drops this object's reference to the activity once the ad is
        // released.
        if (null != activity) {
            activity = null;
        }
    }

	/**
	 * Returns the activity given at construction, or null after doRelease.
	 */
	@Override
	public final Activity getLoadActivity() {
		return activity;
	}
}
