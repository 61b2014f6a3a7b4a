package dev.evrelix.core

import kotlinx.serialization.Serializable

/**
 * Прогресс: чистое состояние с переходами. Бейдж держится в наборе, как только
 * порог его линии достигнут.
 */
@Serializable
public data class Progress(
    val total: Long = 0,
    val streak: Long = 0,
    val badges: Set<BadgeId> = emptySet(),
) {
    init {
        // Keeps the streak within the total and every badge backed by the total reaching its
        // threshold.
        require(total >= 0 && streak in 0..total)
        require(badges.all { total >= it.threshold })
    }

    /** Успех перерыва: сумма и серия растут, добавляются бейджи всех достигнутых порогов. */
    internal fun succeeded(): Progress {
        // Guards the increments below against overflow.
        check(total < Long.MAX_VALUE && streak < Long.MAX_VALUE)
        val nextTotal = total + 1
        val nextStreak = streak + 1
        // This may re-list badges already held. The set union drops the duplicates.
        val gained = BadgeId.ALL.filter { badgeId ->
            (if (badgeId.line == BadgeLine.TOTAL) nextTotal else nextStreak) >= badgeId.threshold
        }
        return Progress(nextTotal, nextStreak, badges + gained)
    }

    /** Пропуск или отложенное: серия рвётся, накопленное остаётся. */
    internal fun broken(): Progress = copy(streak = 0)
}
