/*
 * Maps UI values to what is shown or stored. A timing field maps to its minutes in TimingUiValues,
 * and a break status maps to its Russian heading.
 */
@file:JvmName("EvreLixUiStateKt")

package dev.evrelix.ui

/**
 * Neither when has an else branch, so a new TimingField or BreakStatus case needs its own branch
 * here. For example, WINDOW returns windowMinutes.
 */
fun TimingUiValues.value(field: TimingField): Int = when (field) {
    TimingField.WORK -> workMinutes
    TimingField.WINDOW -> windowMinutes
    TimingField.REST -> restMinutes
}

fun BreakStatus.title(): String = when (this) {
    BreakStatus.OFF -> "Помощник выключен"
    BreakStatus.PAUSED -> "Пауза на 30 минут"
    BreakStatus.UNAVAILABLE -> "Проверяем учёт"
    BreakStatus.WORKING -> "До перерыва"
    BreakStatus.SELF_REST -> "Самостоятельный отдых"
    BreakStatus.REMINDER_PENDING -> "Отправляем напоминание"
    BreakStatus.PREPARING -> "Подготовься к перерыву"
    BreakStatus.WINDOW_OPEN -> "Пора отдохнуть"
    BreakStatus.RESPONSE_REST -> "Отдых продолжается"
    BreakStatus.WAITING_RETURN -> "Можно продолжать отдых"
}
