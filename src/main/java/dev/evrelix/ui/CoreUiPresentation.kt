/*
 * Turns the core's presentation snapshot into the state the UI draws. It first picks one break
 * status from the host availability, the phase and the pause timings, then chooses the countdown
 * text and progress bar that fit that status. Small helpers below map settings, badges, the
 * unavailability reason and the countdown milliseconds into UI values. The conversion reads only
 * the receiver and its arguments and builds a new state each time.
 */
package dev.evrelix.ui

import dev.evrelix.core.BadgeId
import dev.evrelix.core.BadgeLine
import dev.evrelix.core.CorePresentation
import dev.evrelix.core.Outcome
import dev.evrelix.core.Phase
import dev.evrelix.core.PlatformKind
import dev.evrelix.core.TimingSettings
import dev.evrelix.core.UnavailableReason

/**
 * Host unavailability outranks the core's own state, both for the status and for the message
 * shown. The page defaults to the status page.
 */
fun CorePresentation.toUiState(
    platform: PlatformKind,
    helperEnabled: Boolean,
    availability: UiHostAvailability,
    page: EvreLixPage = EvreLixPage.STATUS
): EvreLixUiState {
    // The host's reason wins over the core's reason. If both are null, the state falls back to a
    // fixed generic text.
    val unavailableMessage = availability.reason ?: unavailableReason?.message()
    // A long automatic pause during work counts as the user resting on their own.
    val selfRest = phase is Phase.Working && autoPaused && autoPauseMs >= AutoPauseIndicatorMs
    // On Android a finished rest goes straight back to the working state.
    val androidWaitingReturn = platform == PlatformKind.ANDROID && phase is Phase.RestDone
    // Branch order matters because later branches match the same phases. Host unavailability comes
    // first so it hides any phase, SELF_REST must come before WORKING, and PREPARING and
    // RESPONSE_REST must come before WINDOW_OPEN. For example, a Reminder with preparing false and
    // autoPauseMs 12_000 gives RESPONSE_REST, while autoPauseMs 8_000 gives WINDOW_OPEN.
    val status = when {
        availability.reason != null -> BreakStatus.UNAVAILABLE
        phase == Phase.Off -> BreakStatus.OFF
        phase is Phase.Paused -> BreakStatus.PAUSED
        phase is Phase.Unavailable -> BreakStatus.UNAVAILABLE
        phase is Phase.Working && selfRest -> BreakStatus.SELF_REST
        phase is Phase.Working -> BreakStatus.WORKING
        phase is Phase.Reminder && preparing -> BreakStatus.PREPARING
        phase is Phase.Reminder && autoPauseMs >= RestScreenThresholdMs -> BreakStatus.RESPONSE_REST
        phase is Phase.Reminder -> BreakStatus.WINDOW_OPEN
        // On Android a RestDone phase stops here, so WAITING_RETURN is only reached on other
        // platforms.
        androidWaitingReturn -> BreakStatus.WORKING
        phase is Phase.RestDone -> BreakStatus.WAITING_RETURN
        else -> throw NoWhenBranchMatchedException()
    }
    return EvreLixUiState(
        page = page,
        platform = if (platform == PlatformKind.ANDROID) UiPlatform.ANDROID else UiPlatform.DESKTOP,
        timingValuesKnown = true,
        status = status,
        countdown = if (status == BreakStatus.UNAVAILABLE) {
            null
        } else if (selfRest) {
            restRemainingMs?.let(::formatCountdown)
        } else if (status == BreakStatus.PREPARING) {
            preparationRemainingMs?.let(::formatCountdown)
        } else if (status == BreakStatus.RESPONSE_REST) {
            restRemainingMs?.let(::formatCountdown)
        } else {
            remainingMs?.let(::formatCountdown)
        },
        countdownProgress = if (status == BreakStatus.UNAVAILABLE) {
            null
        } else if (selfRest) {
            // Progress is the share of the rest already done, clamped to 0..1. For example, restMs
            // 20_000 with 5_000 left gives 1 - 0.25 = 0.75.
            restRemainingMs?.let { 1f - it.toFloat() / activeSettings.restMs.toFloat() }?.coerceIn(0f, 1f)
        } else if (status == BreakStatus.PREPARING) {
            preparationProgress
        } else if (status == BreakStatus.RESPONSE_REST) {
            restProgress
        } else {
            countdownProgress
        },
        helperEnabled = helperEnabled,
        controlsAvailable = availability.controlsAvailable,
        unavailableReason = unavailableMessage ?: "Управление помощником сейчас недоступно.",
        recoveryLabel = availability.recoveryLabel,
        savedSettings = savedSettings.toUiValues(),
        activeSettings = activeSettings.toUiValues(),
        settingsAvailable = availability.settingsAvailable,
        secondaryCountdown = if (status == BreakStatus.PREPARING) {
            // Only the preparing state has a second line, which shows how long the start window
            // stays open.
            windowRemainingMs?.let { "Окно начала: ${formatCountdown(it)}" }
        } else {
            null
        },
        progress = ProgressUiState(
            total = progress.total,
            streak = progress.streak,
            earned = progress.badges.map { it.toUiBadge() }.toSet()
        ),
        exercise = when (exerciseId) {
            "E-1" -> ExerciseCard.LOOK_FAR
            "E-2" -> ExerciseCard.BLINK
            "E-3" -> ExerciseCard.WALK
            "E-4" -> ExerciseCard.NEAR_FAR
            else -> ExerciseCard.LOOK_FAR
        },
        lastOutcome = when (lastOutcome) {
            Outcome.SUCCESS -> OutcomeUi.SUCCESS
            Outcome.MISSED -> OutcomeUi.MISSED
            Outcome.CANCELLED -> OutcomeUi.CANCELLED
            Outcome.UNKNOWN -> OutcomeUi.UNKNOWN
            null -> null
        },
        lastRestBonus = when {
            // A recorded outcome shows the bonus stored with it. Without an outcome, a credited
            // rest shows the current rest bonus.
            lastOutcome != null -> lastBonus
            restCredited -> restBonus
            else -> null
        },
        restBonus = if (restCredited) restBonus else null,
        restBonusEligible = if (phase is Phase.Working) restBonusEligible else null,
        restAttemptStarted = attemptStarted
        )
    }

