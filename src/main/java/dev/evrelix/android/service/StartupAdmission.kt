/*
 * Groups one startup admission's values as an immutable data class.
 */
package dev.evrelix.android.service

data class StartupAdmission(
    val nonce: String,
    val generation: Long,
    val canonicalRevision: Long,
    val reason: AndroidLaunchReason,
    val deadlineMs: Long,
)
