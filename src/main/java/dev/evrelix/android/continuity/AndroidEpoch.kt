package dev.evrelix.android.continuity

/**
 * The clock epoch of this boot. Established carries its name, such as "boot:7"; Conservative
 * means none could be proven, so nothing is compared across the gap.
 */
sealed interface AndroidEpoch {
    data class Established(val value: String) : AndroidEpoch
    data object Conservative : AndroidEpoch
}
