/*
 * Serializable enum of notification kinds, encoded by constant name by default.
 */
package dev.evrelix.core

import kotlinx.serialization.Serializable

@Serializable
public enum class NotificationKind {
    REMINDER,
    REST_FINISHED,
}
