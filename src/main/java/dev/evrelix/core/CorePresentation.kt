/*
 * Holds one immutable snapshot of core state. Because it is a data class, two snapshots are equal
 * only when every field matches, and copy() can change single fields.
 */
package dev.evrelix.core

/**
 * Nullable fields may carry no value. Callers may leave out five fields: preparationRemainingMs,
 * preparationProgress and restProgress, which default to null, and present and incomingCall, which
 * default to false. Every other field must be passed.
 */
data class CorePresentation(
    val phase: Phase,
    val remainingMs: Long?,
    val countdownProgress: Float?,
    val windowRemainingMs: Long?,
    val exerciseId: String?,
    val activeSettings: TimingSettings,
    val savedSettings: TimingSettings,
    val progress: Progress,
    val lastOutcome: Outcome?,
    val unavailableReason: UnavailableReason?,
    val deliveryUnavailable: Boolean,
    val autoPauseMs: Long,
    val autoPaused: Boolean,
    val restCredited: Boolean,
    val restBonus: Boolean,
    val reminderOpen: Boolean,
    val preparing: Boolean,
    val preparationRemainingMs: Long? = null,
    val preparationProgress: Float? = null,
    val attemptStarted: Boolean,
    val restRemainingMs: Long?,
    val restProgress: Float? = null,
    val restBonusEligible: Boolean,
    val lastBonus: Boolean,
    val present: Boolean = false,
    val incomingCall: Boolean = false,
)
