package dev.evrelix.android.platform

/**
 * Ingress events drained together, with whether the queue overflowed.
 */
public data class AndroidIngressBatch(
    val events: List<AndroidIngressEvent>,
    val overflowed: Boolean,
)
