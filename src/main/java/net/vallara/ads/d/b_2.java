package net.vallara.ads.d;

import java.util.Map;

public final class b_2 {

    /** The library config's "adAdapter" section: the vendors set up in this app, by lower-case name. */
    public static Map a;

    private b_2() {
    }
}
