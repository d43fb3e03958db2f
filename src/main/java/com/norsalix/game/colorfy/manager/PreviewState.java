package com.norsalix.game.colorfy.manager;

/**
 * Whether the start screen is showing the coloured preview of the pictures.
 */
public final class PreviewState {
    /**
     * A static flag for the whole process: false at start and lost when the process ends.
     */
    private static boolean previewing;

    public static boolean isPreviewing() {
        return previewing;
    }

    public static void setPreviewing(boolean enable) {
        previewing = enable;
    }
}
