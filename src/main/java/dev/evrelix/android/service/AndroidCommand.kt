/*
 * Commands accepted by AndroidController.command. ChangeTiming checks its value when it is
 * constructed.
 */
package dev.evrelix.android.service

import dev.evrelix.core.TimingSettings

sealed interface AndroidCommand {
    data object Enable : AndroidCommand
    data object Disable : AndroidCommand
    data object Pause : AndroidCommand
    data object Exit : AndroidCommand
    data object Recover : AndroidCommand
    data class SaveSettings(val settings: TimingSettings) : AndroidCommand
    data class ChangeTiming(val field: AndroidTimingField, val value: Int) : AndroidCommand {
        init {
            // WORK accepts 5 to 120 and every other field accepts 1 to 15. For example, WORK with
            // 3 makes require throw IllegalArgumentException.
            require(value in if (field == AndroidTimingField.WORK) 5..120 else 1..15)
        }
    }
}
