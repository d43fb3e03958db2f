/*
 * Turns an express placement's config map into typed fields. fromConfig turns away a null or empty
 * map. parseConfig lets the superclass read its part first, then reads the refresh, switch, image
 * and animation settings. Flags fall back to false and the refresh interval to 30 seconds. The raw
 * placement map and the global "app"/"expressAds" map are kept beside the parsed fields for later
 * lookups.
 */
package net.vallara.ads.expressad;

import net.vallara.ads.base.config.AppConfig;
import net.vallara.ads.common.utils.MapUtils;
import net.vallara.ads.config.PlacementConfig;

import java.util.Map;

/**
 * 原生广告位配置 for an express placement: its pool, plus how the view refreshes and switches
 * its ads. An entry of "expressAds" reads, besides the pool: {"autoRefresh": {"enable": true,
 * "intervalInSecond": 30}, "autoSwitch": {"showPreemption": {"enable": true}},
 * "strictSwitchInterval": false, "compressImages": false, "switchAnimation": ...}.
 */
public class ExpressAdConfig extends PlacementConfig {

    public static final class AutoRefreshConfig {
        public boolean enabled;
        public int intervalSeconds;

        AutoRefreshConfig(Map<String, ?> config) {
            this.enabled = MapUtils.getBoolean(config, false, "enable");
            // 30 is the fallback for a missing "intervalInSecond", so {"enable": true} gives
            // enabled true with a 30-second interval.
            this.intervalSeconds = MapUtils.getInteger(config, 30, "intervalInSecond");
        }
    }

    public static final class ShowPreemptionConfig {
        public boolean enabled;
    }

    public static final class ExpressAutoSwitchConfig {
        public final ShowPreemptionConfig showPreemptionConfig = new ShowPreemptionConfig();

        ExpressAutoSwitchConfig(Map<String, ?> config) {
            // Reads the nested path "showPreemption" then "enable"; a missing level leaves
            // preemption off.
            this.showPreemptionConfig.enabled = MapUtils.getBoolean(config, false, "showPreemption", "enable");
        }
    }

    public boolean compressImages;
    public Object switchAnimation;
    public boolean strictSwitchInterval;
    public AutoRefreshConfig autoRefreshConfig;
    /**
     * Holds an ExpressAutoSwitchConfig, or null when the map has no "autoSwitch" section.
     */
    public Object autoSwitchConfig;
    /** The placement's own express settings, over the global ones under "app"/"expressAds". */
    public Map<String, ?> placementConfig;
    public Map<String, ?> globalConfig;

    protected ExpressAdConfig(String type, String placementId, Map<String, ?> adConfig) {
        super(type, placementId, adConfig);
    }

    /** Null for a placement without config. */
    public static ExpressAdConfig fromConfig(String type, String placementId, Map<String, ?> adConfig) {
        // An empty map counts the same as a missing one, so neither yields a config.
        if (adConfig != null && adConfig.size() != 0) {
            return new ExpressAdConfig(type, placementId, adConfig);
        }
        return null;
    }

    @Override
    protected void parseConfig(String type, String placementId, Map<String, ?> adConfig) {
        super.parseConfig(type, placementId, adConfig);
        this.compressImages = MapUtils.getBoolean(adConfig, false, "compressImages");
        this.switchAnimation = adConfig.get("switchAnimation");
        this.strictSwitchInterval = MapUtils.getBoolean(adConfig, false, "strictSwitchInterval");
        // Built even when "autoRefresh" is absent, so autoRefreshConfig is never null after
        // parsing, unlike autoSwitchConfig below.
        this.autoRefreshConfig = new AutoRefreshConfig(MapUtils.getMap(adConfig, "autoRefresh"));
        Map<String, Object> autoSwitch = MapUtils.getMap(adConfig, "autoSwitch");
        this.autoSwitchConfig = autoSwitch == null ? null : new ExpressAutoSwitchConfig(autoSwitch);
        this.placementConfig = adConfig;
        this.globalConfig = AppConfig.getMap("app", "expressAds");
    }
}
