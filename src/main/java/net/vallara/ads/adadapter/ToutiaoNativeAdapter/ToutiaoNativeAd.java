/*
 * Adapts one Toutiao feed ad to BaseNativeAd. The text and image getters return "" once the feed
 * ad is released or when a value is missing. For image mode 5 the ad is drawn with the SDK's own
 * view instead of an image URL, and the other modes fall back to the base rendering. registerViews
 * hands the views to the SDK and maps its click and show callbacks to notifyClicked and
 * onAdImpression. bindContainer puts the Toutiao ad-choice icon into the container.
 */
package net.vallara.ads.adadapter.ToutiaoNativeAdapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.adadapter.resources.R;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.base.ContainerView.NativeAdContainerView;
import net.vallara.ads.base.BaseNativeAd;
import net.vallara.ads.base.AdVendorConfig;

public final class ToutiaoNativeAd extends BaseNativeAd {

	/**
	 * Null after doRelease, which is why every getter checks it first.
	 */
	private TTFeedAd feedAd;
	/**
	 * Created once from the feed ad and reused on every later render.
	 */
	private View adView;

	public ToutiaoNativeAd(AdVendorConfig config, TTFeedAd ttFeedAd) {
		super(config);
		this.feedAd = ttFeedAd;
	}
	@Override
	public final String getIconUrl() {
		if (null == feedAd) {
			return "";
		}
		TTImage ttImage=feedAd.getIcon();
		if(ttImage==null)return "";
		return ttImage.getImageUrl();
	}

	@Override
	public final String getTitle() {
		if (null == feedAd) {
			return "";
		}
		return feedAd.getTitle();
	}

	@Override
	public final String getSubtitle() {
		return "";
	}

	@Override
	public final String getDescription() {
		if (null == feedAd) {
			return "";
		}
		return feedAd.getDescription();
	}
	@Override
	public final void renderPrimaryView(Context context,AcbNativeAdPrimaryView primaryView) {
		// image mode 5: show the SDK's own ad view
		if (feedAd != null && feedAd.getImageMode() == 5) {
			if (this.adView==null)this.adView=feedAd.getAdView();

			View adView = this.adView;
			// A view can have only one parent, and addView throws if it still has one, so the SDK
			// view is detached from any earlier primary view first.
			ViewParent parent = adView.getParent();
			if (parent != null && parent instanceof ViewGroup) {
				((ViewGroup)parent).removeView(adView);
			}
			// Clearing the primary view leaves the SDK view as its only child.
			primaryView.removeAllViews();
			primaryView.addView(adView);
		} else {
			// The other modes use the base rendering; the image is then stretched with FIT_XY to
			// fill the view whatever its aspect ratio.
			super.renderPrimaryView(context, primaryView);
			ImageView imageView = primaryView.getNormalImageView();
			if (imageView != null) {
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			}
		}
	}

	@Override
	public final String getImageUrl() {
		if (null == feedAd) {
			return "";
		}
		// Mode 5 has no image URL because renderPrimaryView shows the SDK view instead.
		if(feedAd.getImageMode() == 5){
			return "";
		}
		List<TTImage> imgList = feedAd.getImageList();
		if (imgList == null || imgList.isEmpty()) return "";
		// Only the first image is used; an ad with three images yields the URL of the first.
		String url = imgList.get(0).getImageUrl();
		if (null == url) {
			return "";
		}
		return url;
	}

	@Override
	public final String getCallToAction() {
		if (null == feedAd) {
			return "";
		}
		String res=feedAd.getButtonText();
		if(TextUtils.isEmpty(res))return "";
		return res;
	}

	@Override
	public final String getPackageName() {
		
		return "";
	}

	@Override
	public final void doRelease() {
		super.doRelease();
		// Only the feed ad reference is cleared; the cached adView field is left as it is.
		if (null != feedAd) {
			feedAd = null;
		}
	}
	@Override

  public final void registerViews(View container, List<View> clickViews) {
      if (feedAd == null) {
          return;
      }
	  // The container is the only event view, and the caller's click views become the creative
	  // views. A click on either kind calls notifyClicked.
	  List<View> eventViews=new ArrayList<View>();
	  eventViews.add(container);
	  List<View> creativeViews=new ArrayList<View>();
	  creativeViews.addAll(clickViews);
	  // The container is cast to ViewGroup, so passing a plain View throws ClassCastException.
	  feedAd.registerViewForInteraction((ViewGroup)container, eventViews, creativeViews, new TTNativeAd.AdInteractionListener() {
			  @Override
			  public void onAdClicked(View view, TTNativeAd ad) {
				if (ad!=null)notifyClicked();
			  }

			  @Override
			  public void onAdCreativeClick(View view, TTNativeAd ad) {
				if (ad!=null)notifyClicked();
			  }

			  @Override
			  public void onAdShow(TTNativeAd ad) {
				// An impression goes through onAdImpression rather than a notify method.
				if (ad!=null)onAdImpression();
			  }
		  });
  }
  @Override
  public final void bindContainer(NativeAdContainerView container) {
      super.bindContainer(container);

      ViewGroup adChoice = container.getAdChoiceView();
      if (adChoice != null) {
          // Clearing first means repeated binds leave a single icon.
          adChoice.removeAllViews();
          adChoice.setVisibility(View.VISIBLE);

          ImageView adChoiceIcon = new ImageView(container.getContext());
          adChoiceIcon.setImageResource(R.drawable.tt_choice_ic);
          adChoice.addView(adChoiceIcon, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      }
  }
  
}
