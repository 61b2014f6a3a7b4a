/*
 * Lists the exercise cards the UI can show, each with a Russian title and instruction text.
 * toUiState chooses one from the core's exercise id string.
 */
package dev.evrelix.ui

enum class ExerciseCard(val title: String, val instruction: String) {
    /**
     * LOOK_FAR is also the card shown for any exercise id that toUiState does not recognize.
     */
    LOOK_FAR(
        title = "Посмотри вдаль",
        instruction = "Отведи взгляд от экрана. Выбери далёкий предмет — примерно в 6 метрах или дальше — и спокойно смотри на него 20 секунд."
    ),
    BLINK(
        title = "Поморгай",
        instruction = "Отведи взгляд от экрана и несколько раз спокойно поморгай. Затем продолжай отдых без телефона и компьютера."
    ),
    WALK(
        title = "Пройдись",
        instruction = "Если удобно, встань из-за стола и немного пройдись по комнате. Оставь телефон на месте."
    ),
    NEAR_FAR(
        title = "Близко — далеко",
        instruction = "Посмотри несколько секунд на предмет рядом. Затем переведи взгляд на далёкий предмет. Повтори: близко — далеко. Делай спокойно, без усилия; если неприятно — остановись."
    )
}
