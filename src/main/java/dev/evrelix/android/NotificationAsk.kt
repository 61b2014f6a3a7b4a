/*
 * Notification request kind handed to notificationAccessRequest when building the UI state.
 */
package dev.evrelix.android

internal enum class NotificationAsk { NONE, PERMISSION, SETTINGS }
