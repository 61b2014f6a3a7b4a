/*
 * Result of opening a session: either a blocked reason or the opened EngineSession.
 */
package dev.evrelix.core

sealed interface SessionOpen {
    data class Blocked(val reason: String) : SessionOpen

    data class Opened(val session: EngineSession) : SessionOpen
}
