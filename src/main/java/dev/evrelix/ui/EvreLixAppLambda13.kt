/*
 * Bundles fourteen captured values into an object that can be called as a two-argument function.
 * Each call forwards them, in constructor order, to evreLixAppLambda22, followed by the composer
 * and the integer it receives.
 */
package dev.evrelix.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import kotlin.jvm.functions.Function2

/**
 * The plain values stay as captured. dialogState and the three pending holders are MutableState
 * objects, so writes made through them are seen by later calls.
 */
class EvreLixAppLambda13(
    private val modifier: Modifier,
    private val dialogOpen: Boolean,
    private val onBack: () -> Unit,
    private val state: EvreLixUiState,
    private val onAction: (EvreLixUiAction) -> Unit,
    private val focusRequester: FocusRequester,
    private val onOpenSettings: () -> Unit,
    private val onDismiss: () -> Unit,
    private val dialogState: MutableState<Any?>,
    private val scrollState: ScrollState,
    private val onSetTiming: (TimingField) -> Unit,
    private val pendingField: MutableState<Any?>,
    private val pendingMinutes: MutableState<Any?>,
    private val pendingStop: MutableState<Any?>,
) : Function2<Any?, Any?, Any?> {
    /**
     * p1 must be a Composer and p2 an Int. A null or wrongly typed argument makes the cast throw
     * before evreLixAppLambda22 runs.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = evreLixAppLambda22(
        modifier,
        dialogOpen,
        onBack,
        state,
        onAction,
        focusRequester,
        onOpenSettings,
        onDismiss,
        dialogState,
        scrollState,
        onSetTiming,
        pendingField,
        pendingMinutes,
        pendingStop,
        p1 as Composer,
        p2 as Int,
    )
}
