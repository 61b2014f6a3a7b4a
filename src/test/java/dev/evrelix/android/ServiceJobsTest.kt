/*
 * Exercises EvreLixService from the calls Android makes into it: passing device time, screen and
 * user-present broadcasts, call state, the deadline alarm, boot and package-replaced broadcasts,
 * and sticky restarts. Each test checks the notifications the service posts, the alarms it
 * schedules, and the JSON it keeps in noBackupFilesDir/engine/state.json and
 * filesDir/durable/state.json. started() grants the notification and phone-state permissions and
 * sets up one subscription before the app opens. The boot and update tests close one harness, then
 * build another with open = false that only runs loopers. The service is then started by hand from
 * the intent the app asked for.
 */
package dev.evrelix.android

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import dev.evrelix.android.continuity.AndroidPendingAlarm
import dev.evrelix.android.continuity.PersistedDeadline
import dev.evrelix.android.service.EvreLixService
import dev.evrelix.core.DeadlineKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.io.File
import java.time.Duration

/** The service's own jobs, from where Android calls them: time, broadcasts, alarms, restarts. */
@RunWith(RobolectricTestRunner::class)
class ServiceJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private fun canonical() = File(app.noBackupFilesDir, "engine/state.json").readText()

    /**
     * grant sets only the telephony feature flag; the permissions are granted either way.
     */
    private fun started(grant: Boolean = true) = AppHarness(beforeStart = {
        shadowOf(it).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE)
        shadowOf(it.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, grant)
        // One SIM, whose calls the phone reports.
        shadowOf(it.getSystemService(SubscriptionManager::class.java))
            .setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo())
        val phone = it.getSystemService(TelephonyManager::class.java)
        shadowOf(phone).setTelephonyManagerForSubscriptionId(1, phone)
    }).apply { advance(Duration.ofSeconds(3)) }

    /**
     * The interactive flag is set before the broadcast, so a receiver that reads isInteractive
     * sees the same value; turning on also sends USER_PRESENT, as an unlock does.
     */
    private fun screen(on: Boolean) {
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(on)
        app.sendBroadcast(Intent(if (on) Intent.ACTION_SCREEN_ON else Intent.ACTION_SCREEN_OFF))
        if (on) app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
    }

    /**
     * The active notification with id 402, or null when there is none; in these tests the reminder
     * and the rest-finished post both appear under that id.
     */
    private fun product(): Notification? =
        notifications.activeNotifications.firstOrNull { it.id == 402 }?.notification

    /**
     * The destination extra of the intent that tapping the notification would send to
     * MainActivity.
     */
    private fun destination(notification: Notification) =
        shadowOf(notification.contentIntent).savedIntent.getStringExtra("dev.evrelix.destination")

    /** Short timing, applied from a new work interval: saved in Settings, then the helper off and on. */
    private fun AppHarness.shortTiming() {
        click("Настройки")
        slide("Между напоминаниями", 5f)
        slide("Время на начало", 1f)
        slide("Длительность отдыха", 1f)
        click("Закрыть настройки")
        // «Выключить» confirms the warning that the first switch-off shows; turning the helper
        // back on starts a new work interval.
        click("Помощник")
        click("Выключить")
        click("Помощник")
        advance(Duration.ofSeconds(3))
    }

    @Test
    fun `break cycle - reminder, rest with the screen off, rest finished, then a missed window`() {
        val app = started()
        app.shortTiming()
        assertTrue(app.screen(), "До перерыва" in app.texts())

        // Five minutes of work, the short timing, bring the reminder.
        app.advance(Duration.ofMinutes(5))
        val reminder = product()!!
        assertEquals("evrelix_reminders_v2", reminder.channelId)
        assertEquals("status", destination(reminder))
        assertTrue(app.screen(), "Подготовься к перерыву" in app.texts())
        assertTrue("Посмотри вдаль" in app.texts())
        // The post was acknowledged: nothing is left waiting in the outbox.
        assertTrue(canonical().contains("\"outbox\":[]"))

        // Turning the screen off during the one-minute window starts the rest; 65 seconds covers
        // the one-minute rest plus a margin.
        screen(on = false)
        app.advance(Duration.ofSeconds(65))
        val finished = product()!!
        assertEquals("evrelix_rest_finished_v2", finished.channelId)
        assertEquals("badges", destination(finished))
        assertTrue(canonical().contains("\"progress\":{\"total\":1,\"streak\":1"))
        // Opening the notification's own intent shows the badges page, where the first badge now
        // reads received.
        app.activity.newIntent(shadowOf(finished.contentIntent).savedIntent)
        app.settle()
        assertTrue("Первый перерыв. Получено" in app.texts())
        assertTrue(app.texts().any { it.endsWith(". Не получено, 1 из 5") })

        // With the screen left on, the next reminder comes after 5 minutes; 70 seconds later the
        // window has passed unused. The post is withdrawn, the outcome is MISSED, and the streak
        // drops to 0 while the total stays 1.
        screen(on = true)
        app.advance(Duration.ofMinutes(5))
        assertEquals("evrelix_reminders_v2", product()!!.channelId)
        app.advance(Duration.ofSeconds(70))
        assertNull(product())
        assertTrue(canonical().contains("\"outcome\":\"MISSED\""))
        assertTrue(canonical().contains("\"progress\":{\"total\":1,\"streak\":0"))
    }

    @Test
    fun `the deadline alarm is exact when allowed, starts the service once and ends the pause`() {
        // With exact alarms allowed, the pause deadline is scheduled with a zero window.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val app = started()
        app.click("Пауза на 30 минут")
        app.click("Поставить на паузу")
        val alarms = shadowOf(app.app.getSystemService(AlarmManager::class.java))
        val pause = alarms.scheduledAlarms.single()
        assertEquals(0L, pause.windowLengthMs)
        // The pending deadline is also written to continuity/deadlines.txt, starting with its
        // kind.
        assertTrue(File(app.app.noBackupFilesDir, "continuity/deadlines.txt").readText().startsWith("PAUSE|"))

        // Exact alarms withdrawn: the next deadline is set inexact.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        // The intent the pause alarm carries, kept so it can be replayed below.
        val alarm = shadowOf(pause.operation).savedIntent
        app.advance(Duration.ofMinutes(30).plusSeconds(2))
        // single: the deadline start was delivered exactly once, and it carries a nonce.
        val deadline = app.delivered.single { it.action == "dev.evrelix.action.DEADLINE" }
        assertNotNull(deadline.getStringExtra("dev.evrelix.alarm.nonce"))
        assertTrue(app.screen(), "До перерыва" in app.texts())
        // The next deadline, scheduled after exact alarms were withdrawn, gets a non-zero window.
        assertTrue(alarms.scheduledAlarms.single().windowLengthMs != 0L)

        // The same alarm again is not processed twice.
        val starts = app.delivered.size
        // Replaying the fired alarm's intent delivers no new service start.
        app.app.sendBroadcast(alarm)
        app.settle()
        assertEquals(starts, app.delivered.size)

        // A stale nonce leaves the pending slot to the start that it belongs to.
        val slot = AndroidPendingAlarm(File(app.app.noBackupFilesDir, "continuity/pending-alarm.txt"))
        val due = PersistedDeadline(DeadlineKind.PAUSE, 1, 1, "epoch", 5, 6)
        slot.write(due, "fresh")
        // The wrong nonce gets null and leaves the entry in place; the matching nonce then takes
        // it.
        assertNull(slot.consume("stale"))
        assertEquals(due, slot.consume("fresh"))
    }

    @Test
    fun `boot starts the service in the foreground when enabled, and a sticky restart is confirmed`() {
        started().close()
        // A full run has saved the enabled state; this harness only runs loopers, with no activity
        // or bound service.
        val host = AppHarness(open = false)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        host.settle()
        val start = shadowOf(app).nextStartedService
        // The boot start carries the startup admission extra; a service built from that intent
        // must go to the foreground.
        assertTrue(start.hasExtra("dev.evrelix.startup.admission"))
        val booted = Robolectric.buildService(EvreLixService::class.java, start).create().startCommand(0, 1).get()
        host.settle()
        assertEquals(401, shadowOf(booted).lastForegroundNotificationId)
        booted.onDestroy()
        host.settle()

        // The system restarts a sticky service with no intent; the restart confirms itself.
        val restarted = Robolectric.buildService(EvreLixService::class.java).create().get()
        // The system restarts a sticky service with a null intent and START_FLAG_RETRY; the
        // confirmation start it asks for is polled across up to 200 single settle rounds.
        restarted.onStartCommand(null, Service.START_FLAG_RETRY, 1)
        var confirm: Intent? = null
        repeat(200) {
            host.settle(1)
            confirm = confirm ?: shadowOf(app).nextStartedService?.takeIf { it.action == "dev.evrelix.startup.CONFIRM_STICKY" }
        }
        assertNotNull(confirm)
        assertEquals(Service.START_STICKY, restarted.onStartCommand(confirm, 0, 2))
    }

    @Test
    fun `nothing starts after an update when the saved state is off`() {
        val first = started()
        first.click("Помощник")
        first.click("Выключить")
        first.close()
        val host = AppHarness(open = false)
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        host.settle()
        // With the saved state off, a package update requests no service start.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun `screen and call state reach the engine while on, and observation stops when off`() {
        val app = started()
        // presentSince is an object while the screen is on and null while it is off.
        assertTrue(canonical().contains("\"presentSince\":{"))
        screen(on = false)
        app.advance(Duration.ofSeconds(3))
        assertTrue(canonical().contains("\"presentSince\":null"))
        screen(on = true)
        app.advance(Duration.ofSeconds(3))
        assertTrue(canonical().contains("\"presentSince\":{"))

        // A call rings with the screen off; the screen coming on for it is not a return.
        screen(on = false)
        app.advance(Duration.ofSeconds(3))
        // The call rings while the screen is off; only then does the screen come on.
        shadowOf(app.app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_RINGING)
        screen(on = true)
        app.advance(Duration.ofSeconds(3))
        assertTrue(canonical().contains("\"incomingCallSince\":{"))
        // Picking the phone up during the call is not a return: the rest clock keeps running.
        assertTrue(canonical().contains("\"callPresenceSince\":{"))

        // Screen receivers are registered while the helper is on and removed once it is switched
        // off.
        assertTrue(shadowOf(app.app).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF) })
        app.click("Помощник")
        app.click("Выключить")
        assertFalse(shadowOf(app.app).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF) })
    }

    @Test
    fun `a restored backup copy is detected and offered for recovery`() {
        started().close()
        // A finished run leaves a durable copy in filesDir; with the engine folder deleted, the
        // next start finds only that copy and offers it.
        assertTrue(File(app.filesDir, "durable/state.json").exists())
        File(app.noBackupFilesDir, "engine").deleteRecursively()
        val restored = started()
        restored.click("Подробности")
        assertTrue(restored.screen(), restored.texts().any { it.startsWith("Данные восстановлены из резервной копии") })
        restored.click("Продолжить")
        restored.advance(Duration.ofSeconds(3))
        assertTrue(restored.screen(), "До перерыва" in restored.texts())
    }

    @Test
    fun `a store that fails to commit stops control and keeps the saved progress`() {
        val app = started()
        val progress = Regex("\"progress\":\\{[^}]*\\}")
        // The durable progress object, captured before storage fails, must be unchanged after the
        // failed pause.
        val saved = progress.find(File(app.app.filesDir, "durable/state.json").readText())!!.value
        // The device's storage fails: the engine folder is gone and a file stands in its place.
        File(app.app.noBackupFilesDir, "engine").deleteRecursively()
        File(app.app.noBackupFilesDir, "engine").writeText("")
        // The pause cannot be committed, so the details show the commit failure.
        app.click("Пауза на 30 минут")
        app.click("Поставить на паузу")
        app.click("Подробности")
        assertTrue(app.screen(), app.texts().any { it.startsWith("Не удалось подтвердить сохранение данных") })
        // After the failed commit, the toggle and the pause button stop taking clicks.
        assertFalse(app.enabled("Помощник"))
        assertFalse(app.enabled("Пауза на 30 минут"))
        assertEquals(saved, progress.find(File(app.app.filesDir, "durable/state.json").readText())!!.value)
    }
}
