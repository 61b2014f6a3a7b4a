/*
 * Builds a read-only display snapshot from an AppState for a given display time. It first fixes
 * the clock against the last time the core saw. It then takes the current phase's deadline from
 * the active settings and turns it into remaining milliseconds and 0..1 fractions. Preparation,
 * rest, attempt and bonus flags are added on top. All of these are passed positionally to
 * CorePresentation.
 */
package dev.evrelix.core

/**
 * Снимок для отображения: фаза, остатки времени и доли прогресса на момент `displayNow`.
 */
public fun AppState.presentation(displayNow: TimePoint): CorePresentation {
    val p = phase
    // Пока эпоха `displayNow` та же — время докручивается не раньше просмотренного
    // ядром; при смене эпохи берётся `lastTime` без экстраполяции.
    val nowMs = if (displayNow.epoch == lastTime.epoch) {
        displayNow.monotonicMs.coerceAtLeast(lastTime.monotonicMs)
    } else {
        lastTime.monotonicMs
    }
    // На Android при присутствии телефона (`mobile.present`) последний ввод не учитывается.
    val androidCall = platform == PlatformKind.ANDROID && mobile.present
    val lastInputAt = if (androidCall) {
        null
    } else {
        when (p) {
            is Phase.Working -> p.lastInputAt
            is Phase.Reminder -> p.lastInputAt
            else -> null
        }
    }
    // A Working phase ends workMs after its interval start, and a Reminder ends windowMs after it
    // opened. Other phases get no deadline, which is why the `!!` uses below appear only in
    // Working and Reminder branches.
    val deadlineMs = when (p) {
        is Phase.Working -> {
            val workStartedAt = p.intervalStart.monotonicMs
            workStartedAt + activeSettings.workMs
        }
        is Phase.Reminder -> p.openedAt.monotonicMs + activeSettings.windowMs
        else -> null
    }
    val remainingMs = when (p) {
        is Phase.Working -> remaining(nowMs, deadlineMs!!)
        is Phase.Reminder -> remaining(nowMs, deadlineMs!!)
        is Phase.Paused -> remaining(nowMs, p.resumeAt.monotonicMs)
        else -> null
    }
    val totalMs = when (p) {
        is Phase.Working -> activeSettings.workMs
        is Phase.Reminder -> activeSettings.windowMs
        else -> null
    }
    // The fraction counts elapsed time, not time left: workMs 60000 with 15000 remaining gives 1 -
    // 0.25 = 0.75. A total of zero or less yields null rather than a division.
    val fraction = if (remainingMs != null && totalMs != null && totalMs > 0) {
        (1f - remainingMs.toFloat() / totalMs).coerceIn(0f, 1f)
    } else {
        null
    }
    // Preparation can never be longer than the reminder window, and a negative rule value becomes
    // 0. A value of 0 makes prepFraction null.
    val prepMs = minOf(activeSettings.windowMs, rules.preparationMs).coerceAtLeast(0)
    val reminderPhase = p as? Phase.Reminder
    val prepDeadline = reminderPhase?.let { it.openedAt.monotonicMs + prepMs }
    val prepRemaining = prepDeadline?.let { remaining(nowMs, it) }
    val inPreparation = prepDeadline != null && nowMs < prepDeadline
    val prepFraction = if (prepDeadline != null && prepMs > 0) {
        (1f - (prepDeadline - nowMs).toFloat() / prepMs).coerceIn(0f, 1f)
    } else {
        null
    }
    // With no usable input, including during an Android call, this stays 0. The rest countdown and
    // the input flag below read 0 as no input.
    val sinceInputMs = if (lastInputAt != null) {
        (nowMs - lastInputAt.monotonicMs).coerceAtLeast(0L)
    } else {
        0L
    }
    // Example: restMs 20000 with input 5000 ms ago leaves 15000. Working subtracts sinceInputMs,
    // while Reminder counts from its own lastInputAt.
    val restRemainingMs = when (p) {
        is Phase.Working -> if (sinceInputMs > 0) (activeSettings.restMs - sinceInputMs).coerceAtLeast(0) else null
        is Phase.Reminder -> if (sinceInputMs > 0) {
            (p.lastInputAt.monotonicMs + activeSettings.restMs - nowMs).coerceAtLeast(0)
        } else {
            null
        }
        else -> null
    }
    val restProgress = if (restRemainingMs != null && activeSettings.restMs > 0) {
        (1f - restRemainingMs.toFloat() / activeSettings.restMs).coerceIn(0f, 1f)
    } else {
        null
    }
    val remainingToDeadline = (p as? Phase.Reminder)?.let { remaining(nowMs, deadlineMs!!) }
    return CorePresentation(
        p,
        remainingMs,
        fraction,
        remainingToDeadline,
        reminderPhase?.exerciseId ?: "E-${exerciseIndex + 1}",
        activeSettings,
        savedSettings,
        progress,
        lastResult?.outcome,
        (p as? Phase.Unavailable)?.reason,
        deliveryUnavailable,
        sinceInputMs,
        lastInputAt != null && sinceInputMs > 0,
        p is Phase.RestDone,
        (p as? Phase.RestDone)?.bonus == true,
        p is Phase.Reminder,
        inPreparation,
        prepRemaining,
        prepFraction,
        p is Phase.Reminder && sinceInputMs >= activeSettings.attemptMs,
        restRemainingMs,
        restProgress,
        p is Phase.Working && lastInputAt != null &&
            p.lastInputAt.monotonicMs - p.intervalStart.monotonicMs >= activeSettings.bonusThresholdMs,
        lastResult?.bonus == true,
        platform == PlatformKind.ANDROID && mobile.presentSince != null,
        platform == PlatformKind.ANDROID && mobile.incomingCall,
    )
}

/**
 * An overdue target reads 0, never a negative number.
 */
private fun remaining(nowMs: Long, targetMs: Long): Long = (targetMs - nowMs).coerceAtLeast(0L)
