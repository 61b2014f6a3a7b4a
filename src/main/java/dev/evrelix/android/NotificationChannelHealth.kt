/*
 * Channel state from channelHealth: present, never created, or importance none.
 */
package dev.evrelix.android

internal enum class NotificationChannelHealth { HEALTHY, MISSING, BLOCKED }
