/*
 * Lists five startup cleanup states as plain constants with no behavior.
 */
package dev.evrelix.android.service

enum class StartedCleanup { NONE, PRESERVED, WAITING_FOR_LATEST, STOPPED, DESTROYED }
