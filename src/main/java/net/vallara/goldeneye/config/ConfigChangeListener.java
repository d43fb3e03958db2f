package net.vallara.goldeneye.config;

/**
 * Told when a value of the library's config changes.
 */
public interface ConfigChangeListener {
    /**
     * Carries no detail of what changed, so listeners read again the values they need.
     */
    void onConfigChanged();
}
