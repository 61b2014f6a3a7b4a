/*
 * Each badge pairs a fixed Russian title with a description shown to the user.
 */
package dev.evrelix.ui

enum class BadgeUiId(val title: String, val description: String) {
    /**
     * TOTAL entries count the breaks taken after reminders.
     */
    TOTAL_1("Первый перерыв", "1 перерыв после напоминания"),
    TOTAL_5("Пять перерывов", "5 перерывов после напоминаний"),
    TOTAL_15("Пятнадцать перерывов", "15 перерывов после напоминаний"),
    TOTAL_100("Сто перерывов", "100 перерывов после напоминаний"),
    /**
     * STREAK entries count a consecutive series of breaks instead.
     */
    STREAK_5("Пять подряд", "Серия из 5 перерывов"),
    STREAK_15("Пятнадцать подряд", "Серия из 15 перерывов"),
    STREAK_30("Тридцать подряд", "Серия из 30 перерывов"),
}
