/*
 * Renders the app's root screen from a caller-owned EvreLixUiState, sending user intents back
 * through onAction. Local Compose state holds what the caller's state does not: a scroll position
 * for each page, the page to return to from settings, whether header focus should be restored, and
 * which dialog is open. Actions from the status and settings screens pass through handleAction
 * first. It can hold a disable or pause request behind a confirmation dialog, or open the
 * notification help dialog, instead of forwarding the action. Back and Escape resolve through
 * backAction, and the layout is chosen from the width left after the safe-drawing insets.
 */
package dev.evrelix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.AlertDialog
import androidx.compose.material.Checkbox
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import dev.evrelix.ui.components.AppHeader
import dev.evrelix.ui.components.MainNavigation
import dev.evrelix.ui.components.NoticeBanner
import dev.evrelix.ui.components.NotificationHelpDialog
import dev.evrelix.ui.screens.BadgesScreen
import dev.evrelix.ui.screens.SettingsScreen
import dev.evrelix.ui.screens.StatusScreen
import dev.evrelix.ui.theme.EvreLixDimens
import dev.evrelix.ui.theme.EvreLixMaterialTheme
import dev.evrelix.ui.theme.compactWidth
import dev.evrelix.ui.theme.tightWidth
import dev.evrelix.ui.theme.twoColumnWidth

/**
 * Defaults to null, and EvreLixTheme passes the current value as the first argument to
 * EvreLixMaterialTheme, which decides what null or a Boolean means.
 */
public val LocalEvreLixDarkThemeOverride: ProvidableCompositionLocal<Boolean?> = staticCompositionLocalOf { null }

/**
 * The caller owns the state and applies actions; this function keeps only view-local state in
 * remember, so that state is lost when it leaves the composition.
 */
