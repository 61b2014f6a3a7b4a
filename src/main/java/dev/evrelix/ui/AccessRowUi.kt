/*
 * One row of access status text tied to a target, with an optional action that can be disabled.
 */
package dev.evrelix.ui

data class AccessRowUi(
    val target: AccessRequestTarget,
    val title: String,
    val status: String,
    val explanation: String,
    val actionLabel: String?,
    val actionEnabled: Boolean = true,
)
