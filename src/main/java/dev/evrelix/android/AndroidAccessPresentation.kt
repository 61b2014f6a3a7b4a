/*
 * Rows and the optional single invite produced by presentation().
 */
package dev.evrelix.android

import dev.evrelix.ui.AccessRequestUi
import dev.evrelix.ui.AccessRowUi

internal data class AndroidAccessPresentation(
    val rows: List<AccessRowUi>,
    val invite: AccessRequestUi?,
)
