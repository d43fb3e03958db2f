package net.vallara.ads.base;

import android.text.TextUtils;

import net.vallara.ads.common.utils.MapUtils;
import net.vallara.ads.config.PlacementConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 广告 ID 配置：广告池中一个厂商广告 ID 的配置，交给 adapter 和它加载出的广告。
 * An idsList entry reads: {"vendor": "GdtRewardedVideo", "ids": ["..."], "cpm": 1.5,
 * "weight": 1, "count": 1, "loadCount": 1, "expireMinutes": 30, "loadTimeoutSeconds": 10,
 * "minShowSeconds": 30, ...vendor options}.
 */
public class AdVendorConfig {

    /** 厂商信息 */
    public static final class Vendor {
        /** Vendor name, the adapter name without "Adapter", e.g. "ToutiaoRewardedVideo". */
        public String name;
        private final int minShowSeconds;

        Vendor(String name, int minShowSeconds) {
            this.name = name;
            this.minShowSeconds = minShowSeconds;
        }

        /** Seconds an express ad of this id stays on screen before another may replace it. */
        public int getMinShowSeconds() {
            return minShowSeconds;
        }
    }

    public String placementName;
    public Vendor vendor;
    /** 厂商广告位 ID */
    public String[] placementIds;
    /** The raw entry, read by the adapters for their own options. */
    public Map<String, ?> extras;
    public float cpm;
    /** 权重，同组内按其从大到小排序 */
    public int weight;
    /** Load tasks queued for this id in one round. */
    public int count;
    /** Ads one load asks for; analytics events count this many. */
    public int repeatCount;
    public PlacementConfig.PoolItem poolItem;
    /** The placement's vendor policy; null when it has none. */
    public AdPolicy policy;
    /** The ad type of the placement, e.g. "rewardad"; analytics log it. */
    public String adType;
    /** The key the library's stats count this ad id under: vendor and first id. */
    public String statsKey;
    /** Minutes an ad stays valid after loading; -1 takes the adapter's default. */
    public int expireMinutes;
    /** Seconds an adapter may take to load; -1 takes the adapter's default. */
    public int loadTimeoutSeconds;

    protected AdVendorConfig(Map<String, ?> config, String placementId, String vendorName, AdPolicy policy) {
        this.policy = policy;
        this.extras = config;
        this.placementName = placementId;
        // minShowSeconds defaults to 0 when the entry has none.
        this.vendor = new Vendor(vendorName, MapUtils.getInteger(config, 0, new String[]{"minShowSeconds"}));
        List ids = MapUtils.getList(config, "ids");
        // No ids gives an empty array. Each id is turned to text by String.valueOf, so numeric ids
        // are accepted.
        this.placementIds = ids == null ? new String[0] : new String[ids.size()];
        for (int i = 0; i < this.placementIds.length; i++) {
            this.placementIds[i] = String.valueOf(ids.get(i));
        }
        // Vendor "GdtRewardedVideo" with ids ["123"] gives "GdtRewardedVideo_123"; with no ids it
        // gives "GdtRewardedVideo_".
        this.statsKey = vendorName + "_" + (this.placementIds.length > 0 ? this.placementIds[0] : "");
        // cpm is read as text, default "0", and parsed; text that is not a number throws
        // NumberFormatException.
        this.cpm = Float.parseFloat(MapUtils.getString(config, "0", new String[]{"cpm"}));
        this.weight = MapUtils.getInteger(config, 0, new String[]{"weight"});
        // count and loadCount default to 1, weight to 0.
        this.count = MapUtils.getInteger(config, 1, new String[]{"count"});
        this.repeatCount = MapUtils.getInteger(config, 1, new String[]{"loadCount"});
        // -1 marks a value as unset, for setDefaults to fill.
        this.expireMinutes = MapUtils.getInteger(config, -1, new String[]{"expireMinutes"});
        this.loadTimeoutSeconds = MapUtils.getInteger(config, -1, new String[]{"loadTimeoutSeconds"});
    }

    /**
     * Returns null for an entry without a vendor name; a banner vendor gets a BannerConfig.
     */
    public static AdVendorConfig create(Map<String, ?> config, String placementId, PlacementConfig.VendorConfig common) {
        String vendorName = MapUtils.getString(config, "", new String[]{"vendor"});
        // A missing or empty vendor gives null; callers must skip such entries.
        if (TextUtils.isEmpty(vendorName)) {
            return null;
        }
        AdVendorConfig vendorConfig;
        // The name suffix alone picks the class: "XBanner" gets a BannerConfig.
        if (vendorName.endsWith("Banner")) {
            vendorConfig = new BannerConfig(config, placementId, vendorName, common.policy);
        } else {
            vendorConfig = new AdVendorConfig(config, placementId, vendorName, common.policy);
        }
        // Policy and adType come from the placement's common config, so common must not be null.
        vendorConfig.adType = common.name;
        return vendorConfig;
    }

    /**
     * Adapter defaults for what the entry leaves out: expiry in minutes and load timeout in
     * seconds.
     */
    public final void setDefaults(int expireMinutes, int loadTimeoutSeconds) {
        // Only negative values are replaced. An explicit 0 in the entry stays 0, which for expiry
        // means never.
        if (this.expireMinutes < 0) {
            this.expireMinutes = expireMinutes;
        }
        if (this.loadTimeoutSeconds < 0) {
            this.loadTimeoutSeconds = loadTimeoutSeconds;
        }
    }

    public String describe() {
        // Placement "reward", vendor "GdtRewardedVideo", ids ["123"] and cpm 1.5 give
        // "reward/GdtRewardedVideo[123] cpm=1.5".
        return placementName + "/" + vendor.name + Arrays.toString(placementIds) + " cpm=" + cpm;
    }
}
