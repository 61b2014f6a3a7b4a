/*
 * Pairs the notification state shown to the user with the access request to offer.
 */
package dev.evrelix.android

import dev.evrelix.ui.NotificationUiState

internal data class AndroidNotificationUi(
    val state: NotificationUiState,
    val ask: NotificationAsk,
)
