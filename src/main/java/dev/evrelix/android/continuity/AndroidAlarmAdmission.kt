/*
 * Result of admitting a fired alarm: the accepted deadline, or why it was ignored.
 */
package dev.evrelix.android.continuity

internal sealed interface AndroidAlarmAdmission {
    data class Accepted(val deadline: PersistedDeadline) : AndroidAlarmAdmission
    data class Ignored(val reason: String) : AndroidAlarmAdmission
}
