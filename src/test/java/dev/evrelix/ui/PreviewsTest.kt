/*
 * Renders the Compose design previews and app screens in a Robolectric activity and reads back
 * what they show. texts() hosts a composable and lets the main looper run. It then lays out the
 * single Compose root in the view tree and returns each text and content description from its
 * unmerged semantics nodes. The tests check those strings, or a composition local captured during
 * composition.
 */
package dev.evrelix.ui

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import dev.evrelix.ui.components.SurfaceCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Every design preview composes with its sample state. */
@RunWith(RobolectricTestRunner::class)
class PreviewsTest {
    /**
     * A depth-first walk that adds each view before its children and shares one output list across
     * the recursion.
     */
    private fun views(v: View, out: MutableList<View> = mutableListOf()): List<View> {
        out += v
        if (v is ViewGroup) for (i in 0 until v.childCount) views(v.getChildAt(i), out)
        return out
    }

    private fun texts(content: @androidx.compose.runtime.Composable () -> Unit): List<String> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent(content = content)
        // Three 20 ms idles of the main looper let composition and posted work settle before the
        // tree is read.
        repeat(3) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS) }
        // single() fails the test if the content produced no Compose root or more than one.
        val root = views(activity.window.decorView).filterIsInstance<RootForTest>().single()
        root.measureAndLayoutForTest()
        // With merging off each text stays separate, and one node may add several Text entries
        // plus its content descriptions.
        return root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false).flatMap {
            it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } +
                it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        }
    }

    @Test
    fun `every preview composes`() {
        // The previews are private, as the design tool reads them; their compiled form takes the composer.
        val previews = Class.forName("dev.evrelix.ui.EvreLixPreviewsKt").declaredMethods
            .filter { it.name.endsWith("Preview") && it.parameterTypes.contentEquals(arrayOf(Composer::class.java, Int::class.java)) }
            .onEach { it.isAccessible = true }
        // The exact count fails the test when a preview is added or dropped without updating it.
        assertEquals(37, previews.size)
        for (preview in previews) {
            // Static method, so the receiver is null; the current composer and 0 fill its two
            // parameters.
            val shown = texts { preview.invoke(null, currentComposer, 0) }
            val artwork = preview.name.contains("Artwork")
            // The artwork previews draw without text; every app preview shows its header.
            assertTrue("${preview.name} shows no header", artwork || shown.any { it == "Перерыв для глаз" || it == "Настройки" })
        }
        // The WORKING sample inside the full app must show 02:40; the callback does nothing.
        val working = texts { sampleState(BreakStatus.WORKING).let { EvreLixApp(it, {}) } }
        assertTrue(working.contains("02:40"))
        assertTrue(texts(EvreLixPreviewContent.appWorkingPreview).contains("120:00"))
        assertTrue(texts(EvreLixPreviewContent.settingsPreview).contains("Настройки"))
    }

    @Test
    fun `a card without its own content colour keeps the inherited one`() {
        var seen = Color.Unspecified
        texts {
            CompositionLocalProvider(LocalContentColor provides Color.Red) {
                // Passing only a background colour must not replace the content colour provided
                // from outside.
                SurfaceCard(Color.White) { seen = LocalContentColor.current }
            }
        }
        assertEquals(Color.Red, seen)
    }
}