@Composable
public fun EvreLixApp(
    state: EvreLixUiState,
    onAction: (EvreLixUiAction) -> Unit,
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
): Unit {
    // Each page gets its own scroll state, so switching pages keeps every page's scroll position;
    // scrollState below picks the one for state.page.
    val statusScrollState = rememberScrollState()
    val settingsScrollState = rememberScrollState()
    val badgesScrollState = rememberScrollState()
    // Holds the last page other than SETTINGS; it is the target for closing settings and for Back
    // or Escape while on settings.
    var mainPage by remember { mutableStateOf(EvreLixPage.STATUS) }
    // Set to true before navigating back or closing settings, then passed to AppHeader along with
    // a callback that clears it once the header has used it.
    var restoreHeaderFocus by remember { mutableStateOf(false) }
    val initialFocusRequester = remember { FocusRequester() }
    val scrollState = when (state.page) {
        EvreLixPage.BADGES -> badgesScrollState
        EvreLixPage.SETTINGS -> settingsScrollState
        EvreLixPage.STATUS -> statusScrollState
    }
    // Records the current page before navigating, so that settings opened from BADGES close back
    // to BADGES rather than STATUS.
    val openSettings = {
        mainPage = state.page
        onAction(EvreLixUiAction.Navigate(EvreLixPage.SETTINGS))
    }
    val closeSettings = {
        restoreHeaderFocus = true
        onAction(EvreLixUiAction.Navigate(mainPage))
    }
    // Runs after each successful composition and keeps mainPage in step with page changes made
    // elsewhere, such as through MainNavigation; it is skipped on SETTINGS so the page settings
    // was opened from is not overwritten.
    SideEffect {
        if (state.page != EvreLixPage.SETTINGS) {
            mainPage = state.page
        }
    }
    var stopWarningKind by remember { mutableStateOf<StopWarningKind?>(null) }
    var showNotificationHelp by remember { mutableStateOf(false) }
    // Keyed on state.page, so the "don't warn again" choice resets to false whenever the page
    // changes.
    var suppressStopWarning by remember(state.page) { mutableStateOf(false) }
    // Passed to the Escape key handler, so that handler can tell whether a dialog is showing.
    val dialogOpen = showNotificationHelp || stopWarningKind != null
    // On STATUS, backAction returns null and the host's onBack runs; on any other page, header
    // focus is marked for restore and the navigation action is dispatched.
    val handleBack = {
        val action = state.backAction(mainPage)
        if (action == null) {
            onBack()
        } else {
            restoreHeaderFocus = true
            onAction(action)
        }
        Unit
    }
    // Stop actions may ask for confirmation first; the notification help opens a local dialog.
    val handleAction: (EvreLixUiAction) -> Unit = { action ->
        when {
            // Only a request to disable is intercepted, since SetEnabled(true) falls to else. The
            // dialog appears only while warnBeforeDisable is set; otherwise the action is
            // forwarded unchanged.
            action is EvreLixUiAction.SetEnabled && !action.enabled && state.warnBeforeDisable ->
                stopWarningKind = StopWarningKind.DISABLE
            action is EvreLixUiAction.PauseForThirtyMinutes && state.warnBeforePause ->
                stopWarningKind = StopWarningKind.PAUSE
            // Handled locally and never forwarded. AppHeader, NoticeBanner and MainNavigation
            // receive the raw onAction, so actions from them skip both this dialog and the stop
            // confirmation.
            action is EvreLixUiAction.OpenNotificationHelp -> showNotificationHelp = true
            else -> onAction(action)
        }
    }

    // The keyboard focus ring is turned on only for the desktop platform.
    EvreLixTheme(
        keyboardFocusRing = state.platform == UiPlatform.DESKTOP,
    ) {
        val background = MaterialTheme.colors.background
        // The background is drawn on the outer box, so it also covers the inset area that
        // safeDrawingPadding leaves outside the content.
        Box(
            modifier = modifier
                .fillMaxSize()
                .drawBehind { drawRect(background) }
                .onPreviewKeyEvent(EvreLixAppEscapeKeyHandler(dialogOpen, handleBack)),
        ) {
            BoxWithConstraints(
                modifier = Modifier.safeDrawingPadding(),
            ) {
                // Widths are measured inside the safe-drawing padding; in the padding choices
                // below, isTight is tested before isCompact, so the tight values win when both
                // hold.
                val isCompact = maxWidth < compactWidth
                val isTight = maxWidth < tightWidth
                val isTwoColumn = maxWidth >= twoColumnWidth
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                        AppHeader(
                            state.page,
                            isCompact,
                            isTight,
                            initialFocusRequester,
                            restoreHeaderFocus,
                            { restoreHeaderFocus = false },
                            openSettings,
                            closeSettings,
                            onAction,
                        )
                        // weight(1f) gives the scrolling area whatever height remains between the
                        // header and the optional bottom navigation.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                            contentAlignment = Alignment.TopCenter,
                        ) {
                            // Content is capped at contentMax and centred by the parent's
                            // TopCenter; the padding comes after verticalScroll, so it scrolls
                            // along with the content instead of staying fixed.
                            Column(
                                modifier = Modifier
                                    .widthIn(max = EvreLixDimens.contentMax)
                                    .fillMaxWidth()
                                    .verticalScroll(scrollState)
                                    .padding(
                                        horizontal = when {
                                            isTight -> EvreLixDimens.mainHorizontalTight
                                            isCompact -> EvreLixDimens.mainHorizontalCompact
                                            else -> EvreLixDimens.mainHorizontal
                                        },
                                    )
                                    .padding(
                                        top = when {
                                            isTight -> EvreLixDimens.mainTopTight
                                            isCompact -> EvreLixDimens.mainTopCompact
                                            else -> EvreLixDimens.mainTop
                                        },
                                        bottom = when {
                                            isTight -> EvreLixDimens.mainBottomTight
                                            isCompact -> EvreLixDimens.mainBottomCompact
                                            else -> EvreLixDimens.mainBottom
                                        },
                                    ),
                                verticalArrangement = Arrangement.spacedBy(20.dp),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // The notice banner is shown here only off the status page;
                                // StatusScreen receives the whole state instead.
                                if (state.page != EvreLixPage.STATUS) {
                                    state.notice?.let { notice ->
                                        NoticeBanner(
                                            text = notice,
                                            action = state.noticeAction,
                                            onAction = onAction,
                                        )
                                    }
                                }
                                when (state.page) {
                                    // BadgesScreen gets only the progress part of the state and no
                                    // action callback.
                                    EvreLixPage.BADGES -> BadgesScreen(
                                        state = state.progress,
                                        compact = isCompact,
                                        tight = isTight,
                                    )
                                    EvreLixPage.SETTINGS -> SettingsScreen(
                                        state = state,
                                        compact = isCompact,
                                        tight = isTight,
                                        onAction = handleAction,
                                    )
                                    EvreLixPage.STATUS -> StatusScreen(
                                        state = state,
                                        compact = isCompact,
                                        tight = isTight,
                                        twoColumns = isTwoColumn,
                                        onAction = handleAction,
                                    )
                                }
                                // Adds 8dp after the last screen, on top of the 20dp spacing from
                                // spacedBy, at the end of the scroll.
                                Spacer(Modifier.height(8.dp))
                            }
                        }
                        // The bottom navigation appears only at compact width and never on
                        // settings; wider layouts leave navigation to the header.
                        if (isCompact && state.page != EvreLixPage.SETTINGS) {
                            MainNavigation(
                                page = state.page,
                                onAction = onAction,
                                compact = true,
                            )
                        }
                }
            }
            // The second callback only closes the dialog; the third closes it and then asks the
            // caller for notification access.
            if (showNotificationHelp) {
                NotificationHelpDialog(
                    state.platform,
                    { showNotificationHelp = false },
                    {
                        showNotificationHelp = false
                        onAction(EvreLixUiAction.RequestNotificationAccess)
                    },
                )
            }
            // Confirm dispatches SuppressStopWarning first when the box is ticked, then the stop
            // action itself. It sends both through onAction rather than handleAction, so the
            // confirmed stop does not reopen this dialog.
            stopWarningKind?.let { kind ->
                StopConfirmationDialog(
                    kind = kind,
                    suppress = suppressStopWarning,
                    onSuppressChange = { suppressStopWarning = it },
                    onConfirm = {
                        stopWarningKind = null
                        if (suppressStopWarning) {
                            onAction(EvreLixUiAction.SuppressStopWarning(kind))
                        }
                        suppressStopWarning = false
                        onAction(
                            if (kind == StopWarningKind.DISABLE) EvreLixUiAction.SetEnabled(false)
                            else EvreLixUiAction.PauseForThirtyMinutes,
                        )
                    },
                    onDismiss = {
                        stopWarningKind = null
                        suppressStopWarning = false
                    },
                )
            }
        }
    }
}

