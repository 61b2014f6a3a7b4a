/*
 * Names the four notification permission states the UI distinguishes, UNKNOWN among them.
 */
package dev.evrelix.ui

enum class NotificationUiState {
    GRANTED,
    NOT_DETERMINED,
    DENIED,
    UNKNOWN
}
