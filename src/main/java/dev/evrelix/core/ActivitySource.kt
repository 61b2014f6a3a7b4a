/*
 * Switchable source that turns a poll at a given time into a ReducerInput.
 */
package dev.evrelix.core

interface ActivitySource {
  fun poll(processedAt: TimePoint): ReducerInput
  fun setEnabled(enabled: Boolean)
}
