package dev.evrelix.core

/** Keeps the last [max] entries of the set, in iteration order. */
internal fun <T> Set<T>.takeLastSet(max: Int): Set<T> {
    if (size <= max) return this
    // Example: {a, b, c} with max 2 keeps {b, c}.
    return toList().takeLast(max).toSet()
}
