/*
 * Supplies ready-made composable lambdas that render the app, its mascot and the badge artwork
 * against sample state for previews.
 */
package dev.evrelix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.evrelix.ui.artwork.BadgeMedallion
import dev.evrelix.ui.artwork.Mascot
import dev.evrelix.ui.artwork.MascotPose

object EvreLixPreviewContent {
  @JvmField
  val mascotPreview: @Composable () -> Unit = {
    Mascot(MascotPose.Alert, Modifier.size(180.dp))
  }

  // Working state with a long countdown label
  @JvmField
  val appWorkingPreview: @Composable () -> Unit = {
    EvreLixApp(sampleState(BreakStatus.WORKING).copy(countdown = "120:00"), {})
  }

  /**
   * Baseline working-state app. The empty lambda drops every dispatched action, so the preview
   * stays static.
   */
  @JvmField
  val appPreview: @Composable () -> Unit = {
    EvreLixApp(sampleState(BreakStatus.WORKING), {})
  }

  /**
   * Shows one medallion per badge id, in enum order, laid out in a single row.
   */
  @JvmField
  val badgesPreview: @Composable () -> Unit = {
    Row(
      modifier = Modifier,
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
      content = {
        for (id in BadgeUiId.entries) {
          BadgeMedallion(id, 88.dp)
        }
      }
    )
  }

  /**
   * Uses the same sample state, switched to the settings page.
   */
  @JvmField
  val settingsPreview: @Composable () -> Unit = {
    EvreLixApp(sampleState(BreakStatus.WORKING).copy(page = EvreLixPage.SETTINGS), {})
  }
}
