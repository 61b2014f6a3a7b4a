/*
 * Turns a release of the Escape key into a call to systemBack, unless a dialog is open.
 */
package dev.evrelix.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class EvreLixAppEscapeKeyHandler(
    private val dialogOpen: Boolean,
    private val systemBack: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Returning false leaves the event unconsumed for other handlers. Matching only KeyUp
        // fires once per press.
        if (event.key != Key.Escape || event.type != KeyEventType.KeyUp || dialogOpen) return false
        systemBack()
        return true
    }
}
