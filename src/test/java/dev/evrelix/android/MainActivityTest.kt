/*
 * Drives MainActivity end to end through AppHarness, which starts the service and the activity the
 * way Android would. Each test checks three things: what the Compose screen shows, what the engine
 * saves in noBackupFilesDir/engine/state.json, and which system screens or permission requests the
 * activity launches. Most tests begin with started(), so the service's first observation and the
 * first save are in place before anything is read. Every click lets device time pass, two seconds
 * by default, so the next assertion sees the service's answer; wait = Duration.ZERO keeps a
 * pending state on screen. Restart tests call close() and then build a new harness that reads back
 * what the first one saved.
 */
package dev.evrelix.android

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import android.content.Context
import dev.evrelix.android.service.EvreLixService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import java.io.File
import java.time.Duration

/** The jobs a person drives from the screen, from MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Three seconds of device time, stepped a second at a time, let the bound service publish and
     * save its first state before a test looks.
     */
    private fun started() = AppHarness().apply { advance(Duration.ofSeconds(3)) }
    /**
     * Matches a minutes:seconds countdown such as "45:00" or "120:00": any number of minute
     * digits, exactly two second digits.
     */
    private val countdown = Regex("\\d+:\\d\\d")

    /**
     * Raw JSON text; the tests match substrings, so they rely on exact key order and on no spaces,
     * e.g. "\"enabledIntent\":true".
     */
    private fun AppHarness.savedState() = File(app.noBackupFilesDir, "engine/state.json").readText()

    @Test
    fun `open the app - strip, status card with countdown, next exercise and progress`() {
        val texts = started().texts()
        assertTrue(texts.any { it.startsWith("Помощник работает") })
        assertTrue("До перерыва" in texts)
        assertTrue(texts.any { countdown.matches(it) })
        assertTrue("Следующее упражнение" in texts)
        assertTrue("Твой прогресс" in texts)
    }

    @Test
    fun `a second start shows the state that the first one saved`() {
        val first = started()
        // The first switch-off shows a warning, and «Выключить» confirms it; close() ends the
        // activity and the service before the second harness starts.
        first.click("Помощник")
        first.click("Выключить")
        first.close()
        val second = started()
        assertTrue(second.screen(), "Помощник выключен" in second.texts())
    }

    @Test
    @Config(qualifiers = "night")
    fun `night mode composes`() {
        val app = started()
        // Confirms that the night qualifier reached the activity's configuration before checking
        // that the status page still composed.
        assertTrue(isNight(app.activity.get().resources.configuration.uiMode))
        assertTrue("До перерыва" in app.texts())
    }

    @Test
    fun `turning the helper off asks first, then is saved with its don't-warn choice`() {
        val app = started()
        val foreground = shadowOf(app.service)
        assertEquals(401, foreground.lastForegroundNotificationId)
        assertEquals("evrelix_service_v2", foreground.lastForegroundNotification.channelId)
        assertTrue(app.savedState().contains("\"enabledIntent\":true"))

        // The first switch-off asks first; ticking the don't-warn box is stored in the evrelix_ui
        // preferences as warn_before_disable=false, which is checked below.
        app.click("Помощник")
        assertTrue(app.screen(), "Выключить помощника?" in app.texts())
        app.click("Больше не предупреждать")
        app.click("Выключить")
        assertTrue("Помощник выключен" in app.texts())
        assertTrue(app.savedState().contains("\"enabledIntent\":false"))
        assertFalse(app.app.getSharedPreferences("evrelix_ui", Context.MODE_PRIVATE).getBoolean("warn_before_disable", true))
        // Switching off also takes the service out of the foreground.
        assertTrue(foreground.isForegroundStopped)

        // On again: the activity asks for the foreground start, and off no longer asks.
        app.click("Помощник")
        app.advance(Duration.ofSeconds(3))
        assertFalse(shadowOf(app.service).isForegroundStopped)
        assertTrue("До перерыва" in app.texts())
        // Because the don't-warn choice was saved, this second switch-off goes straight to off
        // with no dialog.
        app.click("Помощник")
        assertFalse("Выключить помощника?" in app.texts())
        assertTrue("Помощник выключен" in app.texts())
    }

    @Test
    fun `cancelling the warning keeps the helper on`() {
        val app = started()
        app.click("Помощник")
        // Cancelling the dialog leaves the status page and the saved enabledIntent unchanged.
        app.click("Отмена")
        assertTrue("До перерыва" in app.texts())
        assertTrue(app.savedState().contains("\"enabledIntent\":true"))
    }

    @Test
    fun `pause for thirty minutes, then counting resumes`() {
        val app = started()
        app.click("Пауза на 30 минут")
        assertTrue("Поставить на паузу на 30 минут?" in app.texts())
        app.click("Поставить на паузу")
        assertTrue(app.screen(), "Пауза на 30 минут" in app.texts())
        assertTrue("До включения помощника" in app.texts())
        assertTrue(app.savedState().contains("\"paused\""))

        // Thirty minutes and five seconds of margin, stepped a second at a time, carry the pause
        // past its end so the work countdown returns.
        app.advance(Duration.ofMinutes(30).plusSeconds(5))
        assertTrue(app.screen(), "До перерыва" in app.texts())
    }

    @Test
    fun `the progress card leads to the badges page with its tiles`() {
        val app = started()
        assertTrue("Твой прогресс" in app.texts())
        app.click("All")
        val texts = app.texts()
        assertTrue("Твои награды" in texts)
        // A fresh start has no progress: totals of 0, and each of the 7 badge tiles is described
        // as not received.
        assertTrue("Всего 0 · Подряд 0 · Награды 0 из 7" in texts)
        assertTrue("Первый перерыв. Не получено, 0 из 1" in texts)
        assertEquals(7, texts.count { it.contains(". Не получено, ") })
    }

    @Test
    fun `timing changes show pending until saved, one at a time, and survive a restart`() {
        val app = started()
        app.click("Настройки")
        assertTrue("Между напоминаниями: 45 мин" in app.texts())
        // With no wait, the service has not confirmed the change yet, so the pending notice is
        // still on screen.
        app.click("Между напоминаниями: 45 мин", wait = Duration.ZERO)
        val pending = "Сохраняем новое время. Следующее изменение станет доступно после подтверждения."
        assertTrue(app.screen(), pending in app.texts())
        // A second change while the first is pending is not sent.
        app.slide("Время на начало", 9f)
        // After the slide's two seconds the first change is confirmed, and the saved window is
        // still 5, not 9, because the second change was never sent.
        assertTrue(app.screen(), "Сейчас: 30 мин. Со следующего интервала: 45 мин" in app.texts())
        assertFalse(pending in app.texts())
        assertTrue(app.savedState().contains("\"savedSettings\":{\"workMinutes\":45,\"windowMinutes\":5"))

        // Now that nothing is pending, the same window change is sent and saved.
        app.slide("Время на начало", 9f)
        assertTrue(app.savedState().contains("\"savedSettings\":{\"workMinutes\":45,\"windowMinutes\":9"))
        app.close()
        val again = started()
        again.click("Настройки")
        assertTrue("Время на начало: 10 мин" in again.texts())
        // After the restart the saved timing has become the active one.
        assertTrue(again.savedState().contains("\"activeSettings\":{\"workMinutes\":45,\"windowMinutes\":9"))
    }

    @Test
    fun `unwritable settings show the reason`() {
        // A plain file where the engine folder belongs means saving fails from the start; either
        // of two messages is accepted.
        val app = AppHarness(beforeStart = { File(it.noBackupFilesDir, "engine").writeText("not a folder") })
        app.advance(Duration.ofSeconds(3))
        app.click("Настройки")
        assertTrue(app.screen(), app.texts().any { it.startsWith("Сохранённые данные недоступны") || it.startsWith("Не удалось подтвердить сохранение") })
    }

    @Test
    fun `access rows launch their system screens one at a time and refresh on return and on broadcasts`() {
        // Telephony is reported present, so the call-state access row is shown.
        val app = AppHarness(beforeStart = { shadowOf(it.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true) })
        app.advance(Duration.ofSeconds(3))
        app.click("Настройки")
        val activity = shadowOf(app.activity.get())
        assertTrue("Состояние звонка" in app.texts())

        // Several rows share the «Открыть настройки» label; within picks the one whose sibling
        // carries the row title.
        app.click("Открыть настройки", within = "Экономия батареи")
        val battery = activity.nextStartedActivityForResult
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.intent.action)
        // Only one request at a time: the exact-alarm row launches nothing until the first returns.
        app.click("Открыть настройки", within = "Точные будильники")
        assertNull(activity.nextStartedActivityForResult)
        // The system's answer is set up before the result returns, so the refresh on return reads
        // battery optimisation as ignored.
        shadowOf(app.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.app.packageName, true)
        activity.receiveResult(battery.intent, Activity.RESULT_OK, null)
        app.settle()
        assertEquals("Разрешено", app.rowStatus("Экономия батареи"))

        // With exact alarms denied, the row offers the request; a cancelled result leaves it not
        // set up.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        app.click("Открыть настройки", within = "Точные будильники")
        val alarms = activity.nextStartedActivityForResult
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, alarms.intent.action)
        activity.receiveResult(alarms.intent, Activity.RESULT_CANCELED, null)
        app.settle()
        assertEquals("Не настроено", app.rowStatus("Точные будильники"))
        // Allowed later in the system settings: the broadcast refreshes the row.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        app.app.sendBroadcast(Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED))
        app.settle()
        assertEquals("Разрешено", app.rowStatus("Точные будильники"))

        app.click("Разрешить", within = "Состояние звонка")
        // The call-state row asks for the runtime permission itself instead of opening a settings
        // screen.
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE), activity.lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun `a denied notification permission leads to the help dialog and to the request card, which asks again`() {
        val app = started()
        app.click("Включить уведомления")
        val request = shadowOf(app.activity.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // Robolectric records permission requests but does not answer them, so the denial is fed
        // back by hand with the request's own code.
        app.activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        app.settle()
        app.click("Открыть настройки уведомлений")
        assertTrue(app.screen(), "Включить напоминания" in app.texts())
        app.click("Закрыть")
        assertFalse("Включить напоминания" in app.texts())

        // With the screen-off hint taken and the invite put off, the request card shows in their place.
        app.click("Понятно")
        // The invite does not show in every setup here, so it is put off only when present.
        if ("Позже" in app.texts()) app.click("Позже")
        // Either card title is accepted, and the button pressed matches the card that was found.
        val card = app.texts().first { it == "Уведомления отключены" || it == "Уведомления о перерывах" }
        app.click(if (card == "Уведомления отключены") "Открыть настройки уведомлений" else "Разрешить уведомления", within = card)
        val again = shadowOf(app.activity.get())
        // Passes if a new permission request was made or a settings screen was launched for a
        // result.
        assertTrue(again.lastRequestedPermission !== request || again.nextStartedActivityForResult != null)
    }

    @Test
    fun `the screen-off hint and the access invite are dismissed and stay dismissed`() {
        val app = AppHarness(beforeStart = { shadowOf(it.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true) })
        app.advance(Duration.ofSeconds(3))
        val hint = "На телефоне отдых считается, только когда экран выключен."
        assertTrue(hint in app.texts())
        app.click("Понятно")
        assertFalse(hint in app.texts())
        assertTrue(app.screen(), "Состояние звонка" in app.texts())
        app.click("Позже")
        assertFalse("Состояние звонка" in app.texts())
        // Recreating the activity must not bring either the hint or the invite back.
        app.activity.recreate()
        app.settle()
        assertFalse(hint in app.texts())
        assertFalse("Состояние звонка" in app.texts())
    }

    @Test
    fun `Retry after a lost binding binds again and the countdown returns`() {
        val app = started()
        // The one bound connection is told that the service disconnected; the countdown disappears
        // until «Повторить» binds again.
        shadowOf(app.app).boundServiceConnections.single().onServiceDisconnected(ComponentName(app.app, EvreLixService::class.java))
        app.settle()
        assertFalse(app.screen(), app.texts().any { countdown.matches(it) })
        app.click("Повторить")
        assertTrue(app.screen(), app.texts().any { countdown.matches(it) })
    }

    @Test
    fun `header, navigation and back move between pages`() {
        val app = started()
        app.click("Настройки")
        assertTrue("Доступы" in app.texts())
        app.click("Закрыть настройки")
        assertTrue("Твой прогресс" in app.texts())
        app.click("Награды")
        assertTrue("Твои награды" in app.texts())
        // The first back press goes from badges to status and keeps the activity; the second, from
        // status, finishes it.
        app.activity.get().onBackPressedDispatcher.onBackPressed()
        app.settle()
        assertTrue("Твой прогресс" in app.texts())
        assertFalse(app.activity.get().isFinishing)
        app.activity.get().onBackPressedDispatcher.onBackPressed()
        // No settle is needed, because finishing is marked as soon as the activity calls finish().
        assertTrue(app.activity.get().isFinishing)
    }

    @Test
    fun `the destination extra opens its page, on create and on a new intent, and the page survives recreation`() {
        val harness = AppHarness()
        // The first harness here supplies only launcherIntent; this one launches with the badges
        // destination.
        val app = AppHarness(harness.launcherIntent().putExtra("dev.evrelix.destination", "badges"))
        assertTrue("Твои награды" in app.texts())
        // An unknown destination value leaves the current page as it is.
        app.activity.newIntent(app.launcherIntent().putExtra("dev.evrelix.destination", "elsewhere"))
        app.settle()
        assertTrue("Твои награды" in app.texts())
        app.activity.recreate()
        app.settle()
        assertTrue("Твои награды" in app.texts())
        // A known value on a new intent does switch pages, back to status.
        app.activity.newIntent(app.launcherIntent().putExtra("dev.evrelix.destination", "status"))
        app.settle()
        assertTrue("Твой прогресс" in app.texts())
    }
}
