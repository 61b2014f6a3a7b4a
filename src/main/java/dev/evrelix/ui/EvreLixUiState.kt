/*
 * Holds one immutable snapshot of what the break helper screen shows, with defaults for the moment
 * before the helper is connected: the status page on desktop, status UNAVAILABLE, controls and
 * settings unavailable, and a Russian reason text. Two extension functions turn a timing field
 * into its minutes and a break status into its heading.
 */
package dev.evrelix.ui

/**
 * As a data class it gets structural equality and copy, so a new state can be built from an old
 * one by naming only the changed fields. Two states with equal fields also compare equal.
 */
data class EvreLixUiState(
    val page: EvreLixPage = EvreLixPage.STATUS,
    val platform: UiPlatform = UiPlatform.DESKTOP,
    val hostConnected: Boolean = true,
    val status: BreakStatus = BreakStatus.UNAVAILABLE,
    val countdown: String? = null,
    val countdownProgress: Float? = null,
    val notificationState: NotificationUiState = NotificationUiState.UNKNOWN,
    val notificationAction: AccessRequestUi? = null,
    val restBonusEligible: Boolean? = null,
    val warnBeforeDisable: Boolean = true,
    val warnBeforePause: Boolean = true,
    val restBonus: Boolean? = null,
    val restAttemptStarted: Boolean = false,
    val secondaryCountdown: String? = null,
    val helperEnabled: Boolean = false,
    val controlsAvailable: Boolean = false,
    val unavailableReason: String = "Помощник ещё не подключён. Автоматический учёт не работает.",
    val recoveryLabel: String? = null,
    val savedSettings: TimingUiValues = TimingUiValues(),
    val activeSettings: TimingUiValues = TimingUiValues(),
    val settingsAvailable: Boolean = false,
    val settingsUnavailableReason: String? = null,
    val timingValuesKnown: Boolean = false,
    val progress: ProgressUiState? = null,
    val exercise: ExerciseCard = ExerciseCard.LOOK_FAR,
    val lastOutcome: OutcomeUi? = null,
    val lastRestBonus: Boolean? = null,
    val notice: String? = null,
    val noticeAction: AccessRequestUi? = null,
    val accessRequest: AccessRequestUi? = null,
    val accessInvite: AccessRequestUi? = null,
    val accessRows: List<AccessRowUi> = emptyList(),
    val accessHint: String? = null,
    val screenOffHint: Boolean = false,
    val unavailableSummary: String? = null,
    val diagnosticDetail: String? = null,
)

/*
 * Maps UI values to what is shown or stored. A timing field maps to its minutes in TimingUiValues,
 * and a break status maps to its Russian heading.
 */

/**
 * Neither when has an else branch, so a new TimingField or BreakStatus case needs its own branch
 * here. For example, WINDOW returns windowMinutes.
 */
fun TimingUiValues.value(field: TimingField): Int = when (field) {
    TimingField.WORK -> workMinutes
    TimingField.WINDOW -> windowMinutes
    TimingField.REST -> restMinutes
}

fun BreakStatus.title(): String = when (this) {
    BreakStatus.OFF -> "Помощник выключен"
    // The heading text is fixed and reads no duration from TimingUiValues or any other value.
    BreakStatus.PAUSED -> "Пауза на 30 минут"
    // UNAVAILABLE is the default status in EvreLixUiState, so this heading is the one shown before
    // any other status is set.
    BreakStatus.UNAVAILABLE -> "Проверяем учёт"
    BreakStatus.WORKING -> "До перерыва"
    BreakStatus.SELF_REST -> "Самостоятельный отдых"
    BreakStatus.REMINDER_PENDING -> "Отправляем напоминание"
    BreakStatus.PREPARING -> "Подготовься к перерыву"
    BreakStatus.WINDOW_OPEN -> "Пора отдохнуть"
    BreakStatus.RESPONSE_REST -> "Отдых продолжается"
    BreakStatus.WAITING_RETURN -> "Можно продолжать отдых"
}
