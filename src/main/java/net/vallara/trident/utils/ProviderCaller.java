package net.vallara.trident.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import net.vallara.ads.common.utils.Logger;

/**
 * Calls a method of a content provider; a provider that is missing or fails is logged, not thrown.
 */
public final class ProviderCaller {

    public static Bundle call(Context context, Uri uri, String method, Bundle extras) {
        return callWithExtras(context, uri, method, null, extras);
    }

    /**
     * Null comes back when the provider is missing, when it throws, or when it returns null
     * itself. Callers cannot tell these cases apart.
     */
    public static Bundle callWithExtras(Context context, Uri uri, String method, String arg, Bundle extras) {
        try {
            return context.getContentResolver().call(uri, method, arg, extras);
        } catch (Exception e) {
            Logger.log("Trident", "call " + method + " on " + uri + " failed: " + e);
            return null;
        }
    }
}
