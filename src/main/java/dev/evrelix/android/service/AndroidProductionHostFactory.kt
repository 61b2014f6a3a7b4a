/*
 * Default host factory. Each create builds an AndroidSessionHost with a new
 * AndroidObservationCertification for the production qualification. The session and the
 * confirmation flag are passed through unchanged.
 */
package dev.evrelix.android.service

import dev.evrelix.android.platform.AndroidObservationCertification
import dev.evrelix.android.platform.AndroidQualification
import dev.evrelix.core.EngineSession

internal object AndroidProductionHostFactory : AndroidHostFactory {
    internal val qualification = AndroidQualification.PRODUCTION

    /**
     * A new host and a new certification are built on every call; nothing is cached.
     */
    override fun create(session: EngineSession, localConfirmationRequired: Boolean): AndroidSessionHost =
        AndroidSessionHost(
            session = session,
            certification = AndroidObservationCertification(qualification),
            localConfirmationRequired = localConfirmationRequired,
        )
}
