// Stand-in for the Toutiao ad SDK (com.bytedance.sdk.openadsdk), which no registry serves:
// makes the loader of ads for a context.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public interface TTAdManager {
    TTAdNative createAdNative(Context context);
}
