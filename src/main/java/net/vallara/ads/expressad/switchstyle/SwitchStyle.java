/*
 * Enum of banner switch styles, each bound to one strategy instance. parse maps a config value to
 * a style, and performSwitch delegates to that style's strategy.
 */
package net.vallara.ads.expressad.switchstyle;

import android.view.View;

import com.crashlytics.android.core.CrashlyticsCore;

import net.vallara.ads.expressad.ExpressAdView;

/**
 * 切换策略样式
 */
public enum SwitchStyle {
    SwitchStyle1(new SlideSwitchStyle()),
    SwitchStyle2(new InstantSwitchStyle());

    private static final SwitchStyle DEFAULT_STYLE = SwitchStyle1;
    private static SwitchStyle[] VALUES = values();

    private SwitchStrategy strategy;

    SwitchStyle(SwitchStrategy strategy) {
        this.strategy = strategy;
    }

    /**
     * Accepts a name in any case or an ordinal string. For example, "switchstyle2" and "1" both
     * give SwitchStyle2, while null, non-strings, "7" or "abc" give SwitchStyle1.
     */
    public static SwitchStyle parse(Object obj) {
        if (obj == null) {
            return DEFAULT_STYLE;
        }
        if (obj instanceof String) {
            String style = (String) obj;
            for (SwitchStyle screenStyle : SwitchStyle.values()) {
                if (style.equalsIgnoreCase(screenStyle.name())) {
                    return screenStyle;
                }
            }
            // Out-of-range or non-numeric text throws here; the catch reports it and falls through
            // to the default.
            try {
                int styleCode = Integer.parseInt(style);
                return VALUES[styleCode];
            } catch (Exception e) {
                try {
                    CrashlyticsCore.getInstance().logException(e);
                } catch (Throwable ex) {
                }
            }
        }

        return DEFAULT_STYLE;
    }

    public final void performSwitch(final ExpressAdView adView, final View oldBannerView, final View newBannerView, final Runnable onFinish) {
        strategy.performSwitch(adView, oldBannerView, newBannerView, onFinish);
    }
}
