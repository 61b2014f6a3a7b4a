/*
 * Loads snapshots and commits them, each commit naming an expected revision.
 */
package dev.evrelix.core

interface StateStore {
    suspend fun load(): StoreLoad
    suspend fun commit(expectedRevision: Long?, snapshot: StoredSnapshot): StoreCommit
}
