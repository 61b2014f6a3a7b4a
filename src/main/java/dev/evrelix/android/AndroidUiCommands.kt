/*
 * Maps UI actions onto Android service commands and checks whether a timing change has been saved.
 * Actions that the service does not handle map to null.
 */
package dev.evrelix.android

import dev.evrelix.android.service.AndroidCommand
import dev.evrelix.android.service.AndroidTimingField
import dev.evrelix.core.TimingSettings
import dev.evrelix.ui.EvreLixUiAction
import dev.evrelix.ui.TimingField

/**
 * Returns null for every action that has no service command, so callers must handle the missing
 * command.
 */
internal fun EvreLixUiAction.toAndroidCommand(): AndroidCommand? = when (this) {
    is EvreLixUiAction.Navigate,
    EvreLixUiAction.RequestAccess,
    EvreLixUiAction.RequestNotificationAccess,
    is EvreLixUiAction.SuppressStopWarning,
    EvreLixUiAction.OpenNotificationHelp,
    is EvreLixUiAction.RequestAccessTarget,
    EvreLixUiAction.DismissScreenOffHint,
    EvreLixUiAction.DismissAccessInvite,
    EvreLixUiAction.RetryConnection,
    EvreLixUiAction.DownloadMac,
    -> null
    is EvreLixUiAction.SetEnabled -> if (enabled) AndroidCommand.Enable else AndroidCommand.Disable
    EvreLixUiAction.PauseForThirtyMinutes -> AndroidCommand.Pause
    EvreLixUiAction.Recover -> AndroidCommand.Recover
    is EvreLixUiAction.SetTiming -> if (minutes !in field.minimum..field.maximum) {
        null
    } else {
        AndroidCommand.ChangeTiming(
            field = when (field) {
                TimingField.WORK -> AndroidTimingField.WORK
                TimingField.WINDOW -> AndroidTimingField.WINDOW
                TimingField.REST -> AndroidTimingField.REST
            },
            value = minutes,
        )
    }
}

/**
 * True when the saved settings already hold this command's value for its field, for example when
 * the value equals saved.restMinutes for REST.
 */
internal fun AndroidCommand.ChangeTiming.isCommittedIn(saved: TimingSettings): Boolean =
    value == when (field) {
        AndroidTimingField.WORK -> saved.workMinutes
        AndroidTimingField.WINDOW -> saved.windowMinutes
        AndroidTimingField.REST -> saved.restMinutes
    }
