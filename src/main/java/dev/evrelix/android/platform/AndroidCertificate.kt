/*
 * Carries a health verdict, its source evidence, an optional reason and a baseline-ready flag.
 */
package dev.evrelix.android.platform

import dev.evrelix.core.SourceEvidence

internal data class AndroidCertificate(
    val healthy: Boolean,
    val evidence: List<SourceEvidence>,
    val reason: String?,
    val baselineReady: Boolean = false,
)
