package net.vallara.ads.common.layout;

import org.json.JSONObject;

/**
 * One property of a theme view node, {"name": ..., "value": ...}. The value stays as JSON gave it
 * (text, number or boolean) and is null when absent; file values are found next to the theme.
 */
final class ViewAttribute {

    final String name;
    final Object value;
    final ResourceLocation location;

    ViewAttribute(ResourceLocation location, JSONObject json) {
        this.location = location;
        // A missing "name" gives "", which matches no attribute and is reported as unsupported.
        this.name = json.optString("name");
        Object raw = json.opt("value");
        // Both an absent value and JSON null become null. string() and number() reject null as a
        // wrong type.
        this.value = raw == JSONObject.NULL ? null : raw;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
