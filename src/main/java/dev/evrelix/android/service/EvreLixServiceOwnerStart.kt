package dev.evrelix.android.service

/** Runs the service's owner session. */
private suspend fun EvreLixService.startOwnerSession() {
    // Private to this file; it only forwards to ownSession.
    this.ownSession()
}
