/*
 * Holds work, window and rest minutes, defaulting to 30, 5 and 3.
 */
package dev.evrelix.ui

data class TimingUiValues(
    val workMinutes: Int = 30,
    val windowMinutes: Int = 5,
    val restMinutes: Int = 3,
)
