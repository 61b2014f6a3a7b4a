/*
 * Manages the app's Android notifications: one ongoing foreground notice derived from the AppState
 * phase, and product notifications for break reminders and rest results. Construction creates the
 * three current channels and deletes older channel ids. Foreground updates go through
 * ForegroundNoticeState, and the system is notified only when it accepts the new notice. Posting a
 * product notification first clears earlier product notifications, then posts one tagged with
 * marker extras and scans active notifications for that exact post. The result of that scan goes
 * to the confirmation object. Top-level helpers hold the pure parts: phase-to-notice text, tag
 * filtering, request codes and pause-time formatting.
 */
package dev.evrelix.android.platform

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Bundle

import androidx.core.app.NotificationCompat

import dev.evrelix.android.MainActivity
import dev.evrelix.android.R
import dev.evrelix.core.AppState
import dev.evrelix.core.NotificationKind
import dev.evrelix.core.Notifier
import dev.evrelix.core.Phase
import dev.evrelix.core.PostOutcome
import dev.evrelix.core.PostRequest

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The state lambda defaults to returning null, and then post answers every non-reminder request
 * with NotPostedConfirmed.
 */
public class AndroidNotifier(
    private val context: Context,
    private val clock: AndroidClock,
    private val confirmation: AndroidPostConfirmation = UnqualifiedAndroidPost,
    private val state: () -> AppState? = { null },
) : Notifier {
    private val manager = context.getSystemService(NotificationManager::class.java)
    private val noticeState = ForegroundNoticeState()

    init {
        createChannel(SERVICE_CHANNEL, "Работа помощника", NotificationManager.IMPORTANCE_LOW, false)
        createChannel(REMINDER_CHANNEL, "Напоминания о перерыве", NotificationManager.IMPORTANCE_HIGH, true)
        createChannel(FINISH_CHANNEL, "Окончание отдыха", NotificationManager.IMPORTANCE_DEFAULT, true)
        // Each legacy deletion is wrapped separately, so a failure for one id neither stops the
        // others nor aborts construction.
        LEGACY_CHANNELS.forEach { runCatching { manager.deleteNotificationChannel(it) } }
    }

    // Alert channels get the default notification sound and vibration, and the service channel has
    // both turned off. Once a channel exists, Android keeps its user-visible settings, so later
    // calls with other values don't change them.
    private fun createChannel(id: String, name: String, importance: Int, alert: Boolean) {
        val channel = NotificationChannel(id, name, importance).apply {
            if (alert) {
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build(),
                )
                enableVibration(true)
            } else {
                setSound(null, null)
                enableVibration(false)
            }
        }
        manager.createNotificationChannel(channel)
    }

    public fun updateForeground(state: AppState?, restoring: Boolean = false) {
        // A null notice happens only for Phase.Off with a non-null state and no restore, in which
        // case whatever is already shown is left untouched.
        val notice = foregroundNotice(state, restoring, pausedUntilText(state)) ?: return
        if (noticeState.accept(notice)) {
            manager.notify(FOREGROUND_ID, notice(notice))
        }
    }

    public fun repostForeground(state: AppState?, restoring: Boolean = false) {
        // Clearing noticeState first means the following accept judges the notice without the
        // previous one recorded.
        noticeState.reset()
        updateForeground(state, restoring)
    }

    public fun available(): Boolean = try {
        // A channel that getNotificationChannel returns as null still counts as usable, since null
        // is not IMPORTANCE_NONE. Any RuntimeException from the manager is reported as
        // unavailable.
        manager.areNotificationsEnabled() && PRODUCT_CHANNELS.all { manager.getNotificationChannel(it)?.importance != NotificationManager.IMPORTANCE_NONE }
    } catch (e: RuntimeException) {
        false
    }

    // Never returns null: Phase.Off falls back to the restoring notice. The notice is recorded
    // through accept whatever accept returns.
    public fun foreground(state: AppState?, restoring: Boolean = false): Notification =
        (foregroundNotice(state, restoring, pausedUntilText(state)) ?: FOREGROUND_RESTORING)
            .also { noticeState.accept(it) }.let { notice(it) }

    private fun notice(notice: ForegroundNotice): Notification {
        val builder = notification(SERVICE_CHANNEL, notice.title, notice.text).setOngoing(true)
            .setOnlyAlertOnce(true).setSilent(true)
        // With a target, the shown time counts down to that UTC millisecond. Without one, no
        // timestamp is shown.
        notice.chronometerTargetUtc?.let { target ->
            builder.setUsesChronometer(true).setChronometerCountDown(true).setWhen(target).setShowWhen(true)
        } ?: builder.setShowWhen(false)
        return builder.build()
    }

    override suspend fun post(request: PostRequest): PostOutcome {
        if (!available()) return PostOutcome.NotPostedConfirmed

        val reminder = request.kind == NotificationKind.REMINDER
        val copy = if (reminder) {
            NotificationCopy.reminder(request.exerciseId)
        } else {
            // Result copy is built from live progress, so a missing state means nothing is posted.
            val currentState = state() ?: return PostOutcome.NotPostedConfirmed
            NotificationCopy.result(currentState.progress.total, currentState.progress.streak, currentState.lastResult?.bonus == true)
        }
        // Every product notification shares PRODUCT_ID and the tag prefix, so this leaves at most
        // the one posted next from this class.
        clearProductNotifications()
        // The epoch read here is stored in the extras and handed to confirmation along with a
        // second clock reading taken after the check.
        val before = clock.now()
        return try {
            manager.notify(
                tag(request.effectId),
                PRODUCT_ID,
                notification(
                    channel = if (reminder) REMINDER_CHANNEL else FINISH_CHANNEL,
                    title = copy.title,
                    text = copy.text,
                    destination = if (reminder) DESTINATION_STATUS else DESTINATION_BADGES,
                )
                    .addExtras(
                        Bundle().apply {
                            // Markers let the visibility check below match this exact post.
                            putString(EFFECT_MARKER, request.effectId)
                            putString(EPOCH_MARKER, before.epoch)
                        },
                    )
                    .build(),
            )
            // All four fields must match. For example, a notification for effect e1 left over from
            // epoch A does not count as visible when e1 is posted again in epoch B, because its
            // epoch extra differs.
            val visible = manager.activeNotifications.any {
                it.tag == tag(request.effectId) &&
                    it.id == PRODUCT_ID &&
                    it.notification.extras.getString(EFFECT_MARKER) == request.effectId &&
                    it.notification.extras.getString(EPOCH_MARKER) == before.epoch
            }
            confirmation.confirm(AndroidPostObservation(request, before, clock.now(), visible))
        } catch (e: RuntimeException) {
            // A failure in notify or in reading active notifications skips confirmation entirely.
            PostOutcome.Uncertain
        }
    }

    public suspend fun postProvenGapRest(state: AppState?) {
        if (!available()) return
        if (state == null) return
        val copy = NotificationCopy.gapResult(state.progress.total, state.progress.streak, state.lastResult?.bonus == true)
        clearProductNotifications()
        try {
            // The tag comes from lastTime.monotonicMs, so repeated gap posts for the same lastTime
            // replace one another.
            manager.notify(
                tag("gap:${state.lastTime.monotonicMs}"),
                PRODUCT_ID,
                notification(FINISH_CHANNEL, copy.title, copy.text, DESTINATION_BADGES).build(),
            )
        } catch (e: RuntimeException) {
            // Posting the gap result is best-effort.
        }
    }

    // notificationId is not used; the notification is found by tag and PRODUCT_ID alone.
    override suspend fun cancel(effectId: String, notificationId: String) {
        manager.cancel(tag(effectId), PRODUCT_ID)
    }

    public fun clearProductNotifications() {
        // The foreground notice is posted without a tag, so its null tag is filtered out and it is
        // never cancelled here.
        productNotificationTags(manager.activeNotifications.map { it.tag })
            .forEach { manager.cancel(it, PRODUCT_ID) }
    }

    private fun notification(channel: String, title: String, text: String, destination: String = DESTINATION_STATUS): NotificationCompat.Builder =
        NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_stat_evrelix)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(contentIntent(destination))
            .setAutoCancel(true)

    private fun contentIntent(destination: String): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            putExtra(EXTRA_DESTINATION, destination)
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity at the top receives the
            // intent instead of a new instance being created.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // PendingIntents that differ only in extras are treated as the same one, so a separate
        // request code per destination keeps FLAG_UPDATE_CURRENT from overwriting the other
        // destination: status gets 501 and badges gets 502.
        return PendingIntent.getActivity(
            context,
            requestCode(destination),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun requestCode(destination: String): Int = requestCodeFor(destination)

    private fun tag(effectId: String) = "$TAG_PREFIX$effectId"

    private fun pausedUntilText(state: AppState?): String? =
        (state?.phase as? Phase.Paused)?.resumeAt?.let { formatPauseUntil(it.utcMs, TimeZone.getDefault()) }

    public companion object {
        /**
         * FOREGROUND_ID differs from PRODUCT_ID, so cancelling product notifications can't remove
         * the ongoing notice.
         */
        public const val FOREGROUND_ID: Int = 401
        private const val PRODUCT_ID = 402
        private const val EFFECT_MARKER = "dev.evrelix.effect"
        private const val EPOCH_MARKER = "dev.evrelix.epoch"
        private const val SERVICE_CHANNEL = "evrelix_service_v2"
        public const val REMINDER_CHANNEL: String = "evrelix_reminders_v2"
        public const val FINISH_CHANNEL: String = "evrelix_rest_finished_v2"
        private val LEGACY_CHANNELS = listOf(
            "evrelix_service_v1",
            "evrelix_reminders_v1",
            "evrelix_rest_finished_v1",
        )
        public const val TAG_PREFIX: String = "evrelix:product:"
        public const val EXTRA_DESTINATION: String = "dev.evrelix.destination"
        public const val DESTINATION_STATUS: String = "status"
        public const val DESTINATION_BADGES: String = "badges"
        public const val REQUEST_STATUS: Int = 501
        public const val REQUEST_BADGES: Int = 502
        internal val PRODUCT_CHANNELS = listOf(REMINDER_CHANNEL, FINISH_CHANNEL)
    }
}

