package net.vallara.ads.d;

import net.vallara.ads.base.BaseSplashAd;
import net.vallara.error.AcbError;

/**
 * Told of the splash ad: it shows, it fails (every vendor of the pool failed, or time ran out),
 * it is dismissed.
 */
public interface a_2 {
    void a(BaseSplashAd ad);

    void a(AcbError error);

    void b(BaseSplashAd ad);
}
