/*
 * Allows recovery only when a canonical revision is known and at least the admission's, startup is
 * enabled, and prerequisites hold.
 */
package dev.evrelix.android.service

object AndroidStartupRecoveryGate {
    fun allows(
        admission: StartupAdmission,
        canonicalRevision: Long?,
        enabled: Boolean,
        prerequisites: Boolean,
    ): Boolean = canonicalRevision != null && canonicalRevision >= admission.canonicalRevision && enabled && prerequisites
}
