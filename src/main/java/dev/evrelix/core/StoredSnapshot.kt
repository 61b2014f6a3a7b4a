/*
 * Pairs a durable snapshot with an optional live one for serialization, rejecting any schema
 * version but 1 and any mismatched pair.
 */
package dev.evrelix.core

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
public data class StoredSnapshot(
    @Required val schemaVersion: Int = 1, val durable: DurableSnapshot, @Required val live: LiveSnapshot? = null
) {
    init {
        require(schemaVersion == 1)
        if (live != null) {
            // A null live part skips both checks; otherwise its revision must equal the durable
            // revision.
            require(live.durableRevision == durable.revision)
        }
        // The live state must reduce to exactly the stored durable snapshot.
        if (live != null) {
            require(DurableSnapshot.from(live.state, durable.revision) == durable)
        }
    }

    public val revision: Long
        get() = durable.revision
}
