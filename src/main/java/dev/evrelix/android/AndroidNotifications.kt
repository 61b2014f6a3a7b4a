/*
 * Turns Android notification facts into a UI state plus an ask, and turns that ask into the access
 * prompt, if any. The toUi result feeds notificationAccessRequest through its ask field. The same
 * file also builds and updates the stop-warning preferences.
 */
package dev.evrelix.android

import dev.evrelix.ui.AccessRequestTarget
import dev.evrelix.ui.AccessRequestUi
import dev.evrelix.ui.NotificationUiState
import dev.evrelix.ui.StopWarningKind

/**
 * Branches are checked top to bottom, so the first failing fact decides. If app notifications are
 * off system-wide, the result is DENIED even when permission is granted. A BLOCKED channel
 * outranks a MISSING one: reminder MISSING with finish BLOCKED gives DENIED, not UNKNOWN.
 */
internal fun AndroidNotificationFacts.toUi(): AndroidNotificationUi = when {
    !systemEnabled -> AndroidNotificationUi(NotificationUiState.DENIED, NotificationAsk.SETTINGS)
    // An ungranted permission that can still be requested asks again in the app; once it can't,
    // only settings can help.
    !permissionGranted && canAskPermissionAgain -> AndroidNotificationUi(NotificationUiState.NOT_DETERMINED, NotificationAsk.PERMISSION)
    !permissionGranted -> AndroidNotificationUi(NotificationUiState.DENIED, NotificationAsk.SETTINGS)
    reminderChannel == NotificationChannelHealth.BLOCKED || finishChannel == NotificationChannelHealth.BLOCKED -> {
        AndroidNotificationUi(NotificationUiState.DENIED, NotificationAsk.SETTINGS)
    }
    // A missing channel gives UNKNOWN with no ask, so the user is shown no prompt for it.
    reminderChannel == NotificationChannelHealth.MISSING || finishChannel == NotificationChannelHealth.MISSING -> {
        AndroidNotificationUi(NotificationUiState.UNKNOWN, NotificationAsk.NONE)
    }
    else -> AndroidNotificationUi(NotificationUiState.GRANTED, NotificationAsk.NONE)
}

/**
 * Both non-null asks target the notifications access request; only the wording differs.
 */
internal fun notificationAccessRequest(ask: NotificationAsk): AccessRequestUi? = when (ask) {
    NotificationAsk.NONE -> null
    NotificationAsk.PERMISSION -> AccessRequestUi(
        title = "Уведомления о перерывах",
        explanation = "Разреши уведомления, чтобы узнавать о начале и окончании отдыха без возвращения в приложение. Учёт работает и без них, но напоминания не появятся.",
        buttonLabel = "Разрешить уведомления",
        target = AccessRequestTarget.NOTIFICATIONS,
    )
    NotificationAsk.SETTINGS -> AccessRequestUi(
        title = "Уведомления отключены",
        explanation = "Проверь уведомления приложения в Android: без них напоминания не появятся. Учёт и награды от этого не зависят.",
        buttonLabel = "Открыть настройки уведомлений",
        target = AccessRequestTarget.NOTIFICATIONS,
    )
}

/**
 * Turns off only the warning for the given kind and keeps the other flag as it was.
 */
internal fun AndroidWarningPreferences.suppressing(kind: StopWarningKind): AndroidWarningPreferences = when (kind) {
    StopWarningKind.DISABLE -> copy(warnBeforeDisable = false)
    StopWarningKind.PAUSE -> copy(warnBeforePause = false)
}

/**
 * Only an explicit false turns a warning off; null counts as true, so unset preferences keep both
 * warnings on.
 */
internal fun warningPreferences(disableWarning: Boolean?, pauseWarning: Boolean?): AndroidWarningPreferences =
    AndroidWarningPreferences(warnBeforeDisable = disableWarning != false, warnBeforePause = pauseWarning != false)
