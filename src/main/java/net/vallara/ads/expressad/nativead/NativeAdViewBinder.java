/*
 * Adapts a native ad into an express ad whose view is built on first request and then cached. The
 * constructor reuses the ad's vendor config when it is already an ExpressVendorConfig, otherwise
 * builds one from the placement and global settings. It also routes the ad's events to
 * notifyEvent. Building the view tries a theme view first and then falls back to the bundled
 * layout; bindViews then registers the holder's views with the container and binds the ad. Size
 * and bitmap fields take effect only if set before the view is first built; doRelease stops the
 * flash loop, and release also frees the ad.
 */
package net.vallara.ads.expressad.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.vallara.ads.base.BaseExpressAd;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.base.ExpressVendorConfig;
import net.vallara.ads.base.BaseNativeAd;
import net.vallara.ads.common.annotation.ThemeViewKey;
import net.vallara.ads.common.utils.Logger;
import net.vallara.ads.expressad.ExpressAdConfig;
import net.vallara.ads.expressad.UI.FlashBubbleTextView;
import net.vallara.ads.expressad.download.NativeAdThemeManager;

/**
 * Wraps a BaseNativeAd in a lazily built container view and drives the action button's flash loop
 * through handler and refreshRunnable.
 */
public final class NativeAdViewBinder extends BaseExpressAd {
    public final BaseNativeAd nativeAd;
    public FlashBubbleTextView bubbleView;
    public Runnable refreshRunnable;
    public Handler handler;
    /**
     * Flash finishes counted by BubbleLoopListener; this class never resets it.
     */
    int shownCount;
    public net.vallara.ads.base.ContainerView.NativeAdContainerView containerView;
    /**
     * Icon and primary target sizes in pixels; a pair is applied only when both of its values are
     * positive.
     */
    public int iconHeight = 0;
    public int iconWidth = 0;
    public int primaryHeight = 0;
    public int primaryWidth = 0;
    /**
     * Set by doRelease and never cleared in this class.
     */
    public boolean released;
    public Bitmap.Config bitmapConfig;

    /**
     * The class is passed to the theme manager together with the ThemeViewKey names on its fields;
     * the fallback layout fills six fields and leaves bodyView and textView null.
     */
    public static class ViewHolder {
        @ThemeViewKey(name = "title")
        public View titleView;
        @ThemeViewKey(name = "subtitle")
        public View subtitleView;
        @ThemeViewKey(name = "body")
        public View bodyView;
        @ThemeViewKey(name = "action")
        public View actionView;
        @ThemeViewKey(name = "choice")
        public View choiceView;
        @ThemeViewKey(name = "icon")
        public View iconView;
        @ThemeViewKey(name = "primary")
        public View primaryView;
        public View textView;
    }

    public NativeAdViewBinder(BaseNativeAd nativeAd, ExpressAdConfig adConfig) {
        super(nativeAd.getVendorConfig() instanceof ExpressVendorConfig ? (ExpressVendorConfig) nativeAd.getVendorConfig() : ExpressVendorConfig.create(nativeAd.getVendorConfig(), adConfig.placementConfig, adConfig.globalConfig));
        this.nativeAd = nativeAd;
        // Replaces any listener already on the ad, so an ad forwards its events only to the last
        // binder built for it.
        this.nativeAd.eventListener = new BaseNativeAd.EventListener() {
            public final void onEvent() {
                NativeAdViewBinder.this.notifyEvent();
            }
        };
    }

