package net.vallara.canary;

import com.squareup.leakcanary.RefWatcher;

/**
 * The leak watcher of debug builds; none is installed in this build, so it stays null.
 */
public final class Canary {

    /**
     * Null in this build, so callers must check it before use.
     */
    public static RefWatcher refWatcher;

    private Canary() {
    }
}
