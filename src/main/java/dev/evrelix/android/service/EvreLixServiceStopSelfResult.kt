/*
 * Exposes the service's stopSelfResult as an (Int) -> Boolean function value.
 */
package dev.evrelix.android.service

internal class EvreLixServiceStopSelfResult(
    private val service: EvreLixService,
) : (Int) -> Boolean {
    override fun invoke(id: Int): Boolean = service.stopSelfResult(id)
}
