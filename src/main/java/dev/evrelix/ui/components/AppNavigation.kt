/*
 * Draws the app's top bar and its page tabs from flags the caller passes in; neither composable
 * keeps page state of its own. AppHeader picks the title, whether tabs show, and the settings
 * button's icon, spoken label and click target from one test: whether the page is SETTINGS. Tab
 * clicks leave as EvreLixUiAction.Navigate through onAction, while the settings button calls
 * openSettings or closeSettings directly. Focus return is a request and an acknowledgement: the
 * caller sets restoreFocus, and the header moves focus to the settings button, then calls
 * onFocusRestored so the caller can clear the flag.
 */
package dev.evrelix.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.evrelix.ui.EvreLixPage
import dev.evrelix.ui.EvreLixUiAction
import dev.evrelix.ui.Symbol
import dev.evrelix.ui.UiSymbol
import dev.evrelix.ui.theme.EvreLixDimens
import dev.evrelix.ui.theme.LocalEvreLixColors
import dev.evrelix.ui.theme.LocalEvreLixTypography

/**
 * The app header: the app name, the page tabs on wide layouts, and the settings button, which
 * closes the settings page when it is open. [focusRequester] sits on that button; when
 * [restoreFocus] is set the button takes focus again and [onFocusRestored] clears the request.
 */
@Composable
fun AppHeader(
    page: EvreLixPage,
    compact: Boolean,
    tight: Boolean,
    focusRequester: FocusRequester,
    restoreFocus: Boolean,
    onFocusRestored: () -> Unit,
    openSettings: () -> Unit,
    closeSettings: () -> Unit,
    onAction: (EvreLixUiAction) -> Unit,
) {
    val colors = LocalEvreLixColors.current
    val settingsOpen = page == EvreLixPage.SETTINGS
    // Keyed on restoreFocus, so the block runs again only when the flag changes; if it stayed
    // true, a later request would not refocus, which is why it must be cleared through
    // onFocusRestored.
    LaunchedEffect(restoreFocus) {
        if (restoreFocus) {
            // requestFocus throws when the requester is not yet attached to a composed node; the
            // failure is dropped so the acknowledgement below still runs.
            runCatching { focusRequester.requestFocus() }
            onFocusRestored()
        }
    }
    // Tight wins over compact for horizontal padding, so tight=true with compact=true gives
    // mainHorizontalTight; vertical padding follows compact alone.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .widthIn(max = EvreLixDimens.appWindowMax)
            .heightIn(min = EvreLixDimens.headerMinHeight)
            .padding(
                horizontal = if (tight) EvreLixDimens.mainHorizontalTight else if (compact) EvreLixDimens.mainHorizontalCompact else EvreLixDimens.mainHorizontal,
                vertical = if (compact) EvreLixDimens.headerCompactVertical else EvreLixDimens.headerVertical,
            ),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol(UiSymbol.EYES, Modifier.size(EvreLixDimens.symbolDefault), colors.primary)
        // weight(1f) gives the title the leftover width, which pushes the tabs and the settings
        // button to the end of the row.
        Text(
            text = if (settingsOpen) EvreLixPage.SETTINGS.title else "Перерыв для глаз",
            color = colors.ink,
            style = LocalEvreLixTypography.current.sectionTitle,
            modifier = Modifier.weight(1f),
        )
        // On compact layouts, and on the settings page, this header draws no tabs.
        if (!compact && !settingsOpen) MainNavigation(page, onAction, compact = false)
        // Remembered, so the button and its focus ring share one interaction source across
        // recompositions.
        val source = remember { MutableInteractionSource() }
        TextButton(
            onClick = if (settingsOpen) closeSettings else openSettings,
            interactionSource = source,
            modifier = Modifier
                .size(EvreLixDimens.iconTarget)
                .focusRequester(focusRequester)
                .evreLixFocusRing(source, circular = true)
                .semantics { contentDescription = if (settingsOpen) "Закрыть настройки" else EvreLixPage.SETTINGS.title },
        ) {
            Symbol(if (settingsOpen) UiSymbol.CLOSE else UiSymbol.SETTINGS, Modifier.size(EvreLixDimens.symbolSettings), colors.ink)
        }
    }
}

/** Tabs between the status and badges pages; the current page is marked selected. */
@Composable
fun MainNavigation(
    page: EvreLixPage,
    onAction: (EvreLixUiAction) -> Unit,
    compact: Boolean,
) {
    val colors = LocalEvreLixColors.current
    // Compact: full width, with the tabs spread evenly; wide: only as wide as the tabs, 4 dp
    // apart.
    Row(
        modifier = if (compact) Modifier.fillMaxWidth().padding(EvreLixDimens.tabContainerPadding) else Modifier,
        horizontalArrangement = if (compact) Arrangement.SpaceEvenly else Arrangement.spacedBy(4.dp),
    ) {
        // Only STATUS and BADGES get tabs; SETTINGS is opened from the header button.
        for ((target, symbol) in listOf(EvreLixPage.STATUS to UiSymbol.CLOCK, EvreLixPage.BADGES to UiSymbol.MEDAL)) {
            // current marks the tab as selected for accessibility, and it turns the icon primary
            // and the text ink instead of muted.
            val current = page == target
            TextButton(
                onClick = { onAction(EvreLixUiAction.Navigate(target)) },
                modifier = Modifier
                    .heightIn(min = EvreLixDimens.tabHeight)
                    .semantics { selected = current },
            ) {
                Symbol(symbol, Modifier.size(EvreLixDimens.symbolNavigation), if (current) colors.primary else colors.muted)
                Text(
                    text = target.title,
                    color = if (current) colors.ink else colors.muted,
                    style = if (compact) LocalEvreLixTypography.current.navCompact else LocalEvreLixTypography.current.nav,
                    modifier = Modifier.padding(start = 6.dp),
                )
            }
        }
    }
}
