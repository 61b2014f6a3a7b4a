/*
 * Bundles an access request's title, explanation and button text with the access it targets.
 */
package dev.evrelix.ui

data class AccessRequestUi(
    val title: String,
    val explanation: String,
    val buttonLabel: String,
    val target: AccessRequestTarget = AccessRequestTarget.PLATFORM_DEFAULT,
)
