/*
 * Lists three timing settings, each pairing a display label with minimum and maximum bounds.
 */
package dev.evrelix.ui

enum class TimingField(
    val label: String,
    val minimum: Int,
    val maximum: Int,
) {
    WORK(label = "До напоминания", minimum = 5, maximum = 120),
    WINDOW(label = "Время на начало перерыва", minimum = 1, maximum = 15),
    REST(label = "Продолжительность отдыха", minimum = 1, maximum = 15),
}
