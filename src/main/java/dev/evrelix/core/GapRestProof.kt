/*
 * Wraps one attempt identifier in a value type whose equality compares only attemptId.
 */
package dev.evrelix.core

public data class GapRestProof(val attemptId: Long)
