/*
 * Enumerates the kinds of access that a request or access row can target.
 */
package dev.evrelix.ui

enum class AccessRequestTarget {
    PLATFORM_DEFAULT,
    NOTIFICATIONS,
    PHONE_STATE,
    EXACT_ALARM,
    BATTERY_OPTIMIZATION,
}
