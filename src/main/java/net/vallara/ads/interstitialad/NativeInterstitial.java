package net.vallara.ads.interstitialad;

public final class NativeInterstitial {

    /**
     * Holds nested types only and is never instantiated.
     */
    private NativeInterstitial() {
    }

    public static final class UI {

        private UI() {
        }

        /** View ids of a native interstitial's own views. */
        public static final class ViewIds {
            /**
             * Plain fields that stay 0 until the caller sets them.
             */
            public int closeButtonId;
            public int titleId;
            public int subtitleId;
        }
    }
}