    /**
     * Returns null when neither layout can be made or the content has no ViewHolder tag; the new
     * container is then dropped.
     */
    private net.vallara.ads.base.ContainerView.NativeAdContainerView createContainerView(Context context, String placementId, BaseNativeAd nativeAd) {
        View nativeAdThemeView;
        View localNativeAdView;
        net.vallara.ads.base.ContainerView.NativeAdContainerView container = new net.vallara.ads.base.ContainerView.NativeAdContainerView(context);
        String vendorThemeId = getVendorConfig().themeId;
        // An empty theme id skips the theme manager entirely.
        if (TextUtils.isEmpty(vendorThemeId)) {
            nativeAdThemeView = null;
        } else {
            long currentTimeMillis = System.currentTimeMillis();
            nativeAdThemeView = NativeAdThemeManager.getInstance().createThemeView(context, placementId, vendorThemeId, container, ViewHolder.class);
            if (Logger.isDebugging()) {
                Logger.debug(getClass().getName(), "getNativeAdThemeView cost time : " + (System.currentTimeMillis() - currentTimeMillis) + "ms");
            }
        }
        if (nativeAdThemeView == null) {
            Logger.debug(getClass().getName(), "getNativeAdThemeView null, try default view");
            // fall back to the bundled layout and bind its views by id
            localNativeAdView = LayoutInflater.from(context).inflate(net.vallara.ads.R.layout.acb_expressad_native_layout, container, false);
            if (localNativeAdView != null) {
                ViewHolder holder = new ViewHolder();
                holder.iconView = localNativeAdView.findViewById(net.vallara.ads.R.id.ad_icon);
                holder.titleView = localNativeAdView.findViewById(net.vallara.ads.R.id.ad_title);
                holder.subtitleView = localNativeAdView.findViewById(net.vallara.ads.R.id.ad_subtitle);
                holder.actionView = localNativeAdView.findViewById(net.vallara.ads.R.id.ad_call_to_action);
                holder.primaryView = localNativeAdView.findViewById(net.vallara.ads.R.id.ad_cover_img);
                holder.choiceView = localNativeAdView.findViewById(net.vallara.ads.R.id.ad_conner);
                localNativeAdView.setTag(holder);
            }
        } else {
            localNativeAdView = nativeAdThemeView;
        }
        if (localNativeAdView == null) {
            return null;
        }
        // A theme view must carry its ViewHolder as its tag; an untagged theme view yields null.
        ViewHolder viewHolder = (ViewHolder) localNativeAdView.getTag();
        if (viewHolder == null) {
            Logger.debug(getClass().getName(), "viewHolder == null");
            return null;
        }
        bindViews(container, localNativeAdView, viewHolder, nativeAd);
        return container;
    }

    @Override
    public final View getView(Context context) {
        // Passes an empty placement id to the theme lookup.
        return getContainerView(context, "");
    }

    /**
     * A failed build leaves containerView null, so the next call tries again; after a success,
     * later calls ignore their context and placementId.
     */
    public final View getContainerView(Context context, String placementId) {
        if (this.containerView == null) {
            if (this.nativeAd == null) {
                Logger.debug(getClass().getName(), "nativeAd is null");
                return null;
            }
            this.containerView = createContainerView(context, placementId, this.nativeAd);
            if (this.containerView == null) {
                Logger.debug(getClass().getName(), "createContainerView return null");
                return null;
            }
        }
        return this.containerView;
    }

