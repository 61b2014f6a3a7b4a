/*
 * Serializable kinds of source that SourceEvidence can describe.
 */
package dev.evrelix.core

import kotlinx.serialization.Serializable

@Serializable
enum class SourceKind {
    INPUT,
    ACTIVITY,
    CALLS,
    LIFECYCLE,
    NOTIFIER,
}
