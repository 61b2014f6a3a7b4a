/*
 * Represents the outcome of decoding: a value that may have been migrated, an unsupported schema
 * version, or corrupt input.
 */
package dev.evrelix.core

sealed interface DecodeResult<out T> {
    data class Decoded<T>(val value: T, val migrated: Boolean = false) : DecodeResult<T>
    data class Unsupported(val schemaVersion: Int) : DecodeResult<Nothing>
    data class Corrupt(val reason: String) : DecodeResult<Nothing>
}
