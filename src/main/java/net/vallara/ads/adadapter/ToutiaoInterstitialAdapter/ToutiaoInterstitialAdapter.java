/*
 * Loads one Toutiao interstitial or full-screen video ad for the first configured placement and
 * reports it to BaseAdAdapter as a one-element list. onLoad first checks, on the calling thread,
 * for an activity, an app id, an app name and a placement, then asks AdVendorFilter. Each failed
 * check calls notifyFailed and returns. If all pass, it posts to the main handler, builds an
 * AdSlot sized to the screen, and calls the SDK loader chosen by the videoAdType extra. SDK
 * initialization is shared through ToutiaoAdCommon, and isReady reports that shared state.
 */
package net.vallara.ads.adadapter.ToutiaoInterstitialAdapter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTInteractionAd;

import java.util.ArrayList;

import net.vallara.ads.adadapter.ToutiaoAdCommon;
import net.vallara.ads.base.BaseAdAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdVendorFilter;
import net.vallara.ads.base.BaseInterstitialAd;
import net.vallara.ads.base.AdVendorConfig;
import net.vallara.ads.base.config.AppConfig;
import net.vallara.ads.common.utils.MapUtils;
import net.vallara.ads.common.utils.Logger;
import net.vallara.ads.common.utils.thread.ThreadHandlers;
import net.vallara.ads.interstitialad.InterstitialAdManager;

public class ToutiaoInterstitialAdapter extends BaseAdAdapter {

	/**
	 * Holds the most recently loaded wrapper; each successful load replaces it.
	 */
	private ToutiaoInterstitialAd ad;
	
	public ToutiaoInterstitialAdapter(Context context, AdVendorConfig config) {
		super(context, config);
	}
	/**
	 * Does no work and returns true.
	 */
	public static boolean initSDK(Context context) {
		return true;
	}
	/**
	 * The callback and the main handler go to ToutiaoAdCommon, the same call the native adapter
	 * makes, so both adapters share one SDK initialization.
	 */
	public static void initializeSDK(Application application, Runnable callback) {
		ToutiaoAdCommon.initialize(callback, ThreadHandlers.getInstance().mainHandler);
	}

	@Override
	public final void configure() {
		this.config.setDefaults(100, 5);
	}
	
	@Override
	public final void onLoad() {
		InterstitialAdManager.init();
		// The activity is taken from InterstitialAdManager after its init call; a null activity
		// fails the load before any config is checked.
		final Activity activity = InterstitialAdManager.getActivity();
		// A missing key yields the empty default, so an absent app id or app name fails the load.
		// Neither value is passed to the SDK in this method.
		String appId = AppConfig.getString("", new String[]{"adAdapter", "toutiaointerstitial", "appid"});
		String appName = AppConfig.getString("", new String[]{"adAdapter", "toutiaointerstitial", "appname"});
		if (activity == null) {
			Logger.error("Toutiao Intersitial must have activity");
			notifyFailed(AdErrors.create(23));
			return;
		}
		if (TextUtils.isEmpty(appId)) {
			Logger.warn("Toutiao Intersitial Adapter onLoad() must have appId");
			notifyFailed(AdErrors.create(15));
			return;
		}
		if (TextUtils.isEmpty(appName)) {
			Logger.warn("Toutiao Intersitial Adapter onLoad() must have appName");
			notifyFailed(AdErrors.create(15));
			return;
		}
		// Only placementIds[0] is used later; an empty array fails here before the SDK is touched.
		if (config.placementIds.length <= 0) {
			Logger.warn("Toutiao Interstitial Adapter onLoad() must have plamentId");
			notifyFailed(AdErrors.create(15));
			return;
		}
		if (!AdVendorFilter.isEnabled(context, config)) {
			notifyFailed(AdErrors.create(14));
			return ;
		}
		// Validation failures are reported synchronously, but the SDK result arrives later from
		// this posted runnable.
		ThreadHandlers.getInstance().mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The accepted image size is the full screen in pixels, for example 1080 by 1920
				// on such a device.
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				final int width = dm.widthPixels;
				final int height = dm.heightPixels;
				// Defaults are "vertical" and "interstitial". Any orientation string other than
				// "vertical", such as "horizontal", gives 2. Any type other than "interstitial"
				// takes the full-screen branch.
				String videoOrientation=MapUtils.getString(config.extras,"vertical",new String[]{"videoOrientation"});
				String videoAdType=MapUtils.getString(config.extras,"interstitial",new String[]{"videoAdType"});
				TTAdNative mTTAdNative=TTAdSdk.getAdManager().createAdNative(activity);
				AdSlot adSlot = new AdSlot.Builder()
						.setCodeId(config.placementIds[0])
						.setSupportDeepLink(true)
						.setImageAcceptedSize(width, height)
						.setOrientation(videoOrientation.equals("vertical")?1:2)// 1: vertical, 2: horizontal
						.build();
				// ToutiaoInterstitialAd.show reads the same key with the same default, so loading
				// and showing pick the same ad kind.
				if(videoAdType.equals("interstitial")){
					mTTAdNative.loadInteractionAd(adSlot, new TTAdNative.InteractionAdListener() {
						@Override
						public void onError(int code, String message) {
							Logger.error("Toutiao Interstitial onError ====> errorCode = " + code + " errorMsg = " + message);
							// The SDK error code is only logged; just the message goes into the
							// reported error.
							notifyFailed(AdErrors.fromVendor("ToutiaoInterstitial", message));
						}

						@Override
						public void onInteractionAdLoad(TTInteractionAd interactionAd) {
							// The wrapper gets the same config so its show() sees the same extras.
							ad = new ToutiaoInterstitialAd(config, interactionAd, activity);
							ArrayList<BaseInterstitialAd> ads = new ArrayList<>();
							ads.add(ad);
							notifyLoaded(ads);
						}
					});
				}else{
					mTTAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
						@Override
						public void onError(int code, String message) {
							Logger.error("Toutiao Full Screen Video onError ====> errorCode = " + code + " errorMsg = " + message);
							notifyFailed(AdErrors.fromVendor("ToutiaoFullScreenVideo", message));
						}

						@Override
						public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
							ad = new ToutiaoInterstitialAd(config, ttFullScreenVideoAd, activity);
							ArrayList<BaseInterstitialAd> ads = new ArrayList<>();
							ads.add(ad);
							notifyLoaded(ads);
						}

						// Loading is reported from onFullScreenVideoAdLoad; this callback adds
						// nothing.
						@Override
						public void onFullScreenVideoCached() {

						}

					});
				}
				
			  }
		});
	}
	
	/**
	 * Reflects only whether the shared SDK initialization finished, not whether an ad has been
	 * loaded.
	 */
	@Override
	public final boolean isReady() {
		return ToutiaoAdCommon.isAlreadyInit();
	}
	
	
}
