/*
 * Three-level access status that drives row labels and buttons.
 */
package dev.evrelix.android

internal enum class AndroidAccessStatus {
    GRANTED,
    NOT_CONFIGURED,
    DENIED,
}