/**
 * Uses a fresh default EvreLixUiState and a handler that drops every action, so only view-local
 * state such as open dialogs can change.
 */
@Composable
public fun EvreLixApp(modifier: Modifier = Modifier): Unit {
    val state = EvreLixUiState()
    // remember keeps the same no-op lambda instance across recompositions.
    val onAction = remember { { _: EvreLixUiAction -> } }
    EvreLixApp(state = state, onAction = onAction, modifier = modifier)
}

/**
 * Returns the action implied by a global Back/Escape gesture.
 *
 * The status screen yields no action, badges return to status, and settings return to [returnPage].
 */
public fun EvreLixUiState.backAction(
    returnPage: EvreLixPage = EvreLixPage.STATUS,
): EvreLixUiAction? = when (page) {
    EvreLixPage.STATUS -> null
    EvreLixPage.BADGES -> EvreLixUiAction.Navigate(EvreLixPage.STATUS)
    // When returnPage is not given, settings returns to STATUS; EvreLixApp passes mainPage
    // instead.
    EvreLixPage.SETTINGS -> EvreLixUiAction.Navigate(returnPage)
}

/**
 * Reads LocalEvreLixDarkThemeOverride where it is called, so a value provided above this point
 * decides the theme for content.
 */
@Composable
public fun EvreLixTheme(
    keyboardFocusRing: Boolean = false,
    content: @Composable () -> Unit,
) {
    EvreLixMaterialTheme(LocalEvreLixDarkThemeOverride.current, keyboardFocusRing, content)
}

/**
 * Holds no state of its own: the caller owns the checkbox value and clears it on confirm or
 * dismiss. The title and confirm label depend on kind, while the body text is the same for both
 * kinds.
 */
@Composable
private fun StopConfirmationDialog(
    kind: StopWarningKind,
    suppress: Boolean,
    onSuppressChange: (Boolean) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val isDisable = kind == StopWarningKind.DISABLE
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (isDisable) "Выключить помощника?" else "Поставить на паузу на 30 минут?") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "Текущая серия начнётся заново. Общий счёт и полученные награды сохранятся.",
                )
                // The whole row, label included, toggles the value with the checkbox role; the
                // Checkbox has a null onCheckedChange, so it does not handle clicks itself and the
                // row acts as a single toggle.
                Row(
                    modifier = Modifier.toggleable(
                        value = suppress,
                        role = Role.Checkbox,
                        onValueChange = onSuppressChange,
                    ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = suppress, onCheckedChange = null)
                    Text(
                        "Больше не предупреждать",
                        modifier = Modifier.padding(start = 4.dp),
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(if (isDisable) "Выключить" else "Поставить на паузу")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = EvreLixAppLabels.cancelLabel)
        },
    )
}
