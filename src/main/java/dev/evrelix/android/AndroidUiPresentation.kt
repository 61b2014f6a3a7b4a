/*
 * Builds the UI state that the Android screen renders from a runtime snapshot and the activity's
 * own facts. With no state in the snapshot, it returns a disconnected state whose reason tells a
 * still-running data check apart from a failed one. Otherwise the core presentation supplies the
 * base state, and an availability reason taken from a foreground failure or the issue code gates
 * the controls. The result is then overlaid with Android-only fields, and transparent issues
 * replace the core notice instead of blocking tracking.
 */
package dev.evrelix.android

import dev.evrelix.android.service.AndroidRuntimeState
import dev.evrelix.core.TimePoint
import dev.evrelix.core.presentation
import dev.evrelix.ui.EvreLixPage
import dev.evrelix.ui.EvreLixUiState
import dev.evrelix.ui.NotificationUiState
import dev.evrelix.ui.UiHostAvailability
import dev.evrelix.ui.UiPlatform
import dev.evrelix.ui.toUiState

// Issues that keep tracking usable and are shown as a notice rather than a failure.
private val TRANSPARENT_ISSUES = setOf("policy_updated", "effect_failed", "backup_export_outdated")

/**
 * settingsPending keeps settings available but disables controls; a null access gives empty rows
 * and no hint or invite.
 */
internal fun AndroidRuntimeState.toAndroidUiState(
    displayNow: TimePoint?,
    page: EvreLixPage,
    settingsPending: Boolean = false,
    foregroundFailure: String? = null,
    notificationState: NotificationUiState = NotificationUiState.UNKNOWN,
    notificationAsk: NotificationAsk = NotificationAsk.NONE,
    warnings: AndroidWarningPreferences = AndroidWarningPreferences(),
    access: AndroidAccessPresentation? = null,
    screenOffHintSeen: Boolean = false,
    accessInviteDismissed: Boolean = false,
): EvreLixUiState {
    // Computed before the early return so both paths carry the same request.
    val notificationAccess = notificationAccessRequest(notificationAsk)
    // A null issue here means the check is still running; any issue means the stored data could
    // not be used.
    val runtime = state ?: return EvreLixUiState(
        page = page,
        platform = UiPlatform.ANDROID,
        hostConnected = false,
        notificationState = notificationState,
        accessRequest = notificationAccess,
        warnBeforeDisable = warnings.warnBeforeDisable,
        warnBeforePause = warnings.warnBeforePause,
        accessRows = access?.rows ?: emptyList(),
        accessHint = access?.let {
            "Отдых считается, только когда экран выключен."
        },
        accessInvite = access?.invite.takeUnless { accessInviteDismissed },
        unavailableReason = if (issue == null) {
            "Подключаем помощника и проверяем сохранённые данные. Учёт пока недоступен."
        } else {
            "Сохранённые данные недоступны. Прогресс не заменён новым профилем. Закрой и снова открой приложение для повторной проверки."
        },
    )
    // The first matching branch wins, and an explicit foregroundFailure outranks all of them.
    val foregroundWriteFailure = foregroundFailure ?: when {
        !settingsWritable ->
            "Не удалось подтвердить сохранение данных. Управление остановлено, чтобы сохранить прогресс."
        issue == "restored_from_backup" -> "Данные восстановлены из резервной копии. Включи помощник заново: старые перерывы не засчитываются."
        // Both codes map to one message.
        issue == "configuration_unqualified" || issue == "android_observation_not_certified" ->
            "Автоматический учёт на этом телефоне ещё не подтверждён. Настройки и полученные награды доступны; новые перерывы пока не засчитываются."

        // For example, effect_failed is transparent, so it yields null here and appears below as a
        // notice; an unrecognised code yields the generic failure.
        issue != null && issue !in TRANSPARENT_ISSUES ->
            "Помощник сообщил о сбое. Надёжный учёт недоступен; серия и награды сохранены."

        else -> null
    }
    // Without a display clock, the snapshot's lastTime is used.
    val coreState = runtime.presentation(displayNow ?: runtime.lastTime)
        .toUiState(
            platform = runtime.platform,
            helperEnabled = runtime.enabledIntent,
            availability = UiHostAvailability(
                settingsAvailable = settingsWritable,
                controlsAvailable = settingsWritable && !settingsPending,
                reason = foregroundWriteFailure,
                recoveryLabel = "Проверить доступность".takeIf { recoveryAvailable && settingsWritable },
            ),
            page = page,
        )
    // screenOffHint shows only while unseen and with the helper enabled.
    return coreState.copy(
        hostConnected = true,
        notificationState = notificationState,
        accessRequest = notificationAccess,
        warnBeforeDisable = warnings.warnBeforeDisable,
        warnBeforePause = warnings.warnBeforePause,
        screenOffHint = !screenOffHintSeen && runtime.enabledIntent,
        accessRows = access?.rows ?: emptyList(),
        accessHint = access?.let {
            "Отдых считается, только когда экран выключен."
        },
        accessInvite = access?.invite.takeUnless { accessInviteDismissed },
        settingsUnavailableReason = "Ждём подтверждения сохранения нового времени.".takeIf { settingsPending },
        notice = when {
            // A pending write outranks any issue notice; without a matching issue the core notice
            // stays.
            settingsPending ->
                "Сохраняем новое время. Следующее изменение станет доступно после подтверждения."
            issue == "policy_updated" ->
                "Правила учёта обновились. Прогресс сохранён, рабочий интервал начнётся заново — без наград за старую попытку."
            issue == "effect_failed" ->
                "Часть системных действий сейчас недоступна. Учёт продолжается, напоминания могут приходить с задержкой."
            issue == "backup_export_outdated" ->
                "Настройки и прогресс сохранены локально; системная резервная копия пока не обновлена."
            else -> coreState.notice
        },
    )
}
