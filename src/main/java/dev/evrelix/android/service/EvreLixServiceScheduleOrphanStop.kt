package dev.evrelix.android.service

/** Schedules the service's orphan stop. */
internal class EvreLixServiceScheduleOrphanStop(
    private val service: EvreLixService,
) : () -> Unit {
    /**
     * Adapts scheduleOrphanStop to a no-argument function value.
     */
    override fun invoke() {
        service.scheduleOrphanStop()
    }
}
