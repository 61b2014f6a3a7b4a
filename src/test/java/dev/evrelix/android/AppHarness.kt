package dev.evrelix.android

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.RuntimeEnvironment
import dev.evrelix.android.service.EvreLixService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * Plays the Android host's part for the app under Robolectric: creates the service, registers it
 * for binding, starts MainActivity from its launcher intent, delivers the service starts that the
 * app asks for, and reads the Compose screen.
 */
internal class AppHarness(launch: Intent? = null, beforeStart: (Application) -> Unit = {}, open: Boolean = true) {
    val app: Application = RuntimeEnvironment.getApplication()

    init {
        // A device counts its boots; alarms fire when the device clock reaches them.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 1)
        ShadowAlarmManager.setAutoSchedule(true)
        beforeStart(app)
    }

    /** The bound service; a harness that does not open the app leaves starts to the test. */
    lateinit var service: EvreLixService
    private var startId = 0
    /** The service starts delivered so far. */
    val delivered = mutableListOf<Intent>()
    lateinit var activity: ActivityController<MainActivity>

    init {
        if (open) {
            service = Robolectric.buildService(EvreLixService::class.java).create().get()
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, EvreLixService::class.java),
                service.onBind(Intent(app, EvreLixService::class.java)),
            )
            activity = Robolectric.buildActivity(MainActivity::class.java, launch ?: launcherIntent()).setup()
        }
        settle()
    }

    fun launcherIntent(): Intent =
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)

    /** Runs the main looper, the service's IO work and the starts the app asked for, until quiet. */
    fun settle(rounds: Int = 3) {
        repeat(rounds) {
            // Frames are drawn on the next vsync, so a little device time passes each round.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            quiet()
            draw()
        }
        quiet()
    }

    /** Lets time pass on the device clock a second at a time, as the service's ticks expect. */
    fun advance(duration: Duration, step: Duration = Duration.ofSeconds(1)) {
        var left = duration
        draw()
        while (!left.isNegative && !left.isZero) {
            val next = if (left < step) left else step
            ShadowLooper.idleMainLooper(next.toMillis(), TimeUnit.MILLISECONDS)
            left -= next
            quiet()
        }
        settle()
    }

    /** Waits, in real time, until the main looper and the IO workers have nothing left to run. */
    fun quiet() {
        var calm = 0
        var polls = 0
        while (calm < 3 && polls++ < 5_000) {
            ShadowLooper.idleMainLooper()
            deliverStarts()
            calm = if (ioBusy() || !shadowOf(Looper.getMainLooper()).isIdle) 0 else calm + 1
            Thread.sleep(1)
        }
    }

    private fun ioBusy() = Thread.getAllStackTraces().keys.any {
        (it.name.startsWith("DefaultDispatcher-worker") || it.name.startsWith("EvreLix-")) && it.state == Thread.State.RUNNABLE
    }

    /** What the device's frame does: measure and lay out the invalidated Compose tree. */
    fun draw() {
        if (!this::activity.isInitialized) return
        roots().forEach { it.measureAndLayoutForTest() }
        ShadowLooper.idleMainLooper()
    }

    fun deliverStarts() {
        while (this::service.isInitialized) {
            val intent = shadowOf(app).nextStartedService ?: return
            if (intent.component?.className == EvreLixService::class.java.name) {
                delivered += intent
                service.onStartCommand(intent, 0, ++startId)
            }
        }
    }

    private fun views(v: View, out: MutableList<View> = mutableListOf()): List<View> {
        out += v
        if (v is ViewGroup) for (i in 0 until v.childCount) views(v.getChildAt(i), out)
        return out
    }

    /** The activity's window and every dialog shown over it. */
    private fun roots(): List<RootForTest> = if (!this::activity.isInitialized) emptyList() else
        (listOf(activity.get().window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
            .flatMap { views(it) }.filterIsInstance<RootForTest>()

    fun nodes(): List<SemanticsNode> {
        draw()
        return roots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }
    }

    fun texts(): List<String> = nodes().flatMap { textOf(it) }

    fun screen(): String = texts().joinToString("\n")

    /** Clicks the clickable node whose own text, or whose children's, is [label]; in the group titled [within], if given. */
    fun click(label: String, wait: Duration = Duration.ofSeconds(2), within: String? = null) {
        val clickable = nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .filter { within == null || it.parent?.children.orEmpty().any { sibling -> within in textOf(sibling) } }
        val node = clickable.firstOrNull { label in textOf(it) }
            ?: clickable.firstOrNull { node -> node.children.any { label in textOf(it) } }
            ?: error("no clickable \"$label\" in:\n${screen()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        // The service takes a command once its observation covers it, about a second later.
        advance(wait)
    }

    /** Whether the control labelled [label] takes clicks. */
    fun enabled(label: String): Boolean {
        val node = nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .first { label in textOf(it) || it.children.any { child -> label in textOf(child) } }
        return node.config.getOrNull(SemanticsProperties.Disabled) == null
    }

    /** The status shown beside an access row's title. */
    fun rowStatus(title: String): String {
        val texts = texts()
        return texts[texts.indexOf(title) + 1]
    }

    /** Moves the slider described as [label] to [value]. */
    fun slide(label: String, value: Float) {
        val node = nodes().first { label in textOf(it) && it.config.getOrNull(SemanticsActions.SetProgress) != null }
        node.config[SemanticsActions.SetProgress].action!!.invoke(value)
        advance(Duration.ofSeconds(2))
    }

    private fun textOf(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Ends the activity and the service, as Android does when the app goes away. */
    fun close() {
        if (this::activity.isInitialized) activity.pause().stop().destroy()
        if (this::service.isInitialized) service.onDestroy()
        settle()
    }
}
