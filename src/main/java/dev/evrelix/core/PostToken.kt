/*
 * Serializable pair of Long values: an attempt id and a generation.
 */
package dev.evrelix.core

import kotlinx.serialization.Serializable

@Serializable
public data class PostToken(val attemptId: Long, val generation: Long)
