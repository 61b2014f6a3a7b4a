/*
 * Bundles one Android observation: interactive and locked flags, call state, generation, ingress
 * batch and uptime.
 */
package dev.evrelix.android.platform

import dev.evrelix.core.CallState

data class AndroidSignals(
    val interactive: Boolean,
    val locked: Boolean,
    val calls: CallState,
    val generation: Long,
    val ingress: AndroidIngressBatch,
    val registered: Boolean = false,
    val uptimeMs: Long = 0L,
)
