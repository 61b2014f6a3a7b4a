package dev.evrelix.android

import org.junit.Test
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start: the app as Android starts it, with Robolectric as the device; prints the screen. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // The helper certifies its observation for a few seconds before it starts counting.
        val app = AppHarness().apply { advance(Duration.ofSeconds(3)) }
        println("== Перерыв для глаз: status screen ==\n" + app.screen())
    }
}
