/*
 * Single-method interface that turns an observed post into a PostOutcome.
 */
package dev.evrelix.android.platform

import dev.evrelix.core.PostOutcome

fun interface AndroidPostConfirmation {
    fun confirm(observation: AndroidPostObservation): PostOutcome
}
