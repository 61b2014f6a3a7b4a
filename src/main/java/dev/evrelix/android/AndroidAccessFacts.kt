/*
 * Raw permission facts that presentation() reads to build the access screen.
 */
package dev.evrelix.android

internal data class AndroidAccessFacts(
    val telephony: Boolean,
    val notifications: AndroidNotificationUi,
    val exactAlarmAllowed: Boolean,
    val phoneState: AndroidPermissionFacts,
    val batteryExempt: Boolean,
)
