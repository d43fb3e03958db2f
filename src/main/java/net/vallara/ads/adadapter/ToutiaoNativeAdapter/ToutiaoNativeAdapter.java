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

import net.vallara.ads.adadapter.AdSdkHelper;
import net.vallara.ads.base.AdAdapter;
import net.vallara.ads.base.AdError;
import net.vallara.ads.base.AdUtils;
import net.vallara.ads.base.NativeAd;
import net.vallara.ads.base.PlacementConfig;
import net.vallara.ads.base.config.AppConfig;
import net.vallara.ads.common.utils.ConfigLookup;
import net.vallara.ads.common.utils.Logger;
import net.vallara.ads.common.utils.HandlerUtils.HandlerHolder;

public class ToutiaoNativeAdapter extends AdAdapter {
	
	private ToutiaoNativeAd nativeAd;
	
	public ToutiaoNativeAdapter(Context context, PlacementConfig config) {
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
		String appId = AppConfig.getString("", new String[]{});
		String appName = AppConfig.getString("", new String[]{});
		final String imageSize =ConfigLookup.getString(this.config.extras,"", new String[]{"primaryImageSize"});
		if (TextUtils.isEmpty(appId)) {
			Logger.warn("Toutiao Native Adapter onLoad() must have appId");
			notifyFailed(AdError.of(15));
			return;
		}
		if (TextUtils.isEmpty(appName)) {
			Logger.warn("Toutiao Native Adapter onLoad() must have appName");
			notifyFailed(AdError.of(15));
			return;
		}
		if (config.placementIds.length <= 0) {
			Logger.warn("Toutiao Native Adapter onLoad() must have plamentId");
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
				
				final int width = 690;
				final int height = 388;
				// landscape size when no image size is configured, portrait otherwise
				final int wp = (imageSize.equals("") ? width : height);
				final int hp = (imageSize.equals("") ? height : width);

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
						notifyFailed(AdError.of("ToutiaoNative", message));
					}

					@Override
					public void onFeedAdLoad(List<TTFeedAd> ads) {
						if (ads == null || ads.isEmpty()) {
							notifyFailed(AdError.of("ToutiaoNative", ""));
							return;
						}
						TTFeedAd ttFeedAd=ads.get(0);
						if (ttFeedAd == null) {
							notifyFailed(AdError.of("ToutiaoNative", ""));
							return;
						}
						nativeAd = new ToutiaoNativeAd(config, ttFeedAd);
						ArrayList<NativeAd> list = new ArrayList<>();
						list.add(nativeAd);
						notifyLoaded(list);
					}
				});


			  }
		});
	}
	
	@Override
	public final boolean isReady() {
		return AdSdkHelper.isSdkReady();
	}
	
	
}
