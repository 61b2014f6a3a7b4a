/*
 * Names eight deadline kinds. @Serializable lets kotlinx.serialization encode each one, by default
 * as its constant name.
 */
package dev.evrelix.core

import kotlinx.serialization.Serializable

@Serializable
enum class DeadlineKind {
    WORK,
    QUALIFICATION,
    PREPARATION,
    WINDOW,
    REST,
    PAUSE,
    INPUT_THRESHOLD,
    CALL_GRACE,
}
