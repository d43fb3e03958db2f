package net.vallara.ads.interstitialad;

public final class NativeInterstitial {

    private NativeInterstitial() {
    }

    public static final class UI {

        private UI() {
        }

        /** View ids of a native interstitial's own views. */
        public static final class a_2 {
            public int c; // close button
            public int d; // title
            public int e; // subtitle
        }
    }
}