/**
 * Copies the three minute values one to one.
 */
private fun TimingSettings.toUiValues() = TimingUiValues(
    workMinutes = workMinutes,
    windowMinutes = windowMinutes,
    restMinutes = restMinutes
)

/**
 * Only the listed thresholds have a UI badge. Any other threshold throws IllegalStateException,
 * and the error passes out of toUiState. For example, TOTAL with 15 gives TOTAL_15, but STREAK
 * with 1 throws.
 */
private fun BadgeId.toUiBadge(): BadgeUiId = when (line) {
    BadgeLine.TOTAL -> when (threshold) {
        1 -> BadgeUiId.TOTAL_1
        5 -> BadgeUiId.TOTAL_5
        15 -> BadgeUiId.TOTAL_15
        100 -> BadgeUiId.TOTAL_100
        else -> throw IllegalStateException("Unsupported total badge")
    }
    BadgeLine.STREAK -> when (threshold) {
        5 -> BadgeUiId.STREAK_5
        15 -> BadgeUiId.STREAK_15
        30 -> BadgeUiId.STREAK_30
        else -> throw IllegalStateException("Unsupported streak badge")
    }
}

/**
 * The when covers every reason without an else, so a new reason constant will not compile until it
 * gets a message here.
 */
private fun UnavailableReason.message(): String = when (this) {
    UnavailableReason.INITIALIZING -> "Проверяем доступность автоматического учёта."
    UnavailableReason.OBSERVATION_LOST -> "Наблюдение за активностью приостановлено. Прогресс сохранён — продолжаем проверку."
    UnavailableReason.AMBIGUOUS_RETURN -> "Не удалось надёжно определить возвращение к экрану. Серия и награды сохранены."
    UnavailableReason.CLOCK_DISCONTINUITY -> "Непрерывность времени не подтверждена. Нужен новый рабочий интервал."
    UnavailableReason.INCOMPLETE_INPUT -> "Наблюдение приостановлено на короткое время. Прогресс сохранён."
    UnavailableReason.NOTIFICATION_UNCERTAIN -> "Не удалось подтвердить отправку уведомления."
    UnavailableReason.NOTIFICATION_FAILED -> "Напоминание не отправлено. Проверь доступность уведомлений."
    UnavailableReason.STORAGE_FAILURE -> "Данные не удалось сохранить. Учёт остановлен, чтобы сохранить прогресс."
    UnavailableReason.UNSUPPORTED_POLICY -> "Эта версия правил не поддерживается. Учёт остановлен."
    UnavailableReason.EVIDENCE_VIOLATION -> "Данные наблюдения противоречат друг другу. Учёт остановлен."
}

// Rounds a partial second up, so the countdown shows 0:00 only when nothing is left.
fun formatCountdown(milliseconds: Long): String {
    // For example, 61_001 ms gives 61 + 1 = 62 seconds, shown as "1:02". Exactly 60_000 ms gives
    // "1:00", and any negative value gives "0:00".
    val totalSeconds = (milliseconds.coerceAtLeast(0) / 1_000) + if (milliseconds > 0 && milliseconds % 1_000 != 0L) 1 else 0
    return "${totalSeconds / 60}:${(totalSeconds % 60).toString().padStart(2, '0')}"
}

/**
 * During work, an automatic pause at least this long switches the status to SELF_REST.
 */
private const val AutoPauseIndicatorMs = 60_000L
/**
 * During a reminder, an automatic pause at least this long switches the status to RESPONSE_REST.
 */
private const val RestScreenThresholdMs = 10_000L
