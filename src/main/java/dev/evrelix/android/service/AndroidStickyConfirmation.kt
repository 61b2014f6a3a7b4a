/*
 * Hands out a single random nonce and later accepts it only if the generation, the revision and
 * all three flags still hold.
 */
package dev.evrelix.android.service

import java.util.UUID

/** Validates one restart invocation by nonce, generation, and observed revision. */
internal class AndroidStickyConfirmation {
    private data class Token(
        val nonce: String,
        val generation: Long,
        val revision: Long
    )

    private var pending: Token? = null
    private var generation = 0L
    /**
     * Set by the first successful issue and never cleared, so every later issue returns null.
     */
    private var sent = false

    fun issue(
        revision: Long,
        enabled: Boolean,
        foreground: Boolean,
        accepting: Boolean
    ): String? {
        if (sent || !enabled || !foreground || !accepting) return null
        sent = true
        return UUID.randomUUID().toString().also { nonce ->
            pending = Token(nonce, generation, revision)
        }
    }

    fun confirm(
        nonce: String?,
        revision: Long,
        enabled: Boolean,
        foreground: Boolean,
        accepting: Boolean
    ): Boolean {
        val current = pending ?: return false
        if (current.nonce != nonce) return false
        // Cleared before the checks, so a matching nonce is consumed even when confirm returns
        // false.
        pending = null
        return current.generation == generation &&
            revision >= current.revision &&
            enabled &&
            foreground &&
            accepting
    }

    fun invalidate() {
        // Any token issued before this call then fails the generation check in confirm.
        generation += 1
        pending = null
    }
}
