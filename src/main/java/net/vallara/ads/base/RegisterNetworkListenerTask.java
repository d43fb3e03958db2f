package net.vallara.ads.base;

/**
 * Adds a network listener to the monitor when run; posted so the receiver is registered off the
 * caller's thread.
 */
public final class RegisterNetworkListenerTask implements Runnable {

    private final AppStateMonitor monitor;
    private final AppStateMonitor.NetworkListener listener;

    /**
     * Nothing is registered here; the listener is added only when run() is called.
     */
    public RegisterNetworkListenerTask(AppStateMonitor monitor, AppStateMonitor.NetworkListener listener) {
        this.monitor = monitor;
        this.listener = listener;
    }

    @Override
    public void run() {
        monitor.addNetworkListener(listener);
    }
}
