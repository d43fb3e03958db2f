/*
 * Runnable that calls onInventoryChanged on every listener registered with one controller, working
 * from a snapshot of the set.
 */
package net.vallara.ads.config;

import java.util.HashSet;
import java.util.Set;

final class ListenerNotifier implements Runnable {

    final AdPlacementController controller;

    ListenerNotifier(AdPlacementController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        Set<AdPlacementController.PlacementListener> listeners;
        synchronized (controller.listeners) {
            // Copying under the lock lets listeners add or remove themselves during the callbacks
            // without breaking the loop.
            listeners = new HashSet<>(controller.listeners);
        }
        for (AdPlacementController.PlacementListener listener : listeners) {
            listener.onInventoryChanged();
        }
    }
}
