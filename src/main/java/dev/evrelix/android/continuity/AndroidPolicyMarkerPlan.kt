/*
 * Result of AndroidPolicyMarker.plan: whether to rewrite the marker and whether to explain.
 */
package dev.evrelix.android.continuity

data class AndroidPolicyMarkerPlan(val write: Boolean, val explain: Boolean)
