package dev.evrelix.core

/** Source of the current time. */
interface Clock {
    /**
     * Reading time through this interface lets a fixed clock replace the real one.
     */
    fun now(): TimePoint
}
