package dev.evrelix.android

import android.content.res.Configuration
import dev.evrelix.ui.EvreLixPage
import dev.evrelix.ui.EvreLixUiAction
import dev.evrelix.ui.EvreLixUiState
import dev.evrelix.ui.backAction

internal fun androidBackAction(page: EvreLixPage): EvreLixUiAction =
    EvreLixUiState(page = page).backAction()

/**
 * Unknown or null destinations give null, not a default page.
 */
internal fun pageForDestination(destination: String?): EvreLixPage? = when (destination) {
    "status" -> EvreLixPage.STATUS
    "badges" -> EvreLixPage.BADGES
    else -> null
}

/**
 * A dark theme gets light icons so they contrast with the bars. Both bars always share one tone.
 */
internal fun systemBarIcons(darkTheme: Boolean): SystemBarIcons = if (darkTheme) {
    SystemBarIcons(status = BarIconTone.LIGHT, navigation = BarIconTone.LIGHT)
} else {
    SystemBarIcons(status = BarIconTone.DARK, navigation = BarIconTone.DARK)
}

/**
 * Masks the other uiMode bits so only the night flag is compared.
 */
internal fun isNight(uiMode: Int): Boolean =
    (uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
