/*
 * Interface that creates an AndroidSessionHost for an EngineSession, alongside a compile-time
 * PRODUCTION_QUALIFICATION flag.
 */
package dev.evrelix.android.service

import dev.evrelix.core.EngineSession

const val PRODUCTION_QUALIFICATION = true

interface AndroidHostFactory {
    fun create(
        session: EngineSession,
        localConfirmationRequired: Boolean,
    ): AndroidSessionHost
}
