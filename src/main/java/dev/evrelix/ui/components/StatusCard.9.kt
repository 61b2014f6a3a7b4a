package dev.evrelix.ui.components

import dev.evrelix.ui.BreakStatus
import dev.evrelix.ui.EvreLixUiState
import dev.evrelix.ui.UiPlatform
import kotlin.math.ceil

// Helpers that build the status text, warning, progress value and meter label for the status card,
// plus the minute-threshold helpers they use.
private fun statusInstruction(state: EvreLixUiState): String {
    // Checked before the status, so every status shows this text while the host is not connected.
    if (!state.hostConnected) return "Учёт ещё не подключён."

    return when (state.status) {
        BreakStatus.OFF ->
            "Включи помощник, чтобы напоминания появлялись автоматически."
        BreakStatus.PAUSED ->
            "Помощник включится автоматически после паузы. Затем начнётся новый рабочий интервал."
        BreakStatus.WORKING ->
            "Помощник напомнит сам — можно отдохнуть и раньше."
        BreakStatus.PREPARING ->
            "Прочитай карточку и приготовься отойти от экрана. Эти 30 секунд входят в окно начала, но не в отдых."
        BreakStatus.REMINDER_PENDING ->
            "Окно начала перерыва откроется после отправки уведомления."
        BreakStatus.WINDOW_OPEN ->
            when (state.platform) {
                UiPlatform.ANDROID -> "Выключи экран телефона, чтобы начался отсчёт отдыха. По окончании придёт уведомление."
                UiPlatform.DESKTOP -> "Отойди от экрана. Отдых начнётся после 10 секунд без ввода — они входят в отдых."
            }
        BreakStatus.RESPONSE_REST ->
            "Отдыхай без экранов. Смотреть на отсчёт и возвращаться в приложение не нужно."
        BreakStatus.WAITING_RETURN ->
            "Новый рабочий интервал начнётся при возвращении. Пока отдыхаешь, новые напоминания не появляются."
        BreakStatus.SELF_REST ->
            if (state.restBonusEligible == false) {
                "Серия сохранится. Счёт не вырастет: отдых начался раньше " +
                    "${thirdMinutes(state)} минут работы."
            } else {
                "Доотдохни до конца — отдых пойдёт в зачёт: +1 к счёту и к серии."
            }
        BreakStatus.UNAVAILABLE ->
            "Сейчас нельзя надёжно учитывать работу и отдых. Текущая серия сохранена."
    }
}

private fun statusWarning(state: EvreLixUiState): String? = when (state.status) {
    BreakStatus.OFF,
    BreakStatus.PAUSED,
    BreakStatus.REMINDER_PENDING,
    BreakStatus.WAITING_RETURN,
    BreakStatus.UNAVAILABLE -> null
    BreakStatus.WORKING -> when (state.platform) {
        UiPlatform.ANDROID ->
            "Отдых засчитается, если отложишь телефон после ${thirdMinutes(state)} минут работы."
        UiPlatform.DESKTOP ->
            "Отдых засчитается, если отойдёшь после ${thirdMinutes(state)} минут работы."
    }
    BreakStatus.PREPARING ->
        "Вернёшься раньше — перерыв не засчитается, серия обнулится. Награды останутся."
    BreakStatus.WINDOW_OPEN -> when (state.platform) {
        UiPlatform.ANDROID ->
            "Ранняя разблокировка — перерыв не засчитан, серия обнулится. Награды останутся."
        UiPlatform.DESKTOP ->
            "Ранний возврат — перерыв не засчитан, серия обнулится. Награды останутся."
    }
    // Once a rest attempt has started, an early return loses the streak. Before that, only the
    // attempt goes uncredited and the streak is kept.
    BreakStatus.RESPONSE_REST ->
        if (state.restAttemptStarted) {
            when (state.platform) {
                UiPlatform.ANDROID ->
                    "Ранняя разблокировка — перерыв не засчитан, серия обнулится. Награды останутся."
                UiPlatform.DESKTOP ->
                    "Ранний возврат — перерыв не засчитан, серия обнулится. Награды останутся."
            }
        } else {
            when (state.platform) {
                UiPlatform.ANDROID ->
                    "Если разблокируешь раньше половины отдыха, попытка не засчитается; серия сохранится."
                UiPlatform.DESKTOP ->
                    "Если вернёшься раньше половины отдыха, попытка не засчитается; серия сохранится."
            }
        }
    // No warning when the bonus is already ruled out, since the instruction text covers that case.
    // Null eligibility still warns.
    BreakStatus.SELF_REST ->
        if (state.restBonusEligible == false) {
            null
        } else {
            when (state.platform) {
                UiPlatform.ANDROID ->
                    "Возьмёшь телефон раньше — зачёта не будет, но серия сохранится."
                UiPlatform.DESKTOP ->
                    "Вернёшься раньше — зачёта не будет, но серия сохранится."
            }
        }
}

/**
 * Countdown statuses pass countdownProgress through unchanged. Statuses without a running
 * countdown hide the meter.
 */
private fun shownProgress(state: EvreLixUiState): Float? = when (state.status) {
    BreakStatus.OFF,
    BreakStatus.PAUSED,
    BreakStatus.REMINDER_PENDING,
    BreakStatus.WAITING_RETURN,
    BreakStatus.UNAVAILABLE -> null
    BreakStatus.WORKING,
    BreakStatus.PREPARING,
    BreakStatus.WINDOW_OPEN,
    BreakStatus.RESPONSE_REST,
    BreakStatus.SELF_REST -> state.countdownProgress
}

/**
 * Statuses without a specific phase fall back to the work-time label, even when no meter is shown.
 * The when has no else branch, so a new BreakStatus must be listed here.
 */
private fun meterLabel(status: BreakStatus): String = when (status) {
    BreakStatus.PREPARING -> "Прошло подготовки"
    BreakStatus.WINDOW_OPEN -> "Прошло времени на начало"
    BreakStatus.RESPONSE_REST,
    BreakStatus.SELF_REST -> "Прошло отдыха"
    BreakStatus.OFF,
    BreakStatus.PAUSED,
    BreakStatus.WORKING,
    BreakStatus.REMINDER_PENDING,
    BreakStatus.WAITING_RETURN,
    BreakStatus.UNAVAILABLE -> "Прошло рабочего времени"
}

/**
 * Rounds up so a fractional third still counts as a full minute, and never returns less than 1.
 * For example, 50 gives ceil(16.67) = 17, while 0 or a negative value gives 1. Dividing by 3.0
 * avoids integer division, which would give 16 for 50.
 */
fun bonusThresholdMinutes(workMinutes: Int): Int =
    ceil(workMinutes / 3.0).toInt().coerceAtLeast(1)

fun thirdMinutes(state: EvreLixUiState): Int =
    bonusThresholdMinutes(state.activeSettings.workMinutes)

fun selfRestChipLabel(credit: Boolean): String = if (credit) "В зачёт · +1" else "Без +1"
