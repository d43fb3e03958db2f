/*
 * Registers loaders in one shared list so that a loader equal to one already listed is refused
 * until it is removed; both methods synchronize on the single instance.
 */
package net.vallara.manager;

import net.vallara.ads.config.AdLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the running loaders; a loader already running is not started again.
 */
public final class LoadManager {

    private static final LoadManager INSTANCE = new LoadManager();

    private final List<AdLoader> loaders = new ArrayList<>();

    private LoadManager() {
    }

    public static LoadManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns true and adds the loader if no equal loader is listed, otherwise false; after
     * removeLoader the same loader can be added again.
     */
    public synchronized boolean startLoad(AdLoader loader, int count, AdLoader.AdLoadListener listener) {
        if (loaders.contains(loader)) {
            return false;
        }
        loaders.add(loader);
        return true;
    }

    public synchronized void removeLoader(AdLoader loader) {
        loaders.remove(loader);
    }
}
