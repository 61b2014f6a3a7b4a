package dev.evrelix.ui

/**
 * Immutable snapshot of the screen. The defaults give the state before any data arrives: status
 * UNAVAILABLE, controls and settings off, timingValuesKnown false. hostConnected alone defaults to
 * true. The nullable Booleans start as null, a third value apart from false, so a screen can tell
 * "not reported yet" from a reported false.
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
