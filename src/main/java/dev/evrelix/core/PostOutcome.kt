package dev.evrelix.core

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Outcome of a post: posted, confirmed as not posted, or uncertain.
 */
@Serializable
sealed interface PostOutcome {
    /**
     * Input without a causalOrder key fails to decode, despite the null default.
     */
    @Serializable
    @SerialName("posted")
    data class Posted(
        val at: TimePoint,
        /** Optional ordering hint; always written when serialized. */
        @Required
        val causalOrder: Long? = null,
    ) : PostOutcome

    /**
     * SerialName values tag the subtype in encoded data; renaming one breaks decoding.
     */
    @Serializable
    @SerialName("not_posted")
    data object NotPostedConfirmed : PostOutcome

    @Serializable
    @SerialName("uncertain")
    data object Uncertain : PostOutcome
}
