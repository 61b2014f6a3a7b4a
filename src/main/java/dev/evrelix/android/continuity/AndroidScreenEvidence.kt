/*
 * Three optional values kept by AndroidScreenEvidenceStore; null means not recorded.
 */
package dev.evrelix.android.continuity

data class AndroidScreenEvidence(
    val epoch: String? = null,
    val quietSinceMonotonicMs: Long? = null,
    val lastPresentMonotonicMs: Long? = null,
)
