package net.vallara.ads.base;

import net.vallara.ads.common.utils.MapUtils;

import java.util.List;
import java.util.Map;

/**
 * 广告位的厂商策略： "disabledVendors" lists vendor names this placement must not load from.
 */
public final class AdPolicy {

    private final List disabledVendors;

    public AdPolicy(Map<String, ?> policyConfig) {
        this.disabledVendors = MapUtils.getList(policyConfig, "disabledVendors");
    }

    boolean allows(String vendorName) {
        // Without a disabledVendors list every vendor is allowed. Names are matched exactly,
        // through the list's contains.
        return disabledVendors == null || !disabledVendors.contains(vendorName);
    }
}
