/*
 * Stand-in for the outside ihs framework's notification payload (not served by any registry).
 * The app posts its notifications by name alone, so observers receive null.
 */
package com.ihs.commons.utils;

public class NotificationData {
}
