package net.vallara.ads.expressad;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * A custom express UI template in the app's assets: load gives its path when it is there, else
 * null.
 */
final class UiAssetsLoader {

    private final String path;

    UiAssetsLoader(String path) {
        this.path = path;
    }

    String load(Context context) {
        // The stream is opened only to test that the asset exists and is closed at once; any
        // IOException, a missing file included, gives null.
        try (InputStream in = context.getAssets().open(path)) {
            return path;
        } catch (IOException e) {
            return null;
        }
    }
}
