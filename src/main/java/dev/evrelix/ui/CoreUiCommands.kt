/*
 * Maps a UI action to the core event it triggers, or returns null for actions handled only in the
 * UI. Timing edits become a full settings save.
 */
package dev.evrelix.ui

import dev.evrelix.core.EventPayload
import dev.evrelix.core.TimingSettings

/**
 * savedSettings must be current, because a timing change copies it and replaces only the edited
 * field.
 */
fun EvreLixUiAction.toCoreCommand(savedSettings: TimingSettings): EventPayload? = when (this) {

	is EvreLixUiAction.Navigate,
	EvreLixUiAction.RequestAccess,
	EvreLixUiAction.DismissScreenOffHint,
	EvreLixUiAction.DismissAccessInvite,
	EvreLixUiAction.RequestNotificationAccess,
	is EvreLixUiAction.RequestAccessTarget,
	EvreLixUiAction.OpenNotificationHelp,
	is EvreLixUiAction.SuppressStopWarning,
	EvreLixUiAction.RetryConnection,
	EvreLixUiAction.DownloadMac,
	-> null

	is EvreLixUiAction.SetEnabled ->
		if (enabled) EventPayload.Enable else EventPayload.Disable

	EvreLixUiAction.PauseForThirtyMinutes -> EventPayload.Pause

	EvreLixUiAction.Recover -> EventPayload.Recover

	is EvreLixUiAction.SetTiming ->
		if (minutes in field.minimum..field.maximum) {
			EventPayload.SaveSettings(
				when (field) {
					TimingField.WORK -> savedSettings.copy(workMinutes = minutes)
					TimingField.REST -> savedSettings.copy(restMinutes = minutes)
					TimingField.WINDOW -> savedSettings.copy(windowMinutes = minutes)
				}
			)
		} else {
			// Minutes outside the range (both bounds inclusive) send nothing rather than being
			// clamped.
			null
		}
}
