package net.vallara.ads.expressad;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.BaseNativeAd;
import net.vallara.ads.config.AdPlacementController;
import net.vallara.ads.expressad.nativead.NativeAdViewBinder;
import net.vallara.error.AcbError;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads one ad of an express placement for its view: a native ad comes wrapped in the binder
 * that draws it, other ads draw themselves.
 */
public class AdLoader extends net.vallara.ads.config.AdLoader {

    public interface LoadListener {
        void onAdsReceived(List<Ad> ads);

        /** Null error when the load ends with its ads delivered. */
        void onLoadFinished(AcbError error);
    }

    public AdLoader(String placementId) {
        super(placementId);
    }

    @Override
    protected AdPlacementController getController() {
        // Looked up again on every call; null when the placement is not active or has no config.
        return ExpressAdManager.getInstance().getController(context, placementName);
    }

    public final void load(final LoadListener listener) {
        // Asks for one ad.
        load(1, new AdLoadListener() {
            @Override
            public void onAdsLoaded(List<Ad> ads) {
                // Taken when the ads arrive, so the binder gets the placement's current config.
                AdPlacementController controller = getController();
                List<Ad> expressAds = new ArrayList<>();
                for (Ad ad : ads) {
                    // Without a controller the binder gets a null config.
                    expressAds.add(toExpressAd(ad, controller == null ? null : (ExpressAdConfig) controller.config));
                }
                // Converted before the listener hears of them, so it never sees a bare native ad.
                listener.onAdsReceived(expressAds);
            }

            @Override
            public void onLoadFailed(AcbError error) {
                listener.onLoadFinished(error);
            }
        });
    }

    public static Ad toExpressAd(Ad ad, ExpressAdConfig config) {
        // Any other ad is passed on as it is.
        if (ad instanceof BaseNativeAd) {
            return new NativeAdViewBinder((BaseNativeAd) ad, config);
        }
        return ad;
    }
}
