/*
 * Event payload that ends the segment with the given id, serialized under the name segment_end.
 */
package dev.evrelix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("segment_end")
data class SegmentEnd(val id: String) : EventPayload
