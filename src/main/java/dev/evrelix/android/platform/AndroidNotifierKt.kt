@file:JvmName("AndroidNotifierKt")

package dev.evrelix.android.platform

import dev.evrelix.core.AppState
import dev.evrelix.core.Phase

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal val FOREGROUND_RESTORING =
    ForegroundNotice(title = "Проверяем учёт…", text = "Это займёт несколько секунд")

/**
 * Returns null only for Phase.Off. Restoring or missing state always yields the restoring notice.
 */
internal fun foregroundNotice(
    state: AppState?,
    restoring: Boolean,
    pausedUntil: String?,
): ForegroundNotice? {
    if (restoring || state == null) return FOREGROUND_RESTORING
    return when (val phase = state.phase) {
        Phase.Off -> null
        is Phase.Working -> ForegroundNotice(
            title = "Помощник работает",
            text = "",
            chronometerTargetUtc = phase.intervalStart.utcMs + state.activeSettings.workMs,
        )
        is Phase.Reminder -> ForegroundNotice(
            title = "Помощник работает",
            text = "",
            chronometerTargetUtc = phase.openedAt.utcMs + state.activeSettings.windowMs,
        )
        is Phase.Paused -> ForegroundNotice(
            title = pausedUntil?.let { "Помощник на паузе до $it" } ?: "Помощник на паузе",
            text = "Напомним после",
        )
        is Phase.RestDone -> ForegroundNotice(
            title = "Помощник работает",
            text = "Отдых засчитан",
        )
        is Phase.Unavailable -> ForegroundNotice(
            title = "Учёт остановлен",
            text = "Открой приложение, чтобы продолжить",
        )
    }
}

/**
 * Untagged entries such as the ongoing notice drop out. distinct cancels each tag once.
 */
internal fun productNotificationTags(tags: List<String?>): List<String> =
    tags.filterNotNull().filter { it.startsWith(AndroidNotifier.TAG_PREFIX) }.distinct()

/**
 * Any destination other than badges maps to the status code.
 */
internal fun requestCodeFor(destination: String): Int =
    if (destination == AndroidNotifier.DESTINATION_BADGES) {
        AndroidNotifier.REQUEST_BADGES
    } else {
        AndroidNotifier.REQUEST_STATUS
    }

/**
 * A new formatter per call, since SimpleDateFormat is not thread-safe. For example, 0 in UTC gives
 * "00:00".
 */
internal fun formatPauseUntil(utcMs: Long, timeZone: TimeZone): String =
    SimpleDateFormat("HH:mm", Locale.getDefault())
        .apply { this.timeZone = timeZone }
        .format(Date(utcMs))
