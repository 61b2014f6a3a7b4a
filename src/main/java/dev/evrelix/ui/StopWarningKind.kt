/*
 * Distinguishes the two stop warnings, disabling and pausing, that SuppressStopWarning can name.
 */
package dev.evrelix.ui

enum class StopWarningKind { DISABLE, PAUSE }
