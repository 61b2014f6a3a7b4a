/*
 * Enumerates the break-related states the UI can display; ordinals follow the declared order.
 */
package dev.evrelix.ui

enum class BreakStatus {
    OFF,
    PAUSED,
    UNAVAILABLE,
    WORKING,
    SELF_REST,
    REMINDER_PENDING,
    PREPARING,
    WINDOW_OPEN,
    RESPONSE_REST,
    WAITING_RETURN,
}
