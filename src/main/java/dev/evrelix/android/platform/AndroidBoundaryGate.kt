/*
 * Decides whether screen and presence ingress events, a recorded notification post and an optional
 * command time can be ordered unambiguously against the current reminder phase. When they cannot,
 * it returns Unknown with the reason for the first ambiguity it finds. A post affects inspect only
 * if resolvePost accepted it earlier. inspect yields only Clear or Unknown.
 */
package dev.evrelix.android.platform

import dev.evrelix.core.AppState
import dev.evrelix.core.Phase
import dev.evrelix.core.PostOutcome
import dev.evrelix.core.SourceKind
import dev.evrelix.core.TimePoint

class AndroidBoundaryGate(private val bounds: AndroidAssuranceBounds = AndroidAssuranceBounds()) {
    /**
     * This is the last valid post, replaced by each accepted resolvePost and used only while its
     * notification id matches the current reminder.
     */
    private var post: AndroidPostObservation? = null

    fun resolvePost(observation: AndroidPostObservation): PostOutcome {
        // Acceptance must carry a matching marker, share the invoke epoch and fall 0 to 5000 ms
        // after invocation; for example, invoke at 100 and acceptance at 5200 gives Uncertain.
        val valid = observation.matchingMarker &&
            observation.invokeAt.epoch == observation.observedAcceptedAt.epoch &&
            observation.observedAcceptedAt.monotonicMs >= observation.invokeAt.monotonicMs &&
            observation.observedAcceptedAt.monotonicMs - observation.invokeAt.monotonicMs <= 5_000L
        if (!valid) return PostOutcome.Uncertain
        post = observation
        return PostOutcome.Posted(observation.observedAcceptedAt)
    }

    fun inspect(state: AppState, now: TimePoint, batch: AndroidIngressBatch, commandAt: TimePoint? = null): AndroidBoundaryDecision {
        // A new epoch or a clock running backwards makes the stored monotonic times incomparable.
        if (now.epoch != state.lastTime.epoch || now.monotonicMs < state.lastTime.monotonicMs) {
            return AndroidBoundaryDecision.Unknown("clock_discontinuity")
        }
        if (batch.overflowed) return AndroidBoundaryDecision.Unknown("ingress_overflow")
        val reminder = state.phase as? Phase.Reminder
        val matchingPost = post?.takeIf { reminder != null && reminder.notificationId == it.request.notificationId }
        // A command stamped within the post's invoke-to-accept span could fall on either side of
        // the post.
        if (
            commandAt != null && matchingPost != null && commandAt.epoch == matchingPost.invokeAt.epoch &&
            matchingPost.invokeAt.monotonicMs <= commandAt.monotonicMs &&
            commandAt.monotonicMs <= matchingPost.observedAcceptedAt.monotonicMs
        ) return AndroidBoundaryDecision.Unknown("command_post_order")

        var previousSequence = -1L
        for (event in batch.events) {
            val generation = state.evidence[SourceKind.ACTIVITY]?.registrationGeneration
            // Events from older activity registrations are skipped, and a newer generation means
            // the state is stale. With no recorded generation, every event is checked.
            if (generation != null && event.generation < generation) continue
            if (generation != null && event.generation > generation) {
                return AndroidBoundaryDecision.Unknown("registration_changed")
            }
            // Events must share the current epoch, must not lie in the future and must have
            // strictly increasing sequence numbers.
            if (
                event.receivedAt.epoch != now.epoch || event.receivedAt.monotonicMs > now.monotonicMs ||
                event.sequence <= previousSequence
            ) return AndroidBoundaryDecision.Unknown("invalid_ingress_order")
            previousSequence = event.sequence
            // An event may have occurred up to ingressUncertaintyMs before it was received,
            // clamped at zero; received at 2500 with a bound of 1000 gives 1500.
            val earliest = (event.receivedAt.monotonicMs - bounds.ingressUncertaintyMs).coerceAtLeast(0L)
            if (
                commandAt != null && reminder != null && event.kind in setOf(
                    AndroidIngressKind.SCREEN_ON,
                    AndroidIngressKind.SCREEN_OFF,
                    AndroidIngressKind.USER_PRESENT
                ) && earliest <= commandAt.monotonicMs &&
                commandAt.monotonicMs <= event.receivedAt.monotonicMs
            ) return AndroidBoundaryDecision.Unknown("command_activity_order")
            if (event.kind != AndroidIngressKind.SCREEN_OFF) continue
            if (matchingPost != null) {
                // This holds when the screen-off's possible span, from earliest to received,
                // intersects the span from invoke to acceptance.
                val overlapsActiveContact =
                    event.receivedAt.monotonicMs >= matchingPost.invokeAt.monotonicMs &&
                        earliest <= matchingPost.observedAcceptedAt.monotonicMs
                // This holds when the screen-off may straddle the window's end. With a window of
                // 60000, invoke at 1000, acceptance at 1200 and receipt at 61500, earliest is
                // 60500, which is at most 61200, so the result is Unknown.
                val overlapsWholeWindow =
                    event.receivedAt.monotonicMs > matchingPost.invokeAt.monotonicMs +
                        state.activeSettings.windowMs &&
                        earliest <= matchingPost.observedAcceptedAt.monotonicMs +
                        state.activeSettings.windowMs
                if (overlapsActiveContact) return AndroidBoundaryDecision.Unknown("screen_off_post_order")
                if (overlapsWholeWindow) return AndroidBoundaryDecision.Unknown("screen_off_window_order")
            } else {
                // Without a post, the window ends windowMs after the reminder opened.
                val limit = reminder?.let { it.openedAt.monotonicMs + state.activeSettings.windowMs }
                if (limit != null && event.receivedAt.monotonicMs > limit && earliest <= limit) {
                    return AndroidBoundaryDecision.Unknown("screen_off_window_order")
                }
            }
        }
        return AndroidBoundaryDecision.Clear
    }

    /**
     * With an interval of 60000 and the default 500 ms allowance, an uptime gap of up to 60500
     * counts as timely.
     */
    fun heartbeatIsTimely(previousUptimeMs: Long, currentUptimeMs: Long, scheduledIntervalMs: Long): Boolean =
        previousUptimeMs >= 0 && scheduledIntervalMs >= 0 &&
            currentUptimeMs >= previousUptimeMs &&
            currentUptimeMs - previousUptimeMs <= scheduledIntervalMs + bounds.awakeStallAllowanceMs
}
