package net.vallara.ads.base;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * 原生广告：its texts and images, shown through a ContainerView.NativeAdContainerView; the
 * vendor reports clicks and impressions back here.
 */
public abstract class BaseNativeAd extends Ad {

    public interface EventListener {
        void onEvent();
    }

    /** Hears the ad's clicks. */
    public EventListener eventListener;

    protected BaseNativeAd(AdVendorConfig config) {
        super(config);
    }

    public abstract String getTitle();

    /**
     * A vendor without a subtitle shows an empty one.
     */
    public String getSubtitle() {
        return "";
    }

    public abstract String getDescription();

    public abstract String getIconUrl();

    public abstract String getImageUrl();

    public abstract String getCallToAction();

    /** The action button's text. */
    public String getButtonText() {
        // Defaults to the call to action. Override it when the button needs other text.
        return getCallToAction();
    }

    /**
     * By default the image URL is loaded into the normal image view, at the target size and bitmap
     * config set on the primary view. Vendors with their own media view override this.
     */
    public void renderPrimaryView(Context context, ContainerView.AcbNativeAdPrimaryView primaryView) {
        ContainerView.loadImage(primaryView.getNormalImageView(), getImageUrl(),
                primaryView.targetWidth, primaryView.targetHeight, primaryView.bitmapConfig);
    }

    /** Once the container is filled, the vendor adds its own marks (e.g. the ad choice icon). */
    public void bindContainer(ContainerView.NativeAdContainerView container) {
    }

    /** The vendor starts listening for clicks on these views. */
    public void registerViews(View container, List<View> clickableViews) {
    }

    /** The vendor's last word on the bound views. */
    public View createView(ContainerView.NativeAdContainerView views, Context context, View container) {
        // By default the container is returned unchanged. bindNativeAd does not use the return
        // value.
        return container;
    }

    protected void notifyClicked() {
        // With no eventListener set, the click is dropped.
        if (eventListener != null) {
            eventListener.onEvent();
        }
    }
}
