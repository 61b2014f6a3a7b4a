/*
 * Title and body pair produced by NotificationCopy.
 */
package dev.evrelix.android.platform

data class NotificationText(val title: String, val text: String)
