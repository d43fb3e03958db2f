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

import net.vallara.ads.adadapter.AdSdkHelper;
import net.vallara.ads.base.AdAdapter;
import net.vallara.ads.base.AdError;
import net.vallara.ads.base.AdUtils;
import net.vallara.ads.base.InterstitialAd;
import net.vallara.ads.base.PlacementConfig;
import net.vallara.ads.base.config.AppConfig;
import net.vallara.ads.common.utils.ConfigLookup;
import net.vallara.ads.common.utils.Logger;
import net.vallara.ads.common.utils.HandlerUtils.HandlerHolder;
import net.vallara.ads.interstitialad.InterstitialAdManager;

public class ToutiaoInterstitialAdapter extends AdAdapter {

	private ToutiaoInterstitialAd ad;
	
	public ToutiaoInterstitialAdapter(Context context, PlacementConfig config) {
		super(context, config);
	}
	public static boolean initSDK(Context context) {
		return true;
	}
	public static void initializeSDK(Application application, Runnable callback) {
		AdSdkHelper.initialize(callback, HandlerHolder.getInstance().handler);
	}

	@Override
	public final void init() {
		this.config.setTimeouts(100, 5);
	}
	
	@Override
	public final void load() {
		InterstitialAdManager.ensureInit();
		final Activity activity = InterstitialAdManager.getActivity();
		String appId = AppConfig.getString("", new String[]{});
		String appName = AppConfig.getString("", new String[]{});
		if (activity == null) {
			Logger.error("Toutiao Intersitial must have activity");
			notifyFailed(AdError.of(23));
			return;
		}
		if (TextUtils.isEmpty(appId)) {
			Logger.warn("Toutiao Intersitial Adapter onLoad() must have appId");
			notifyFailed(AdError.of(15));
			return;
		}
		if (TextUtils.isEmpty(appName)) {
			Logger.warn("Toutiao Intersitial Adapter onLoad() must have appName");
			notifyFailed(AdError.of(15));
			return;
		}
		if (config.placementIds.length <= 0) {
			Logger.warn("Toutiao Interstitial Adapter onLoad() must have plamentId");
			notifyFailed(AdError.of(15));
			return;
		}
		if (!AdUtils.isSupported(context, config.key)) {
			notifyFailed(AdError.of(14));
			return ;
		}
		HandlerHolder.getInstance().handler.post(new Runnable() {
			@Override
			public void run() {
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				int screenWidth = dm.widthPixels;
				int screenHeight = dm.heightPixels;
				final int width = screenWidth;
				final int height = screenHeight;
				String videoOrientation=ConfigLookup.getString(config.extras,"vertical",new String[]{"videoOrientation"});
				String videoAdType=ConfigLookup.getString(config.extras,"interstitial",new String[]{"videoAdType"});
				TTAdNative mTTAdNative=TTAdSdk.getAdManager().createAdNative(activity);
				AdSlot adSlot = new AdSlot.Builder()
						.setCodeId(config.placementIds[0])
						.setSupportDeepLink(true)
						.setImageAcceptedSize(width, height)
						.setOrientation(videoOrientation.equals("vertical")?1:2)// 1: vertical, 2: horizontal
						.build();
				if(videoAdType.equals("interstitial")){
					mTTAdNative.loadInteractionAd(adSlot, new TTAdNative.InteractionAdListener() {
						@Override
						public void onError(int code, String message) {
							Logger.error("Toutiao Interstitial onError ====> errorCode = " + code + " errorMsg = " + message);
							notifyFailed(AdError.of("ToutiaoInterstitial", message));
						}

						@Override
						public void onInteractionAdLoad(TTInteractionAd interactionAd) {
							ad = new ToutiaoInterstitialAd(config, interactionAd, activity);
							ArrayList<InterstitialAd> ads = new ArrayList<>();
							ads.add(ad);
							notifyLoaded(ads);
						}
					});
				}else{
					mTTAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
						@Override
						public void onError(int code, String message) {
							Logger.error("Toutiao Full Screen Video onError ====> errorCode = " + code + " errorMsg = " + message);
							notifyFailed(AdError.of("ToutiaoFullScreenVideo", message));
						}

						@Override
						public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
							ad = new ToutiaoInterstitialAd(config, ttFullScreenVideoAd, activity);
							ArrayList<InterstitialAd> ads = new ArrayList<>();
							ads.add(ad);
							notifyLoaded(ads);
						}

						@Override
						public void onFullScreenVideoCached() {

						}

					});
				}
				
			  }
		});
	}
	
	@Override
	public final boolean isReady() {
		return AdSdkHelper.isSdkReady();
	}
	
	
}
