package net.vallara.report;

/**
 * Remembers when the cable report placement last held a full inventory.
 */
public final class CableReportTracker {

    private static final CableReportTracker INSTANCE = new CableReportTracker();

    /**
     * Zero until something records a time; read and written without locking.
     */
    public long lastReportTime;

    private CableReportTracker() {
    }

    public static CableReportTracker getInstance() {
        return INSTANCE;
    }
}
