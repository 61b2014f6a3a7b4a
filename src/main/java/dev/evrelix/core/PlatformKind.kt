/*
 * Serializable enum that tells Android and desktop platforms apart, encoded by constant name.
 */
package dev.evrelix.core

import kotlinx.serialization.Serializable

@Serializable
public enum class PlatformKind {
    ANDROID,
    DESKTOP,
}
