/*
 * Turns a snapshot of AndroidAccessFacts into what the access settings screen shows: one row per
 * permission, plus at most one invite prompt. Each permission is first reduced to an
 * AndroidAccessStatus. That status sets both the row's label, through the private label(), and its
 * action button, which is null once access is granted. The notifications, exact alarm and battery
 * rows always appear, and the phone state row only when telephony is true. The invite is picked by
 * a fixed priority and never covers notifications.
 */
package dev.evrelix.android

import dev.evrelix.ui.AccessRequestTarget
import dev.evrelix.ui.AccessRequestUi
import dev.evrelix.ui.AccessRowUi
import dev.evrelix.ui.NotificationUiState

internal const val ANDROID_ACCESS_HINT =
    "Отдых считается, только когда экран выключен."

internal fun AndroidAccessFacts.presentation(): AndroidAccessPresentation {
    // NOT_DETERMINED and UNKNOWN both fall into NOT_CONFIGURED, so only an explicit DENIED leads
    // to the settings button.
    val notificationStatus = when (notifications.state) {
        NotificationUiState.GRANTED -> AndroidAccessStatus.GRANTED
        NotificationUiState.DENIED -> AndroidAccessStatus.DENIED
        NotificationUiState.NOT_DETERMINED,
        NotificationUiState.UNKNOWN -> AndroidAccessStatus.NOT_CONFIGURED
    }
    // A granted permission gets no button. An unasked one gets an in-app "Включить", and a denied
    // one is sent to system settings.
    val notificationActionLabel = when (notificationStatus) {
        AndroidAccessStatus.GRANTED -> null
        AndroidAccessStatus.NOT_CONFIGURED -> "Включить"
        AndroidAccessStatus.DENIED -> "Открыть настройки"
    }
    // granted is checked first. If not granted, canAskAgain picks between an in-app request and
    // settings. For example, granted=false and canAskAgain=false gives DENIED, labelled
    // "Запрещено", with "Открыть настройки".
    val phoneStatus = when {
        phoneState.granted -> AndroidAccessStatus.GRANTED
        phoneState.canAskAgain -> AndroidAccessStatus.NOT_CONFIGURED
        else -> AndroidAccessStatus.DENIED
    }
    // Rows are added in a fixed order: notifications, exact alarm, phone state (only with
    // telephony), then battery. That gives 4 rows, or 3 without telephony.
    val rows = buildList {
        add(
            AccessRowUi(
                target = AccessRequestTarget.NOTIFICATIONS,
                title = "Уведомления",
                status = notificationStatus.label(),
                explanation =
                    "Без них напоминания не появятся; учёт и награды от них не зависят.",
                actionLabel = notificationActionLabel,
            )
        )
        add(
            AccessRowUi(
                target = AccessRequestTarget.EXACT_ALARM,
                title = "Точные будильники",
                status = when (exactAlarmAllowed) {
                    true -> AndroidAccessStatus.GRANTED
                    false -> AndroidAccessStatus.NOT_CONFIGURED
                }.label(),
                explanation =
                    "Без доступа напоминание может прийти с задержкой.",
                actionLabel = if (exactAlarmAllowed) {
                    null
                } else {
                    "Открыть настройки"
                },
            )
        )
        // Without telephony there is no phone row, and the invite below also skips the phone
        // branch.
        if (telephony) {
            add(
                AccessRowUi(
                    target = AccessRequestTarget.PHONE_STATE,
                    title = "Состояние звонка",
                    status = phoneStatus.label(),
                    explanation =
                        "С ним входящий звонок не считается возвратом первые 30 секунд.",
                    actionLabel = when (phoneStatus) {
                        AndroidAccessStatus.GRANTED -> null
                        AndroidAccessStatus.NOT_CONFIGURED -> "Разрешить"
                        AndroidAccessStatus.DENIED -> "Открыть настройки"
                    },
                )
            )
        }
        add(
            AccessRowUi(
                target = AccessRequestTarget.BATTERY_OPTIMIZATION,
                title = "Экономия батареи",
                status = when (batteryExempt) {
                    true -> AndroidAccessStatus.GRANTED
                    false -> AndroidAccessStatus.NOT_CONFIGURED
                }.label(),
                explanation =
                    "Без исключения система может останавливать напоминания.",
                actionLabel = if (batteryExempt) {
                    null
                } else {
                    "Открыть настройки"
                },
            )
        )
    }
    // The first matching branch wins, giving the priority phone state, then exact alarm, then
    // battery. For example, phone granted with both exactAlarmAllowed and batteryExempt false
    // yields only the exact alarm invite. When all are satisfied, the invite is null.
    val invite = when {
        // GRANTED is excluded here, so the button is "Открыть настройки" for DENIED and
        // "Разрешить" for NOT_CONFIGURED, the same labels the phone row uses.
        telephony &&
            phoneStatus != AndroidAccessStatus.GRANTED ->
            AccessRequestUi(
                title = "Состояние звонка",
                explanation =
                    "Разреши, чтобы входящий звонок не считался возвратом первые 30 секунд.",
                buttonLabel = if (
                    phoneStatus == AndroidAccessStatus.DENIED
                ) {
                    "Открыть настройки"
                } else {
                    "Разрешить"
                },
                target = AccessRequestTarget.PHONE_STATE,
            )
        // This branch is reached only when the phone is absent or its permission is granted.
        !exactAlarmAllowed ->
            AccessRequestUi(
                title = "Точные будильники",
                explanation =
                    "Разреши, чтобы напоминания приходили вовремя при выключенном экране.",
                buttonLabel = "Открыть настройки",
                target = AccessRequestTarget.EXACT_ALARM,
            )
        // Battery is invited last, so it appears only once phone state and exact alarms are both
        // in order.
        !batteryExempt ->
            AccessRequestUi(
                title = "Экономия батареи",
                explanation =
                    "Разреши работу в фоне, чтобы система не останавливала напоминания.",
                buttonLabel = "Открыть настройки",
                target = AccessRequestTarget.BATTERY_OPTIMIZATION,
            )
        else -> null
    }
    return AndroidAccessPresentation(
        rows = rows,
        invite = invite,
    )
}

/**
 * Label text is shared by every row, so all three statuses read the same wherever they appear.
 */
private fun AndroidAccessStatus.label(): String = when (this) {
    AndroidAccessStatus.GRANTED -> "Разрешено"
    AndroidAccessStatus.NOT_CONFIGURED -> "Не настроено"
    AndroidAccessStatus.DENIED -> "Запрещено"
}
