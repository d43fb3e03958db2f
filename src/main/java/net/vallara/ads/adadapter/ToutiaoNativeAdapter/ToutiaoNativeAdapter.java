/*
 * Loads one Toutiao feed ad for the first configured placement and reports it to BaseAdAdapter
 * wrapped in a ToutiaoNativeAd. onLoad checks, on the calling thread, for an app id, an app name
 * and a placement, then asks AdVendorFilter, failing through notifyFailed at the first missing
 * item. It then posts to the main handler, requests a single ad with a fixed accepted image size,
 * and wraps the first returned ad. Initialization and readiness go through the shared
 * ToutiaoAdCommon.
 */
package net.vallara.ads.adadapter.ToutiaoNativeAdapter;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.adadapter.ToutiaoAdCommon;
import net.vallara.ads.base.BaseAdAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdVendorFilter;
import net.vallara.ads.base.BaseNativeAd;
import net.vallara.ads.base.AdVendorConfig;
import net.vallara.ads.base.config.AppConfig;
import net.vallara.ads.common.utils.MapUtils;
import net.vallara.ads.common.utils.Logger;
import net.vallara.ads.common.utils.thread.ThreadHandlers;

public class ToutiaoNativeAdapter extends BaseAdAdapter {
	
	/**
	 * Holds the most recently loaded wrapper; each successful load replaces it.
	 */
	private ToutiaoNativeAd nativeAd;
	
	public ToutiaoNativeAdapter(Context context, AdVendorConfig config) {
		super(context, config);
	}
	public static boolean initSDK(Context context) {
		return true;
	}
	/**
	 * Same shared initialization as the interstitial adapter: the callback and the main handler go
	 * to ToutiaoAdCommon.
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
		String appId = AppConfig.getString("", new String[]{"adAdapter", "toutiaonative", "appid"});
		String appName = AppConfig.getString("", new String[]{"adAdapter", "toutiaonative", "appname"});
		// The primaryImageSize extra only matters through whether it is empty; its text never sets
		// the dimensions.
		final String imageSize =MapUtils.getString(this.config.extras,"", new String[]{"primaryImageSize"});
		if (TextUtils.isEmpty(appId)) {
			Logger.warn("Toutiao Native Adapter onLoad() must have appId");
			notifyFailed(AdErrors.create(15));
			return;
		}
		if (TextUtils.isEmpty(appName)) {
			Logger.warn("Toutiao Native Adapter onLoad() must have appName");
			notifyFailed(AdErrors.create(15));
			return;
		}
		if (config.placementIds.length <= 0) {
			Logger.warn("Toutiao Native Adapter onLoad() must have plamentId");
			notifyFailed(AdErrors.create(15));
			return;
		}
		if (!AdVendorFilter.isEnabled(context, config)) {
			notifyFailed(AdErrors.create(14));
			return ;
		}
		ThreadHandlers.getInstance().mainHandler.post(new Runnable() {
			@Override
			public void run() {
				
				final int width = 690;
				final int height = 388;
				// landscape size when no image size is configured, portrait otherwise
				final int wp = (imageSize.equals("") ? width : height);
				// With no imageSize the request is 690 by 388. Any non-empty value, such as "1:1",
				// swaps it to 388 by 690.
				final int hp = (imageSize.equals("") ? height : width);

				// The adapter's context is used here, where the interstitial adapter passes an
				// activity.
				TTAdNative mTTAdNative= TTAdSdk.getAdManager().createAdNative(context);
				AdSlot adSlot = new AdSlot.Builder()
						.setCodeId(config.placementIds[0])
						.setSupportDeepLink(true)
						.setAdCount(1)
						.setImageAcceptedSize(wp, hp)
						.build();
				mTTAdNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
					@Override
					public void onError(int code, String message) {
						Logger.error("Toutiao Interstitial onError ====> errorCode = " + code + " errorMsg = " + message);
						// Only the message goes into the reported error; the SDK code is just
						// logged.
						notifyFailed(AdErrors.fromVendor("ToutiaoNative", message));
					}

					@Override
					public void onFeedAdLoad(List<TTFeedAd> ads) {
						// A null or empty result counts as a vendor failure with an empty message,
						// although exactly one ad was requested.
						if (ads == null || ads.isEmpty()) {
							notifyFailed(AdErrors.fromVendor("ToutiaoNative", ""));
							return;
						}
						// Only the first ad is wrapped, and a null first entry also fails the
						// load.
						TTFeedAd ttFeedAd=ads.get(0);
						if (ttFeedAd == null) {
							notifyFailed(AdErrors.fromVendor("ToutiaoNative", ""));
							return;
						}
						nativeAd = new ToutiaoNativeAd(config, ttFeedAd);
						ArrayList<BaseNativeAd> list = new ArrayList<>();
						list.add(nativeAd);
						notifyLoaded(list);
					}
				});


			  }
		});
	}
	
	/**
	 * Reflects only the shared SDK initialization, not whether a feed ad has been loaded.
	 */
	@Override
	public final boolean isReady() {
		return ToutiaoAdCommon.isAlreadyInit();
	}
	
	
}
