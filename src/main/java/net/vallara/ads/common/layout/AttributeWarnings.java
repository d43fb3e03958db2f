/*
 * Formats warnings about view attributes that could not be applied and sends each one through
 * Logger.logWarning, tagged with this class's name so all attribute problems share one log tag.
 */
package net.vallara.ads.common.layout;

import android.view.View;

import net.vallara.ads.common.utils.Logger;

class AttributeWarnings {
    static void warnUnsupportedAttribute(View view, ViewAttribute attribute) {
        log(String.format("Unsupported attribute for %s : %s", view.getClass().getSimpleName(), attribute.name));
    }

    private static void log(String message) {
        Logger.logWarning(AttributeWarnings.class.getName(), message);
    }

    static void warnInvalidValue(ViewAttribute attribute) {
        log(String.format("Invalid attribute value : %s", attribute.toString()));
    }

    static void warnInvalidType(ViewAttribute attribute) {
        log(String.format("Invalid attribute type : %s", attribute.toString()));
    }

    static void warnFontNotFound(ViewAttribute attribute) {
        // Reuses the invalid-value wording and appends a fixed reason, so the message reads as the
        // attribute text, then a colon, then the reason.
        log(String.format("Invalid attribute value : %s : %s", attribute.toString(), "Font not found"));
    }
}
