/*
 * Stand-in for the outside ihs framework's notification observer (not served by any registry).
 */
package com.ihs.commons.notification;

import com.ihs.commons.utils.NotificationData;

public interface NotificationListener {
    void onReceive(String name, NotificationData data);
}
