package dev.evrelix.android

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start: the app as Android starts it, with Robolectric as the device; prints the screen. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        println("== Перерыв для глаз: status screen ==\n" + AppHarness().screen())
    }
}
