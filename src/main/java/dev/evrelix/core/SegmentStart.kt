/*
 * Serializable event payload for a segment start; polymorphic encoding tags it "segment_start".
 */
package dev.evrelix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("segment_start")
data class SegmentStart(val id: String) : EventPayload