    public final void bindViews(net.vallara.ads.base.ContainerView.NativeAdContainerView containerView, View localNativeAdView, ViewHolder viewHolder, BaseNativeAd nativeAd) {
        // Full width always, and full height only when the content asks for it.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Example: content whose height is MATCH_PARENT gets a MATCH_PARENT by MATCH_PARENT
        // container; content with no layout params, or any other height, keeps WRAP_CONTENT
        // height.
        if (localNativeAdView.getLayoutParams() != null) {
            if (localNativeAdView.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT) {
                layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        containerView.setLayoutParams(layoutParams);
        containerView.addContentView(localNativeAdView);
        // Each view is registered only if it has the type the container setter needs; any other
        // view is left unbound.
        if (viewHolder.titleView != null && (viewHolder.titleView instanceof TextView)) {
            containerView.setAdTitleView((TextView) viewHolder.titleView);
        }
        if (viewHolder.textView != null && (viewHolder.textView instanceof TextView)) {
            // without a subtitle the text view shows the body
            if (TextUtils.isEmpty(nativeAd.getSubtitle()) || TextUtils.isEmpty(nativeAd.getSubtitle().trim())) {
                containerView.setAdBodyView((TextView) viewHolder.textView);
            } else {
                containerView.setAdSubTitleView((TextView) viewHolder.textView);
            }
        } else {
            // Without a textView, body and subtitle bind separately, but a missing subtitle turns
            // the subtitle view into a second body view.
            if (viewHolder.bodyView != null && (viewHolder.bodyView instanceof TextView)) {
                containerView.setAdBodyView((TextView) viewHolder.bodyView);
            }
            if (viewHolder.subtitleView != null && (viewHolder.subtitleView instanceof TextView)) {
                if (TextUtils.isEmpty(nativeAd.getSubtitle()) || TextUtils.isEmpty(nativeAd.getSubtitle().trim())) {
                    containerView.setAdBodyView((TextView) viewHolder.subtitleView);
                } else {
                    containerView.setAdSubTitleView((TextView) viewHolder.subtitleView);
                }
            }
        }
        // The action view is registered whatever its type.
        if (viewHolder.actionView != null) {
            containerView.setAdActionView(viewHolder.actionView);
        }
        if (viewHolder.choiceView != null && (viewHolder.choiceView instanceof ViewGroup)) {
            containerView.setAdChoiceView((ViewGroup) viewHolder.choiceView);
        }
        View iconView = viewHolder.iconView;
        // With no icon URL the icon is hidden and never registered with the container.
        if (TextUtils.isEmpty(nativeAd.getIconUrl())) {
            if (iconView != null) {
                iconView.setVisibility(View.GONE);
            }
        } else if (iconView != null && (iconView instanceof AcbNativeAdIconView)) {
            if (this.iconHeight > 0 && this.iconWidth > 0) {
                ((AcbNativeAdIconView) iconView).setTargetSizePX(this.iconWidth, this.iconHeight);
            }
            if (this.bitmapConfig != null) {
                ((AcbNativeAdIconView) iconView).setBitmapConfig(this.bitmapConfig);
            }
            containerView.setAdIconView((AcbNativeAdIconView) iconView);
        }
        View primaryView = viewHolder.primaryView;
        if (primaryView != null && (primaryView instanceof AcbNativeAdPrimaryView)) {
            if (this.primaryWidth > 0 && this.primaryHeight > 0) {
                ((AcbNativeAdPrimaryView) primaryView).setTargetSizePX(this.primaryWidth, this.primaryHeight);
            }
            if (this.bitmapConfig != null) {
                ((AcbNativeAdPrimaryView) primaryView).setBitmapConfig(this.bitmapConfig);
            }
            // The vendor name comparison ignores case; those ads fit their image inside the view.
            if (nativeAd.getVendorConfig().vendor.name.equalsIgnoreCase("facebooknative")) {
                ((AcbNativeAdPrimaryView) primaryView).setImageViewScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            containerView.setAdPrimaryView((AcbNativeAdPrimaryView) primaryView);
        }
        // The bubble is taken from the container, so the flash loop works only when the registered
        // action view is a FlashBubbleTextView.
        if (containerView.getAdActionView() != null && (containerView.getAdActionView() instanceof FlashBubbleTextView)) {
            this.bubbleView = (FlashBubbleTextView) containerView.getAdActionView();
        }
        // The ad is bound last, after every view has been registered and configured.
        containerView.bindNativeAd(nativeAd);
    }

    /**
     * Removing refreshRunnable and nulling handler ends the bubble loop; a flash that finishes
     * later finds no handler and posts nothing.
     */
    public final void doRelease() {
        super.doRelease();
        this.released = true;
        if (this.handler != null) {
            this.handler.removeCallbacks(this.refreshRunnable);
            this.handler = null;
        }
    }

    public final void release() {
        // The ad is released before the superclass release runs.
        if (this.nativeAd != null) {
            this.nativeAd.release();
        }
        super.release();
    }
}
