package dev.evrelix.android.service

/** Runs the service's owner session. */
internal suspend fun EvreLixService.startOwnerSession() {
    // Only forwards to ownSession.
    this.ownSession()
}
