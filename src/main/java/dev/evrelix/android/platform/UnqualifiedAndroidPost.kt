package dev.evrelix.android.platform

import dev.evrelix.core.PostOutcome

/** Never confirms a post; the outcome is always uncertain. */
object UnqualifiedAndroidPost : AndroidPostConfirmation {
    /**
     * The observation is ignored.
     */
    override fun confirm(observation: AndroidPostObservation): PostOutcome = PostOutcome.Uncertain
}
