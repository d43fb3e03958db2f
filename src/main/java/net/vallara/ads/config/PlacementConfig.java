/*
 * Turns one placement's raw config map into typed settings: on/off flags plus nested preload,
 * retry, standby, vendor and pool objects. The constructor hands the map to parseConfig, which
 * builds each nested object from its own sub-map, clamping or resetting negative numbers. The pool
 * step reads the "mixingPool" list and drops any ad whose OS-version rules exclude the running
 * device. It then sorts ads by weight within each pool item and sorts the items by priority.
 * Subclasses can replace how the vendor and pool objects are built by overriding the two factory
 * hooks.
 */
package net.vallara.ads.config;

import android.os.Build;

import net.vallara.ads.base.AdVendorConfig;
import net.vallara.ads.base.AdPolicy;
import net.vallara.ads.base.analytics.FirebaseEventLogger;
import net.vallara.ads.common.utils.MapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlacementConfig {
    boolean deDuplicate;// 开启/关闭广告防重复播放

    /**
     * 开启 loader 内部的广告去重
     */
    public boolean loaderDeDuplicate;

    boolean preloadOnlyInWifi; // 是否只在 Wi-Fi 状态预载广告
    PreloadConfig preload; // 预加载控制

    boolean packageFilter; // 是否开启包名过滤

    public boolean strictMinShowTime;


    public String placementId;

    public StandbyConfig standby; // 待命加载控制

    public VendorConfig vendor;

    public PoolConfig poolConfig;

    LoadCounter loadStrategy; // 广告加载计数

    RetryConfig preemption; // 填充控制

    /**
     * parseConfig resets this to false each time it runs.
     */
    boolean loaded;

    protected PlacementConfig(String vendorId, String placementId, Map<String, ?> adConfig) {
        this.placementId = placementId;
        this.parseConfig(vendorId, this.placementId, adConfig);
    }

    /**
     * Returns null instead of an object when the map is null or empty, so callers must check the
     * result. Any non-empty map, even one with no known keys, still yields a config.
     */
    public static PlacementConfig create(String vendorId, String placementId, Map<String, ?> adConfig) {
        if (adConfig != null && adConfig.size() != 0) {
            return new PlacementConfig(vendorId, placementId, adConfig);
        }
        return null;
    }

    /**
     * 有 Filter 列表时，info 不匹配其中任何前缀则返回 true；
     * 否则 info 匹配 Exception 列表中的某个前缀时返回 true。
     */
    private static boolean matchesFilter(Map value, String nsAcbSpace, String info) {
        // Keys are built from the prefix, so the prefix "osVersion" reads the lists
        // "osVersionFilter" and "osVersionException".
        String key = nsAcbSpace + "Filter";
        String key2 = nsAcbSpace + "Exception";
        // Both sides are upper-cased with a fixed locale, so the prefix match ignores case the
        // same way on every device.
        String info2 = info.toUpperCase(Locale.ENGLISH);
        List filters = MapUtils.getList(value, key);
        List exceptions = MapUtils.getList(value, key2);
        // Example: with the filter list ["9", "10"], info "10" starts with "10" and returns false,
        // while "11" matches neither entry and returns true. A short entry such as "1" would also
        // match "10" and "11".
        if (filters != null && filters.size() > 0) {
            for (Object next : filters) {
                // Entries that are not strings are skipped rather than failing the whole check.
                if (next instanceof String && info2.startsWith(((String) next).toUpperCase(Locale.ENGLISH))) {
                    return false;
                }
            }
            return true;
        } else if (exceptions != null && exceptions.size() > 0) {
            // Exceptions are consulted only when the filter list is absent or empty. With
            // exceptions ["4."], info "4.4" returns true and "5.0" returns false.
            for (Object next : exceptions) {
                if (next instanceof String && info2.startsWith(((String) next).toUpperCase(Locale.ENGLISH))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This hook is called from parseConfig inside the constructor, so an override runs before any
     * field initializers of a subclass have assigned their values.
     */
    protected VendorConfig createVendorConfig(String vendorId, Map<String, ?> adConfig) {
        return new VendorConfig(vendorId, adConfig);
    }

    protected PoolConfig createPoolConfig(String placementId, Map<String, ?> adConfig, VendorConfig commonConfig) {
        return new PoolConfig(adConfig, placementId, commonConfig);
    }

    /**
     * "preload" stays null when its sub-map is missing. The preemption, standby, vendor and pool
     * objects are always built, even when their sub-maps are absent.
     */
    protected void parseConfig(String vendorId, String placementId, Map<String, ?> adConfig) {
        this.loaded = false;

        Map preloadMap = MapUtils.getMap(adConfig, "preload");
        this.preload = preloadMap == null ? null : new PreloadConfig(preloadMap);

        Map preemptionMap = MapUtils.getMap(adConfig, "preemption");
        this.preemption = new RetryConfig(preemptionMap, (byte) 0);

        MapUtils.getMap(adConfig, "loadStrategy");
        // A fresh counter is created on every parse, so parsing again resets attempts and failures
        // to zero.
        this.loadStrategy = new LoadCounter((byte) 0);

        this.vendor = this.createVendorConfig(vendorId, adConfig);

        Map standbyMap = MapUtils.getMap(adConfig, "standby");
        this.standby = new StandbyConfig(standbyMap, (byte) 0);

        // This must follow createVendorConfig, because the pool receives this.vendor and passes it
        // to every ad it builds.
        this.poolConfig = this.createPoolConfig(placementId, adConfig, this.vendor);

        this.deDuplicate = MapUtils.getBoolean(adConfig, false, new String[]{"deDuplicate"});
        this.loaderDeDuplicate = MapUtils.getBoolean(adConfig, false, new String[]{"loaderDeDuplicate"});
        this.preloadOnlyInWifi = MapUtils.getBoolean(adConfig, false, new String[]{"preloadOnlyInWifi"});
        this.packageFilter = MapUtils.getBoolean(adConfig, false, new String[]{"packageFilter"});
        // Unlike the other flags, strictMinShowTime is true when the key is absent.
        this.strictMinShowTime = MapUtils.getBoolean(adConfig, true, new String[]{"strictMinShowTime"});
    }

    @Override
    public String toString() {
        return super.toString() + ": { \n\tpreload=" + this.preload + "\n\tpoolConfig=" + this.poolConfig + "\n\tdeDuplicate=" + this.deDuplicate + "\n\tloaderDeDuplicate=" + this.loaderDeDuplicate + "\n\tpreloadOnlyInWifi=" + this.preloadOnlyInWifi + "\n\tpackageFilter=" + this.packageFilter + "\n\tstrictMinShowTime=" + this.strictMinShowTime + "\n}";
    }

    /**
     * 广告位待命加载控制。
     */
    public static final class StandbyConfig {
        /** 启用广告位待命加载开关。 */
        public boolean enable;
        /** 加载等待时间。默认值：5000 */
        int loadWaitTimeInMillisecond;

        private StandbyConfig(Map<String, ?> config) {
            this.loadWaitTimeInMillisecond = MapUtils.getInteger(config, 5000, new String[]{"loadWaitTimeInMillisecond"});
            // A negative wait is clamped to 0 rather than reset to the 5000 default, so -100
            // becomes 0.
            if (this.loadWaitTimeInMillisecond < 0) {
                this.loadWaitTimeInMillisecond = 0;
            }
            this.enable = MapUtils.getBoolean(config, false, new String[]{"enable"});
        }

        /**
         * The byte argument is ignored; this constructor only gives the outer class a
         * package-visible path to the private one.
         */
        StandbyConfig(Map map, byte b) {
            this(map);
        }
    }

    /**
     * 广告加载计数。
     */
    public static final class LoadCounter {
        public int attempts = 0; // 广告位请求广告次数
        public int failures = 0; // 请求广告失败次数

        private LoadCounter() {
        }

        LoadCounter(byte b) {
            this();
        }
    }

    /**
     * 广告填充重试控制。
     */
    public static final class RetryConfig {
        public int maxRetryNumber; // 最大重试次数
        boolean enable;// 广告填充启用/禁用控制
        public int roundGapInSecond; // 重试间隔时间
        public int startDelayInSecond; // 开启等待时间。默认值：0

        private RetryConfig(Map<String, ?> config) {
            // Negative values fall back to the defaults rather than to zero. A roundGapInSecond of
            // -3 becomes 20 and a maxRetryNumber of -1 becomes 5, while a startDelayInSecond of -1
            // becomes 0.
            this.roundGapInSecond = MapUtils.getInteger(config, 20, new String[]{"roundGapInSecond"});
            if (this.roundGapInSecond < 0) {
                this.roundGapInSecond = 20;
            }
            this.maxRetryNumber = MapUtils.getInteger(config, 5, new String[]{"maxRetryNumber"});
            if (this.maxRetryNumber < 0) {
                this.maxRetryNumber = 5;
            }
            this.startDelayInSecond = MapUtils.getInteger(config, 0, new String[]{"startDelayInSecond"});
            if (this.startDelayInSecond < 0) {
                this.startDelayInSecond = 0;
            }
            // Retry stays disabled unless the map sets "enable" to true.
            this.enable = MapUtils.getBoolean(config, false, new String[]{"enable"});
        }

        RetryConfig(Map map, byte b) {
            this(map);
        }
    }

    /**
     * 广告预载控制。
     */
    public static final class PreloadConfig {
        int inventory; // 广告位内预载广告数水位值
        Strategy strategy; // 广告预载策略

        public enum Strategy {
            SESSION, APP, INITIATIVE;

            /**
             * Keys are stored upper-cased so that fromName can match names regardless of case.
             */
            private static final HashMap<String, Strategy> NAME_MAP = new HashMap<>();

            static {
                for (Strategy strategy : values()) {
                    NAME_MAP.put(strategy.toString().toUpperCase(Locale.ENGLISH), strategy);
                }
            }

            /**
             * The lookup ignores case, so "app" becomes "APP" and maps to APP. An unknown or empty
             * name falls back to SESSION and logs an analytics event. A null name would throw on
             * toUpperCase.
             */
            public static Strategy fromName(String strategyName) {
                Strategy fromParam = NAME_MAP.get(strategyName.toUpperCase(Locale.ENGLISH));
                if (fromParam == null) {
                    fromParam = SESSION;
                    FirebaseEventLogger.logEventParam("AcbAds_StrategyEmpty", "strategy_empty", "strategy is empty");
                }
                return fromParam;
            }
        }

        PreloadConfig(Map<String, ?> config) {
            // Because the default is the empty string, a missing "strategy" key yields SESSION and
            // also triggers the analytics event.
            this.strategy = Strategy.fromName(MapUtils.getString(config, "", new String[]{"strategy"}));
            this.inventory = MapUtils.getInteger(config, 0, new String[]{"inventory"});
            // A negative inventory is clamped to 0.
            if (this.inventory < 0) {
                this.inventory = 0;
            }
        }

        @Override
        public final String toString() {
            return super.toString() + ": {\n\tinventory=" + this.inventory + "\n\tstrategy=" + this.strategy + "\n}";
        }
    }

    /**
     * 广告厂商通用配置。
     */
    public static class VendorConfig {
        public String name;
        public AdPolicy policy;

        boolean preCacheIcon; // 是否开启icon预加载
        boolean preCacheImage; // 是否开启大图预加载
        private boolean preCacheVideo; // 是否开启video预加载
        private int delayClickableInMillisSecond; // 延迟可点击的时间 单位ms

        protected VendorConfig(String vendor, Map<String, ?> config) {
            this.name = vendor;
            this.preCacheIcon = MapUtils.getBoolean(config, false, new String[]{"preCacheIcon"});
            this.preCacheImage = MapUtils.getBoolean(config, false, new String[]{"preCacheImage"});
            this.preCacheVideo = MapUtils.getBoolean(config, false, new String[]{"preCacheVideo"});
            this.delayClickableInMillisSecond = MapUtils.getInteger(config, 0, new String[]{"delayClickableInMillisSecond"});
            Map policyMap = MapUtils.getMap(config, "policy");
            // policy is null whenever the config has no "policy" map, so code that reads it must
            // handle null.
            this.policy = policyMap == null ? null : new AdPolicy(policyMap);
        }

        @Override
        public String toString() {
            return "AcbvendorCommonConfig{isPreCacheIcon=" + this.preCacheIcon + ", isPreCacheImage=" + this.preCacheImage + ", isPreCacheVideo=" + this.preCacheVideo + ", delayClickableInMillisSecond=" + this.delayClickableInMillisSecond + '}';
        }
    }

    /**
     * 广告资源ID 池设置
     */
    public static class PoolConfig {
        public List<PoolItem> items;
        protected String placementId;

        protected PoolConfig(Map<String, ?> adConfig, String placementId, VendorConfig commonConfig) {
            // The id must be stored before initItems runs, because buildAds passes
            // this.placementId to createAd.
            this.placementId = placementId;
            this.initItems(adConfig, placementId, commonConfig);
        }

        /**
         * Builds the ads of one pool item from the list under the given key, skipping OS-excluded
         * entries. Each kept ad is linked back to its pool item, and the result is returned
         * sorted.
         */
        private List<AdVendorConfig> buildAds(PoolItem poolItem, Map map, String key, VendorConfig config) {
            List idsList = MapUtils.getList(map, key);
            ArrayList<AdVendorConfig> ads = new ArrayList<>();
            // This is the user-visible Android release string, for example "10" or "8.1.0", and it
            // is matched by prefix.
            String osVersion = Build.VERSION.RELEASE;
            if (idsList != null) {
                for (Map adConfig : (List<Map>) idsList) {
                    // matchesFilter returning true means the device is excluded, so only a false
                    // result keeps the entry.
                    if (!PlacementConfig.matchesFilter(adConfig, "osVersion", osVersion)) {
                        AdVendorConfig ad = this.createAd(adConfig, this.placementId, config);
                        // A null from createAd drops that entry silently.
                        if (ad != null) {
                            ad.poolItem = poolItem;
                            ads.add(ad);
                        }
                    }
                }
            }
            // 按权重从大到小排序
            Collections.sort(ads, new Comparator() {
                @Override
                public final int compare(Object obj, Object obj2) {
                    AdVendorConfig first = (AdVendorConfig) obj;
                    AdVendorConfig second = (AdVendorConfig) obj2;
                    // Larger weights sort first, so weights [3, 7, 5] become [7, 5, 3].
                    // Collections.sort is stable, so ads with equal weights keep their config
                    // order.
                    if (second.weight == first.weight) {
                        return 0;
                    }
                    if (second.weight > first.weight) {
                        return 1;
                    }
                    return -1;
                }
            });
            return ads;
        }

        public final String getPlacementId() {
            return placementId;
        }

        /**
         * 初始化广告池
         * @param adConfig            广告配置
         * @param  placementId            广告位 ID
         * @param  commonConfig          厂商通用配置
         */
        protected void initItems(Map<String, ?> adConfig, String placementId, VendorConfig commonConfig) {
            // A missing "mixingPool" list leaves items empty rather than null.
            List mixingPool = MapUtils.getList(adConfig, "mixingPool");
            ArrayList<PoolItem> poolItems = new ArrayList<>();
            if (mixingPool != null) {
                for (Map map : (List<Map>) mixingPool) {
                    PoolItem poolItem = new PoolItem(map);
                    List<AdVendorConfig> buildAds = this.buildAds(poolItem, map, "idsList", commonConfig);
                    // A pool item with no usable ads after filtering is discarded entirely.
                    if (!buildAds.isEmpty()) {
                        poolItem.ads.addAll(buildAds);
                        poolItems.add(poolItem);
                        // Every kept item shares this one list, which is later sorted in place and
                        // stored as items. Each item's siblings therefore holds all kept items in
                        // priority order, including the item itself.
                        poolItem.siblings = poolItems;
                    }
                }
            }
            // 按 priority 从小到大排序
            Collections.sort(poolItems, new Comparator<PoolItem>() {

                @Override
                public final int compare(PoolItem first, PoolItem second) {
                    // Smaller priorities sort first, so priorities [2, 0, 1] become [0, 1, 2].
                    // Ties keep their config order because the sort is stable.
                    if (second.priority == first.priority) {
                        return 0;
                    }
                    if (second.priority > first.priority) {
                        return -1;
                    }
                    return 1;
                }
            });
            this.items = poolItems;
        }

        /**
         * Override hook; entries for which it returns null are left out of the pool.
         */
        protected AdVendorConfig createAd(Map<String, ?> config, String placementId, VendorConfig commonConfig) {
            return AdVendorConfig.create(config, placementId, commonConfig);
        }

        @Override
        public String toString() {
            return super.toString() + ": { \n\tmixingPoolItemList=" + this.items + "\n}";
        }
    }

    /**
     * 广告池条目
     */
    public static final class PoolItem {
        public List<PoolItem> siblings; // 兄弟池
        public int index = -1; // 池中的广告 id 的位置

        /** 加载池中一个广告的超时时间*/
        public int loadTimeoutInMillisecond;
        /** 并发请求 */
        public int parallelCount;

        /** 优先级，池按其从小到大排序 */
        int priority;
        // 广告 Id 列表，按权重从大到小排序
        public List<AdVendorConfig> ads;

        /**
         * Instantiates a new Pool item.
         *
         * @param itemConfig the item config
         */
        public PoolItem(Map<String, ?> itemConfig) {
            // An item without "priority" gets 0 and sorts with the others that have 0.
            this.priority = MapUtils.getInteger(itemConfig, 0, new String[]{"priority"});

            // This is -1 when the key is absent; negative values are kept as given.
            this.loadTimeoutInMillisecond = MapUtils.getInteger(itemConfig, -1, new String[]{"loadTimeoutInMillisecond"});

            this.ads = new ArrayList<>();
            this.parallelCount = MapUtils.getInteger(itemConfig, 1, new String[]{"parallelCount"});
            // Values of 0 or below, such as 0 or -2, become 1, so at least one request is always
            // allowed.
            if (this.parallelCount <= 0) {
                this.parallelCount = 1;
            }
        }
    }

}
