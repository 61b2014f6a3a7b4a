/*
 * Records whether a permission is granted and whether it can be requested again.
 */
package dev.evrelix.android

internal data class AndroidPermissionFacts(
    val granted: Boolean,
    val canAskAgain: Boolean,
)
