/*
 * Serializable request naming an effect and notification, with a PostToken and kind.
 */
package dev.evrelix.core

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/**
 * Decoded input must include exerciseId and logicalFinishedAt, even as null.
 */
@Serializable
public data class PostRequest(
    val effectId: String,
    val notificationId: String,
    val token: PostToken,
    val kind: NotificationKind,
    @Required val exerciseId: String? = null,
    @Required val logicalFinishedAt: TimePoint? = null,
)
