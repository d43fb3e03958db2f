package net.vallara.ads.base;

/**
 * An action BackgroundActivity runs once it is created.
 */
public interface PendingAction {
    /**
     * Takes no arguments, so anything the action needs must be captured when it is built.
     */
    void perform();
}
