/*
 * Adapts one GDT NativeADDataRef to the BaseNativeAd interface. The getters read title,
 * description, image and icon URLs from the data ref, and return "" once doRelease has cleared it.
 * registerViews has to run before createView for clicks to work. It stores the clickable set,
 * reports exposure and builds the click listener. createView then attaches that listener to each
 * container view in the set. bindContainer replaces the choice view's content with the GDT choice
 * icon.
 */
package net.vallara.ads.adadapter.GdtNativeAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.qq.e.ads.nativ.NativeADDataRef;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.vallara.ads.adadapter.res.R;
import net.vallara.ads.base.AdVendorConfig;
import net.vallara.ads.base.BaseNativeAd;
import net.vallara.ads.base.ContainerView.NativeAdContainerView;

public final class GdtNativeAd extends BaseNativeAd {
    /**
     * Null until registerViews runs; while it is null, createView treats every view as clickable.
     */
    private Set<View> clickableViews;
    /**
     * Built by registerViews; if createView runs first, each view is given a null listener and so
     * has no click handling.
     */
    private View.OnClickListener clickListener;
    private NativeADDataRef dataRef;

    public GdtNativeAd(AdVendorConfig adConfig, NativeADDataRef dataRef) {
        super(adConfig);
        this.dataRef = dataRef;
    }

    @Override
    public View createView(NativeAdContainerView adViews, Context context, View container) {
        // With no registered set, every view gets the listener
        if (adViews.getAdTitleView() != null
                && (clickableViews == null || clickableViews.contains(adViews.getAdTitleView()))) {
            adViews.getAdTitleView().setClickable(true);
            adViews.getAdTitleView().setOnClickListener(clickListener);
        }
        if (adViews.getAdSubTitleView() != null
                && (clickableViews == null || clickableViews.contains(adViews.getAdSubTitleView()))) {
            adViews.getAdSubTitleView().setClickable(true);
            adViews.getAdSubTitleView().setOnClickListener(clickListener);
        }
        if (adViews.getAdActionView() != null
                && (clickableViews == null || clickableViews.contains(adViews.getAdActionView()))) {
            adViews.getAdActionView().setClickable(true);
            adViews.getAdActionView().setOnClickListener(clickListener);
        }
        if (adViews.getAdIconView() != null
                && (clickableViews == null || clickableViews.contains(adViews.getAdIconView()))) {
            // Set membership is tested on the icon container, but the listener goes on its inner
            // ImageView, and nothing is attached when that is null.
            if (!(adViews.getAdIconView().getImageView() == null)) {
                adViews.getAdIconView().getImageView().setClickable(true);
                adViews.getAdIconView().getImageView().setOnClickListener(clickListener);
            }
        }
        if (adViews.getAdPrimaryView() != null
                && (clickableViews == null || clickableViews.contains(adViews.getAdPrimaryView()))) {
            // As with the icon, the primary view's membership decides, but the listener is set on
            // its normal image view.
            if (!(adViews.getAdPrimaryView().getNormalImageView() == null)) {
                adViews.getAdPrimaryView().getNormalImageView().setClickable(true);
                adViews.getAdPrimaryView().getNormalImageView().setOnClickListener(clickListener);
            }
        }
        if (adViews.getAdChoiceView() != null
                && (clickableViews == null || clickableViews.contains(adViews.getAdChoiceView()))) {
            adViews.getAdChoiceView().setClickable(true);
            adViews.getAdChoiceView().setOnClickListener(clickListener);
        }
        if (adViews.getContentView() != null
                && (clickableViews == null || clickableViews.contains(adViews.getContentView()))) {
            adViews.getContentView().setClickable(true);
            adViews.getContentView().setOnClickListener(clickListener);
        }
        // Listeners are attached before super.createView builds and returns the final view.
        return super.createView(adViews, context, container);
    }

    @Override
    public String getDescription() {
        if (dataRef == null) {
            return "";
        }
        return dataRef.getDesc();
    }

    @Override
    public void registerViews(final View container, List<View> clickableViews) {
        if (dataRef == null) {
            return;
        }
        // Copying into a HashSet makes the contains checks in createView constant time; a null
        // list throws here.
        this.clickableViews = new HashSet<>(clickableViews);
        // Exposure is reported once per registerViews call, against the whole container.
        dataRef.onExposured(container);
        this.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dataRef is checked again at click time because doRelease may clear it after the
                // listener was built; such clicks are dropped and not notified.
                if (dataRef == null) {
                    return;
                }
                // The SDK is given the registered container, not the clicked view v.
                dataRef.onClicked(container);
                notifyClicked();
            }
        };
    }

    @Override
    public void bindContainer(NativeAdContainerView adViews) {
        super.bindContainer(adViews);
        ViewGroup chioceView = adViews.getAdChoiceView();
        if (chioceView != null) {
            // Old children are cleared first, so binding the same container again does not stack
            // icons.
            chioceView.removeAllViews();
            chioceView.setVisibility(View.VISIBLE);
            ImageView imageView = new ImageView(adViews.getContext());
            imageView.setImageResource(R.drawable.gdt_choice_ic);
            chioceView.addView(imageView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public String getTitle() {
        if (dataRef == null) {
            return "";
        }
        return dataRef.getTitle();
    }

    @Override
    public String getCallToAction() {
        return "";
    }

    @Override
    public String getImageUrl() {
        if (dataRef == null) {
            return "";
        }
        return dataRef.getImgUrl();
    }

    @Override
    public String getPackageName() {
        // Returns null, unlike the other getters, which return "".
        return null;
    }

    @Override
    public void doRelease() {
        super.doRelease();
        if (dataRef != null) {
            // Only drops the reference; no SDK release call is made.
            dataRef = null;
        }
    }

    @Override
    public String getIconUrl() {
        if (dataRef == null) {
            return "";
        }
        return dataRef.getIconUrl();
    }

    @Override
    public String getButtonText() {
        if (dataRef == null) {
            // A released ad returns a fixed string, while a non-app ad returns "".
            return "\u2026\u2026";
        }
        if (!dataRef.isAPP()) {
            return "";
        }
        // Status 0 and unknown values fall through to "". Status 4 with progress 45 yields "" + 45
        // + "%" = "45%", and with progress 0 yields "". Status 16 returns its fixed text, and 1, 2
        // and 8 return "".
        switch (dataRef.getAPPStatus()) {
            case 0:
                break;
            case 1:
                return "";
            case 2:
                return "";
            case 4:
                if (dataRef.getProgress() > 0) {
                    return "" + dataRef.getProgress() + "%";
                }
                return "";
            case 8:
                return "";
            case 16:
                return "\u4e0b\u8f7d\u5931\u8d25,\u70b9\u51fb\u91cd\u8bd5";
        }
        return "";
    }
}
