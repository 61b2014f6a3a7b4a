/*
 * Distinguishes the two platform kinds handled here: Android and desktop.
 */
package dev.evrelix.ui

enum class UiPlatform {
    ANDROID,
    DESKTOP,
}
