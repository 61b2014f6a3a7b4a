/*
 * Holds a shared cancel label to place inside a button row.
 */
package dev.evrelix.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

object EvreLixAppLabels {
  @JvmField
  val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена")
  }
}
