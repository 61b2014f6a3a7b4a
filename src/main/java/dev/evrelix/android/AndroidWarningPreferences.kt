package dev.evrelix.android

/** Device-local warning preferences shown only on Android. */
data class AndroidWarningPreferences(
    val warnBeforeDisable: Boolean = true,
    val warnBeforePause: Boolean = true,
)
