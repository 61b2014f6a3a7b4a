/*
 * Defines every user intent the UI can send as one sealed type, so a when over it must handle each
 * case. Data objects carry no payload, and data classes carry the value to apply.
 */
package dev.evrelix.ui

sealed interface EvreLixUiAction {
    data class SetEnabled(val enabled: Boolean) : EvreLixUiAction
    data object PauseForThirtyMinutes : EvreLixUiAction
    data class SetTiming(val field: TimingField, val minutes: Int) : EvreLixUiAction
    data class SuppressStopWarning(val kind: StopWarningKind) : EvreLixUiAction
    data class Navigate(val page: EvreLixPage) : EvreLixUiAction
    data object RequestNotificationAccess : EvreLixUiAction
    data object OpenNotificationHelp : EvreLixUiAction
    data object DismissAccessInvite : EvreLixUiAction
    data object DismissScreenOffHint : EvreLixUiAction
    data object Recover : EvreLixUiAction
    data object RetryConnection : EvreLixUiAction
    data object DownloadMac : EvreLixUiAction
    data object RequestAccess : EvreLixUiAction
    /**
     * Unlike RequestAccess, this names which AccessRequestTarget to ask for.
     */
    data class RequestAccessTarget(val target: AccessRequestTarget) : EvreLixUiAction
}
