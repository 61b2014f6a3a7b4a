package dev.evrelix.core

/**
 * Committed means the snapshot is stored. Failed carries a reason instead.
 */
sealed interface StoreCommit {
    data object Committed : StoreCommit
    data class Failed(val reason: String) : StoreCommit
}
