/*
 * Notification permission, system switch and channel health held as separate facts.
 */
package dev.evrelix.android

internal data class AndroidNotificationFacts(
    val systemEnabled: Boolean,
    val permissionGranted: Boolean,
    val canAskPermissionAgain: Boolean,
    val reminderChannel: NotificationChannelHealth,
    val finishChannel: NotificationChannelHealth,
)
