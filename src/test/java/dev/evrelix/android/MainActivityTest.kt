package dev.evrelix.android

import android.app.NotificationManager
import android.content.Context
import dev.evrelix.android.service.EvreLixService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/** The jobs a person drives from the screen, from MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun started() = AppHarness().apply { advance(Duration.ofSeconds(3)) }
    private val countdown = Regex("\\d+:\\d\\d")

    private fun AppHarness.savedState() = File(app.noBackupFilesDir, "engine/state.json").readText()

    @Test
    fun `J1 open the app - strip, status card with countdown, next exercise and progress`() {
        val texts = started().texts()
        assertTrue(texts.any { it.startsWith("Помощник работает") })
        assertTrue("До перерыва" in texts)
        assertTrue(texts.any { countdown.matches(it) })
        assertTrue("Следующее упражнение" in texts)
        assertTrue("Твой прогресс" in texts)
    }

    @Test
    fun `J1 a second start shows the state that the first one saved`() {
        val first = started()
        first.click("Помощник")
        first.click("Выключить")
        first.close()
        val second = started()
        assertTrue(second.screen(), "Помощник выключен" in second.texts())
    }

    @Test
    @Config(qualifiers = "night")
    fun `J1 night mode composes`() {
        val app = started()
        assertTrue(isNight(app.activity.get().resources.configuration.uiMode))
        assertTrue("До перерыва" in app.texts())
    }

    @Test
    fun `J2 turning the helper off asks first, then is saved with its don't-warn choice`() {
        val app = started()
        val foreground = shadowOf(app.service)
        assertEquals(401, foreground.lastForegroundNotificationId)
        assertEquals("evrelix_service_v2", foreground.lastForegroundNotification.channelId)
        assertTrue(app.savedState().contains("\"enabledIntent\":true"))

        app.click("Помощник")
        assertTrue(app.screen(), "Выключить помощника?" in app.texts())
        app.click("Больше не предупреждать")
        app.click("Выключить")
        assertTrue("Помощник выключен" in app.texts())
        assertTrue(app.savedState().contains("\"enabledIntent\":false"))
        assertFalse(app.app.getSharedPreferences("evrelix_ui", Context.MODE_PRIVATE).getBoolean("warn_before_disable", true))
        assertTrue(foreground.isForegroundStopped)

        // On again: the activity asks for the foreground start, and off no longer asks.
        app.click("Помощник")
        app.advance(Duration.ofSeconds(3))
        assertFalse(shadowOf(app.service).isForegroundStopped)
        assertTrue("До перерыва" in app.texts())
        app.click("Помощник")
        assertFalse("Выключить помощника?" in app.texts())
        assertTrue("Помощник выключен" in app.texts())
    }

    @Test
    fun `J2 cancelling the warning keeps the helper on`() {
        val app = started()
        app.click("Помощник")
        app.click("Отмена")
        assertTrue("До перерыва" in app.texts())
        assertTrue(app.savedState().contains("\"enabledIntent\":true"))
    }

    @Test
    fun `J3 pause for thirty minutes, then counting resumes`() {
        val app = started()
        app.click("Пауза на 30 минут")
        assertTrue("Поставить на паузу на 30 минут?" in app.texts())
        app.click("Поставить на паузу")
        assertTrue(app.screen(), "Пауза на 30 минут" in app.texts())
        assertTrue("До включения помощника" in app.texts())
        assertTrue(app.savedState().contains("\"paused\""))

        app.advance(Duration.ofMinutes(30).plusSeconds(5))
        assertTrue(app.screen(), "До перерыва" in app.texts())
    }
}
