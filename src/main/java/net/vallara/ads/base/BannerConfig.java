/*
 * Reads a banner id's aspect from its config entry into a Size that lasts as long as the config.
 */
package net.vallara.ads.base;

import net.vallara.ads.common.utils.MapUtils;

import java.util.Map;

/**
 * Banner ad id config: adds the banner's aspect, the entry's "size" as "width:height" (e.g.
 * "16:9"); 0:0 when missing or unreadable.
 */
public class BannerConfig extends AdVendorConfig {

    public static final class Size {
        public int width;
        public int height;
    }

    private final Size size = new Size();

    BannerConfig(Map<String, ?> config, String placementId, String vendorName, AdPolicy policy) {
        super(config, placementId, vendorName, policy);
        // A missing size gives "", which splits to one part and keeps 0:0; "16:9:1" has three
        // parts and is ignored too.
        String[] parts = MapUtils.getString(config, "", new String[]{"size"}).split(":");
        if (parts.length == 2) {
            try {
                size.width = Integer.parseInt(parts[0].trim());
                size.height = Integer.parseInt(parts[1].trim());
            } catch (NumberFormatException e) {
                size.width = 0;
                size.height = 0;
            }
        }
    }

    public Size getSize() {
        return size;
    }
}
