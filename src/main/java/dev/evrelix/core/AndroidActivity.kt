/*
 * Serializable set of five activity states, from working and resting to ambiguous.
 */
package dev.evrelix.core

import kotlinx.serialization.Serializable

@Serializable
enum class AndroidActivity {
  WORKING,
  RESTING,
  INTENTIONAL_RETURN,
  AUTOMATIC_WAKE,
  AMBIGUOUS,
}
