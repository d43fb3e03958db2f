package net.vallara.ads.base;

import net.vallara.ads.common.utils.MapUtils;

import java.util.Map;

/**
 * An ad id's config as an express ad: the theme it is drawn with, how much more an ad must earn
 * to replace the shown one, and the action button's bubble. Each setting comes from the ad id,
 * else the placement's express settings, else the global ones.
 */
public class ExpressVendorConfig extends AdVendorConfig {

    /**
     * Which of the bubble's two switches the ad view acts on is decided outside this class. Both
     * are false unless some level sets them.
     */
    public static final class BubbleSetting {
        public boolean enabled;
        public boolean needBubble;
    }

    public static final class BubbleConfig {
        /** Flashes before the loop stops; negative repeats without limit. */
        public int maxRepeatCount;
        public long repeatDelay;
        public final BubbleSetting setting = new BubbleSetting();
    }

    public String themeId;
    public float preemptCpmRatio;
    public final BubbleConfig bubbleConfig = new BubbleConfig();

    /**
     * Each value is looked up from the innermost call out. The global value (or the literal
     * default) becomes the placement's default, and that becomes the ad id's default. So the ad id
     * wins, then the placement, then global. Example: global themeId "a" and placement themeId "b"
     * with none on the ad id give "b".
     */
    protected ExpressVendorConfig(AdVendorConfig config, Map<String, ?> placementConfig, Map<String, ?> globalConfig) {
        // The super constructor sets extras, which every lookup below reads as the ad id's level,
        // so it must run first.
        super(config.extras, config.placementName, config.vendor.name, config.policy);
        // These fields are not taken by the super constructor, so they are copied over one by one.
        this.poolItem = config.poolItem;
        this.expireMinutes = config.expireMinutes;
        this.loadTimeoutSeconds = config.loadTimeoutSeconds;
        this.themeId = MapUtils.getString(extras, MapUtils.getString(placementConfig,
                MapUtils.getString(globalConfig, "", "themeId"), "themeId"), "themeId");
        // The value is read as text and parsed, with "1" when no level gives one.
        this.preemptCpmRatio = Float.parseFloat(MapUtils.getString(extras, MapUtils.getString(placementConfig,
                MapUtils.getString(globalConfig, "1", "preemptCpmRatio"), "preemptCpmRatio"), "preemptCpmRatio"));
        this.bubbleConfig.maxRepeatCount = getInteger("bubbleMaxRepeatCount", -1, placementConfig, globalConfig);
        this.bubbleConfig.repeatDelay = getInteger("bubbleRepeatDelayMillis", 0, placementConfig, globalConfig);
        this.bubbleConfig.setting.enabled = MapUtils.getBoolean(extras, MapUtils.getBoolean(placementConfig,
                MapUtils.getBoolean(globalConfig, false, "bubbleEnabled"), "bubbleEnabled"), "bubbleEnabled");
        this.bubbleConfig.setting.needBubble = MapUtils.getBoolean(extras, MapUtils.getBoolean(placementConfig,
                MapUtils.getBoolean(globalConfig, false, "needBubble"), "needBubble"), "needBubble");
    }

    /**
     * The same three-level lookup as the constructor, for integer keys.
     */
    private int getInteger(String key, int defaultValue, Map<String, ?> placementConfig, Map<String, ?> globalConfig) {
        return MapUtils.getInteger(extras, MapUtils.getInteger(placementConfig,
                MapUtils.getInteger(globalConfig, defaultValue, key), key), key);
    }

    public static ExpressVendorConfig create(AdVendorConfig config, Map<String, ?> placementConfig, Map<String, ?> globalConfig) {
        return new ExpressVendorConfig(config, placementConfig, globalConfig);
    }
}
