package net.vallara.mode;

/**
 * A switch of the library the app turns off in its debug builds; on by default.
 */
public final class ReleaseMode {

    private static final ReleaseMode INSTANCE = new ReleaseMode();

    /**
     * Starts true, and nothing in this class changes it.
     */
    public boolean enabled = true;

    private ReleaseMode() {
    }

    public static ReleaseMode getInstance() {
        return INSTANCE;
    }
}
