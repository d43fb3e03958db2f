/*
 * Holds the views a native ad is drawn into and the image loading they share.
 * NativeAdContainerView keeps references to the app's title, body, action, icon and primary views.
 * Its bindNativeAd fills them from a BaseNativeAd, loading the icon and primary images through
 * loadImage with the size and bitmap config stored on those views. It then hands the container and
 * its non-null views to the ad, which adds its marks and registers clicks. CustomLayout only
 * carries a layout id and the view ids inside that layout.
 */
package net.vallara.ads.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The views a native ad is shown in: its container, icon and primary image views, and the
 * app's custom layout description.
 */
public final class ContainerView {

    private ContainerView() {
    }

    /**
     * Loads url into imageView, at the target size and bitmap config when they are set.
     */
    static void loadImage(ImageView imageView, String url, int width, int height, Bitmap.Config config) {
        // A null or empty url leaves the image view untouched, so whatever it showed before stays.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        RequestOptions options = new RequestOptions();
        // Only a size set in both dimensions overrides Glide's own sizing; a 0 in either one,
        // which is the default of the views' target fields, keeps the view-based size.
        if (width > 0 && height > 0) {
            options = options.override(width, height);
        }
        // RGB_565 asks Glide for the lighter 16-bit decode; any other non-null config is treated
        // as ARGB_8888.
        if (config != null) {
            options = options.format(config == Bitmap.Config.RGB_565 ? DecodeFormat.PREFER_RGB_565 : DecodeFormat.PREFER_ARGB_8888);
        }
        // The request is bound to the image view's context, so it follows that context's
        // lifecycle.
        Glide.with(imageView.getContext()).load(url).apply(options).into(imageView);
    }

    /** The ad's icon. */
    public static class AcbNativeAdIconView extends FrameLayout {
        private final ImageView imageView;
        /**
         * bindNativeAd reads the target size and bitmap config when it loads the icon, so they
         * only take effect if set before binding.
         */
        int targetWidth;
        int targetHeight;
        Bitmap.Config bitmapConfig;

        public AcbNativeAdIconView(Context context) {
            this(context, null);
        }

        public AcbNativeAdIconView(Context context, AttributeSet attrs) {
            super(context, attrs);
            imageView = new ImageView(context);
            addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        public void setTargetSizePX(int width, int height) {
            targetWidth = width;
            targetHeight = height;
        }

        public void setBitmapConfig(Bitmap.Config config) {
            bitmapConfig = config;
        }

        public ImageView getImageView() {
            return imageView;
        }
    }

    /** The ad's main image, or a view of the vendor's own put in its place. */
    public static class AcbNativeAdPrimaryView extends FrameLayout {
        private final ImageView normalImageView;
        /**
         * The default BaseNativeAd.renderPrimaryView reads these when it loads the main image; set
         * them before binding.
         */
        int targetWidth;
        int targetHeight;
        Bitmap.Config bitmapConfig;

        public AcbNativeAdPrimaryView(Context context) {
            this(context, null);
        }

        public AcbNativeAdPrimaryView(Context context, AttributeSet attrs) {
            super(context, attrs);
            normalImageView = new ImageView(context);
            // Center-crop by default so the image fills the frame; setImageViewScaleType changes
            // it.
            normalImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(normalImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        public void setTargetSizePX(int width, int height) {
            targetWidth = width;
            targetHeight = height;
        }

        public void setBitmapConfig(Bitmap.Config config) {
            bitmapConfig = config;
        }

        public void setImageViewScaleType(ImageView.ScaleType scaleType) {
            normalImageView.setScaleType(scaleType);
        }

        public ImageView getNormalImageView() {
            return normalImageView;
        }
    }

    /**
     * Holds the ad's content view and the views inside it that show the ad's texts and images;
     * bindNativeAd fills them and registers them with the ad for clicks.
     */
    public static class NativeAdContainerView extends FrameLayout {
        private View contentView;
        private TextView titleView;
        private TextView subTitleView;
        private TextView bodyView;
        private View actionView;
        private ViewGroup choiceView;
        private AcbNativeAdIconView iconView;
        private AcbNativeAdPrimaryView primaryView;

        public NativeAdContainerView(Context context) {
            super(context);
        }

        /**
         * The content view is both remembered and added as a child; the set methods below only
         * keep references and add nothing to the view hierarchy.
         */
        public void addContentView(View view) {
            contentView = view;
            addView(view);
        }

        public View getContentView() {
            return contentView;
        }

        public void setAdTitleView(TextView view) {
            titleView = view;
        }

        public TextView getAdTitleView() {
            return titleView;
        }

        public void setAdSubTitleView(TextView view) {
            subTitleView = view;
        }

        public TextView getAdSubTitleView() {
            return subTitleView;
        }

        public void setAdBodyView(TextView view) {
            bodyView = view;
        }

        public void setAdActionView(View view) {
            actionView = view;
        }

        public View getAdActionView() {
            return actionView;
        }

        public void setAdChoiceView(ViewGroup view) {
            choiceView = view;
        }

        public ViewGroup getAdChoiceView() {
            return choiceView;
        }

        public void setAdIconView(AcbNativeAdIconView view) {
            iconView = view;
        }

        public AcbNativeAdIconView getAdIconView() {
            return iconView;
        }

        public void setAdPrimaryView(AcbNativeAdPrimaryView view) {
            primaryView = view;
        }

        public AcbNativeAdPrimaryView getAdPrimaryView() {
            return primaryView;
        }

        /**
         * Runs in order: texts, images, bindContainer, click registration, then createView. That
         * way the vendor sees filled views when it adds its marks and registers clicks. Views left
         * unset are skipped.
         */
        public void bindNativeAd(BaseNativeAd ad) {
            if (titleView != null) {
                titleView.setText(ad.getTitle());
            }
            if (subTitleView != null) {
                subTitleView.setText(ad.getSubtitle());
            }
            if (bodyView != null) {
                bodyView.setText(ad.getDescription());
            }
            // The action view gets text only when it is a TextView; a view of any other kind is
            // still registered for clicks below.
            if (actionView instanceof TextView) {
                ((TextView) actionView).setText(ad.getButtonText());
            }
            if (iconView != null) {
                loadImage(iconView.getImageView(), ad.getIconUrl(), iconView.targetWidth, iconView.targetHeight, iconView.bitmapConfig);
            }
            if (primaryView != null) {
                ad.renderPrimaryView(getContext(), primaryView);
            }
            ad.bindContainer(this);
            List<View> clickableViews = new ArrayList<>();
            // Every ad view set on the container becomes clickable, except the choice view and the
            // content view; for example, with only title and action set, the list holds just those
            // two.
            for (View view : new View[]{titleView, subTitleView, bodyView, actionView, iconView, primaryView}) {
                if (view != null) {
                    clickableViews.add(view);
                }
            }
            ad.registerViews(this, clickableViews);
            // The returned view is discarded; only what createView does to the container matters
            // here.
            ad.createView(this, getContext(), this);
        }
    }

    /**
     * An app layout for express and interstitial ads, with the ids of the views inside it.
     */
    public static class CustomLayout {
        /**
         * The layout resource to inflate; the id fields below are view ids inside it and stay 0
         * when unset.
         */
        public final int layoutId;
        public int titleId;
        public int bodyId;
        public int iconId;
        public int actionId;
        public int choiceId;
        public int imageId;

        public CustomLayout(int layoutId) {
            this.layoutId = layoutId;
        }
    }
}
