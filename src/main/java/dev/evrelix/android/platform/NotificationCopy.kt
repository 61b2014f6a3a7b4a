/*
 * Builds the Russian titles and bodies for reminder and result notifications, returned as
 * NotificationText.
 */
package dev.evrelix.android.platform

object NotificationCopy {
    const val REMINDER_TAIL = "Потом выключи экран — отдых начнётся сам."

    private const val REMINDER_TITLE = "Пора отдохнуть"
    private const val REMINDER_FALLBACK =
        "Отложи телефон и выключи экран — отдых начнётся сам."

    /**
     * Null or unknown ids yield null, which reminder treats as the no-exercise case.
     */
    fun exerciseShortName(exerciseId: String?): String? = when (exerciseId) {
        "E-1" -> "Посмотри вдаль"
        "E-2" -> "Поморгай"
        "E-3" -> "Пройдись"
        "E-4" -> "Близко — далеко"
        else -> null
    }

    /**
     * Example: "E-2" gives the base title plus " — " and the name, with REMINDER_TAIL as text;
     * null gives the plain title and the fallback text.
     */
    fun reminder(exerciseId: String?): NotificationText {
        val name = exerciseShortName(exerciseId)
        return NotificationText(
            title = if (name == null) REMINDER_TITLE else "$REMINDER_TITLE — $name",
            text = if (name == null) REMINDER_FALLBACK else REMINDER_TAIL,
        )
    }

    fun result(total: Long, streak: Long, bonus: Boolean): NotificationText =
        if (bonus) {
            NotificationText("Отдых засчитан · +1", "Всего $total · серия $streak")
        } else {
            NotificationText("Отдых без +1", "Серия $streak сохранена · всего $total")
        }

    fun gapResult(total: Long, streak: Long, bonus: Boolean): NotificationText =
        result(total, streak, bonus).let {
            // Keeps the title from result and appends a fixed sentence after a period to its body.
            it.copy(text = "${it.text}. Экран был выключен всё время отдыха.")
        }
}
