package dev.evrelix.android.platform

import dev.evrelix.core.CallState
import dev.evrelix.core.TimePoint

/**
 * One ordered fact from a foreground authority, carrying the call state and,
 * when known, the screen snapshot at the time it was received.
 */
public data class AndroidIngressEvent(
    val kind: AndroidIngressKind,
    val receivedAt: TimePoint,
    val receivedUptimeMs: Long,
    val generation: Long,
    val sequence: Long,
    val calls: CallState,
    val screen: AndroidScreenSnapshot? = null,
)