internal val FOREGROUND_RESTORING =
    ForegroundNotice(title = "Проверяем учёт…", text = "Это займёт несколько секунд")

internal fun foregroundNotice(
    state: AppState?,
    restoring: Boolean,
    pausedUntil: String?,
): ForegroundNotice? {
    // restoring takes precedence over any state, including Phase.Off.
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
 * Null tags are dropped and duplicates removed, so each tag is cancelled once.
 */
internal fun productNotificationTags(tags: List<String?>): List<String> =
    tags.filterNotNull().filter { it.startsWith(AndroidNotifier.TAG_PREFIX) }.distinct()

/**
 * Any destination other than badges, including an unknown one, maps to the status request code.
 */
internal fun requestCodeFor(destination: String): Int =
    if (destination == AndroidNotifier.DESTINATION_BADGES) {
        AndroidNotifier.REQUEST_BADGES
    } else {
        AndroidNotifier.REQUEST_STATUS
    }

/**
 * A new formatter is built on each call, producing 24-hour text in the caller's time zone; utcMs 0
 * in UTC formats as 00:00.
 */
internal fun formatPauseUntil(utcMs: Long, timeZone: TimeZone): String =
    SimpleDateFormat("HH:mm", Locale.getDefault())
        .apply { this.timeZone = timeZone }
        .format(Date(utcMs))
