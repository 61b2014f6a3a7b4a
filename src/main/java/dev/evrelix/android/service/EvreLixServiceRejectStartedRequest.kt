package dev.evrelix.android.service

/** Rejects the service's started request. */
internal class EvreLixServiceRejectStartedRequest(
    private val service: EvreLixService,
) : () -> Unit {
    /**
     * Adapts rejectStartedRequest to a no-argument function value.
     */
    override fun invoke() {
        service.rejectStartedRequest()
    }
}
