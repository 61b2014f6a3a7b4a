/*
 * Builds fixed sample UI states and renders them as Compose tooling previews in phone (390×844),
 * narrow large-font (360 dp wide, fontScale 1.3) and desktop (1440×900) frames. sampleState maps
 * one BreakStatus to a filled EvreLixUiState. Most previews start from it and override a few
 * fields with copy, while some call the bare EvreLixUiState constructor so every unset field keeps
 * its default. Each EvreLixApp preview passes a no-op onAction, so taps change nothing. Standalone
 * artwork is wrapped in EvreLixTheme, and a few previews pin LocalEvreLixDarkThemeOverride to
 * force one theme.
 */
package dev.evrelix.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

/**
 * Gives every status the same progress (total 15, streak 5, four earned badges), so differences
 * between status previews come only from the status-driven fields below.
 */
internal fun sampleState(status: BreakStatus): EvreLixUiState {
    // active is false only for OFF and feeds helperEnabled; every other status, UNAVAILABLE
    // included, counts as active.
    val active = status != BreakStatus.OFF
    // available is false only for UNAVAILABLE and drives settingsAvailable; controlsAvailable
    // repeats the same test inline.
    val available = status != BreakStatus.UNAVAILABLE
    // secondaryCountdown and recoveryLabel use takeIf, so each is null except for its single
    // status: PREPARING for the first, UNAVAILABLE for the second.
    return EvreLixUiState(
        status = status,
        countdown = when (status) {
            // Countdown text is null for four statuses and fixed for two. Anything else, WORKING,
            // PAUSED, SELF_REST and RESPONSE_REST among them, falls to the else branch and shows
            // "02:40".
            BreakStatus.OFF, BreakStatus.UNAVAILABLE -> null
            BreakStatus.PREPARING -> "00:20"
            BreakStatus.WINDOW_OPEN -> "04:30"
            BreakStatus.REMINDER_PENDING, BreakStatus.WAITING_RETURN -> null
            else -> "02:40"
        },
        countdownProgress = when (status) {
            // Only these five statuses get a 0.58 progress value. PAUSED therefore shows the
            // "02:40" text with a null progress, and REMINDER_PENDING gets null for both.
            BreakStatus.PREPARING,
            BreakStatus.WINDOW_OPEN,
            BreakStatus.RESPONSE_REST,
            BreakStatus.SELF_REST,
            BreakStatus.WORKING,
            -> 0.58f
            else -> null
        },
        secondaryCountdown = "На начало осталось 04:40".takeIf { status == BreakStatus.PREPARING },
        helperEnabled = active,
        settingsAvailable = available,
        recoveryLabel = "Проверить доступность".takeIf { status == BreakStatus.UNAVAILABLE },
        controlsAvailable = status != BreakStatus.UNAVAILABLE,
        progress = ProgressUiState(
            total = 15,
            streak = 5,
            earned = setOf(
                BadgeUiId.TOTAL_1,
                BadgeUiId.TOTAL_5,
                BadgeUiId.TOTAL_15,
                BadgeUiId.STREAK_5,
            ),
        ),
    )
}

@Preview(name = "Смартфон · запланировано", widthDp = 390, heightDp = 844) @Composable private fun StatusOffPreview() { EvreLixApp(state = sampleState(BreakStatus.OFF), onAction = {}) }
@Preview(name = "Смартфон · пауза", widthDp = 390, heightDp = 844) @Composable private fun StatusPausedPreview() { EvreLixApp(state = sampleState(BreakStatus.PAUSED), onAction = {}) }
@Preview(name = "Смартфон · звонок", widthDp = 390, heightDp = 844) @Composable private fun StatusUnavailablePreview() { EvreLixApp(state = sampleState(BreakStatus.UNAVAILABLE), onAction = {}) }
@Preview(name = "Смартфон · работа", widthDp = 390, heightDp = 844) @Composable private fun StatusWorkingPreview() { EvreLixApp(state = sampleState(BreakStatus.WORKING), onAction = {}) }
@Preview(name = "Смартфон · перерыв", widthDp = 390, heightDp = 844) @Composable private fun StatusSelfRestPreview() { EvreLixApp(state = sampleState(BreakStatus.SELF_REST), onAction = {}) }
@Preview(name = "Смартфон · проверка возврата", widthDp = 390, heightDp = 844) @Composable private fun StatusReminderPendingPreview() { EvreLixApp(state = sampleState(BreakStatus.REMINDER_PENDING), onAction = {}) }
@Preview(name = "Смартфон · подготовка", widthDp = 390, heightDp = 844) @Composable private fun StatusPreparationPreview() { EvreLixApp(state = sampleState(BreakStatus.PREPARING), onAction = {}) }
/**
 * Same WINDOW_OPEN state as the desktop preview on the next line, but copy also sets platform to
 * ANDROID.
 */
@Preview(name = "Смартфон · окно перерыва", widthDp = 390, heightDp = 844) @Composable private fun StatusAndroidWindowPreview() { EvreLixApp(state = sampleState(BreakStatus.WINDOW_OPEN).copy(platform = UiPlatform.ANDROID), onAction = {}) }
/**
 * No platform override, so platform keeps the constructor default while the frame widens to
 * 1440×900.
 */
@Preview(name = "Компьютер · окно перерыва", widthDp = 1440, heightDp = 900) @Composable private fun StatusDesktopWindowPreview() { EvreLixApp(state = sampleState(BreakStatus.WINDOW_OPEN), onAction = {}) }
@Preview(name = "Смартфон · отдых", widthDp = 390, heightDp = 844) @Composable private fun StatusRestPreview() { EvreLixApp(state = sampleState(BreakStatus.RESPONSE_REST), onAction = {}) }
@Preview(name = "Смартфон · возврат", widthDp = 390, heightDp = 844) @Composable private fun StatusWaitingReturnPreview() { EvreLixApp(state = sampleState(BreakStatus.WAITING_RETURN), onAction = {}) }
@Preview(name = "Смартфон · следующий цикл", widthDp = 390, heightDp = 844) @Composable private fun StatusAndroidAfterRestPreview() { EvreLixApp(state = sampleState(BreakStatus.WORKING).copy(platform = UiPlatform.ANDROID), onAction = {}) }
/**
 * Built from the bare constructor instead of sampleState, so every field except page and
 * hostConnected keeps its default.
 */
@Preview(name = "Смартфон · ожидание платформы", widthDp = 390, heightDp = 844) @Composable private fun StatusAwaitingHostPreview() { EvreLixApp(state = EvreLixUiState(page = EvreLixPage.STATUS, hostConnected = false), onAction = {}) }
/**
 * Turns off restBonusEligible on the self-rest state in the narrow 360 dp frame.
 */
@Preview(name = "Узкий экран · свой перерыв", widthDp = 360, heightDp = 692) @Composable private fun SelfRestWithoutPlusOneNarrowPreview() { EvreLixApp(state = sampleState(BreakStatus.SELF_REST).copy(restBonusEligible = false), onAction = {}) }
@Preview(
    name = "Настройки · новое время",
    widthDp = 390,
    heightDp = 844,
)
@Composable
private fun SettingsChangedPreview() {
    // Starts from WORKING, switches to the settings page and supplies a fixed TimingUiValues as
    // savedSettings.
    val state = sampleState(BreakStatus.WORKING)
        .copy(page = EvreLixPage.SETTINGS, savedSettings = TimingUiValues(45, 7, 5))
    EvreLixApp(state = state, onAction = {})
}

@Preview(
    name = "Смартфон · настройки unavailable",
    widthDp = 390,
    heightDp = 844,
)
@Composable
private fun SettingsUnavailablePreview() {
    // Only page is set, so settingsAvailable, progress and the other fields keep their constructor
    // defaults instead of the values sampleState would fill in.
    EvreLixApp(state = EvreLixUiState(page = EvreLixPage.SETTINGS), onAction = {})
}

@Preview(
    name = "Смартфон · настройки сохраняются",
    widthDp = 390,
    heightDp = 844,
)
@Composable
private fun SettingsSavingPreview() {
    // Starting from UNAVAILABLE makes settingsAvailable and controlsAvailable false. The reason
    // and notice strings are then layered on top of that locked state.
    val state = sampleState(BreakStatus.UNAVAILABLE).copy(
        page = EvreLixPage.SETTINGS,
        settingsUnavailableReason = "Ждём подтверждения сохранения нового времени.",
        notice = "Сохраняем новое время. Следующее изменение станет доступно после подтверждения.",
    )
    EvreLixApp(state = state, onAction = {})
}

@Preview(
    name = "Узкий экран · большой шрифт · настройки",
    widthDp = 360,
    heightDp = 780,
    fontScale = 1.3f,
)
@Composable
private fun SettingsNarrowLargeFontPreview() {
    // Same settings state as the phone and desktop settings previews, checked at 360 dp width with
    // text scaled by 1.3.
    val state = sampleState(BreakStatus.WORKING)
        .copy(page = EvreLixPage.SETTINGS)
    EvreLixApp(state = state, onAction = {})
}

@Preview(
    name = "Узкий экран · большой шрифт · главный",
    widthDp = 360,
    heightDp = 780,
    fontScale = 1.3f,
)
@Composable
private fun StatusNarrowLargeFontPreview() {
    // Status page counterpart of the large-font settings preview, using the same frame and font
    // scale.
    EvreLixApp(state = sampleState(BreakStatus.WORKING), onAction = {})
}

@Preview(
    name = "Узкий экран · большой шрифт · подарки",
    widthDp = 360,
    heightDp = 780,
    fontScale = 1.3f,
)
@Composable
private fun BadgesNarrowLargeFontPreview() {
    // Identical state to BadgesPopulatedPreview; only the frame and font scale differ.
    EvreLixApp(
        state = sampleState(BreakStatus.WORKING)
            .copy(page = EvreLixPage.BADGES),
        onAction = {},
    )
}

@Preview(
    name = "Смартфон · подарки",
    widthDp = 390,
    heightDp = 844,
)
@Composable
private fun BadgesPopulatedPreview() {
    EvreLixApp(
        state = sampleState(BreakStatus.WORKING)
            .copy(page = EvreLixPage.BADGES),
        onAction = {},
    )
}

@Preview(
    name = "Смартфон · подарки · стартовый набор",
    widthDp = 390,
    heightDp = 844,
)
@Composable
private fun BadgesEmptyPreview() {
    // Replaces the sample progress with zero totals and an empty earned set, leaving status fields
    // as WORKING.
    EvreLixApp(
        state = sampleState(BreakStatus.WORKING).copy(
            page = EvreLixPage.BADGES,
            progress = ProgressUiState(
                total = 0,
                streak = 0,
                earned = emptySet(),
            ),
        ),
        onAction = {},
    )
}

@Preview(
    name = "Смартфон · подарки unavailable",
    widthDp = 390,
    heightDp = 844,
)
@Composable
private fun BadgesUnavailablePreview() {
    // Bare constructor on the badges page, so progress is whatever ProgressUiState default
    // EvreLixUiState carries.
    EvreLixApp(state = EvreLixUiState(page = EvreLixPage.BADGES), onAction = {})
}

@Preview(
    name = "Смартфон · запрос уведомлений",
    widthDp = 390,
    heightDp = 844,
)
@Composable
private fun AndroidAccessRequestPreview() {
    // No page is given, so the app opens on the default page with an Android accessRequest that
    // sets no target.
    EvreLixApp(
        state = EvreLixUiState(
            platform = UiPlatform.ANDROID,
            accessRequest = AccessRequestUi(
                title = "Уведомления о перерывах",
                explanation = "Разреши уведомления, чтобы узнать о начале и окончании отдыха без возвращения в приложение.",
                buttonLabel = "Разрешить уведомления",
            ),
        ),
        onAction = {},
    )
}

@Preview(
    name = "Смартфон · все подарки",
    widthDp = 390,
    heightDp = 844,
)
@Composable
private fun BadgesAllEarnedPreview() {
    // BadgeUiId.entries.toSet() marks every badge as earned, including any added to the enum
    // later, with total 100 and streak 0.
    EvreLixApp(
        state = sampleState(BreakStatus.WORKING).copy(
            page = EvreLixPage.BADGES,
            progress = ProgressUiState(
                total = 100,
                streak = 0,
                earned = BadgeUiId.entries.toSet(),
            ),
        ),
        onAction = {},
    )
}

@Preview(name = "Компьютер · главное окно", widthDp = 1440, heightDp = 900)
@Composable private fun DesktopWorkingPreview() {
    EvreLixApp(state = sampleState(BreakStatus.WORKING), onAction = {})
}

@Preview(
    name = "Графика · капибара",
    widthDp = 640,
    heightDp = 520,
)
@Composable
private fun CapybaraArtworkPreview() {
    // Components rendered outside EvreLixApp are wrapped in EvreLixTheme here.
    EvreLixTheme {
        // All three flags are false, and the size goes through moduleFigmaDp(320) rather than a
        // raw dp value.
        CapybaraIllustration(
            isSleeping = false,
            isFocused = false,
            isAlert = false,
            modifier = Modifier.size(moduleFigmaDp(320)),
        )
    }
}

@Preview(
    name = "Смартфон · большой шрифт · длинное время",
    widthDp = 360,
    heightDp = 740,
    fontScale = 1.3f,
)
@Composable
private fun LongCountdownLargeFontPreview() {
    // Providing false pins the theme override, and the "1:23:45" countdown is longer than the
    // mm:ss samples, which tests fit under 1.3 font scale.
    CompositionLocalProvider(LocalEvreLixDarkThemeOverride provides false) {
        EvreLixApp(
            state = sampleState(BreakStatus.WORKING).copy(countdown = "1:23:45"),
            onAction = {},
        )
    }
}

@Preview(name = "Компьютер · тёмная тема", widthDp = 1440, heightDp = 900)
@Composable
private fun DarkDesktopWorkingPreview() {
    // Providing true forces the dark override around an otherwise unchanged desktop WORKING state.
    CompositionLocalProvider(LocalEvreLixDarkThemeOverride provides true) {
        EvreLixApp(state = sampleState(BreakStatus.WORKING), onAction = {})
    }
}

@Preview(
    name = "Графика · звёздочка подарка",
    widthDp = 260,
    heightDp = 260,
)
@Composable
private fun BrightBadgeArtworkPreview() {
    EvreLixTheme {
        // Rendered outside EvreLixApp, so it needs its own EvreLixTheme. TOTAL_100 is drawn as
        // earned at moduleFigmaDp(180).
        BadgeArtwork(
            badge = BadgeUiId.TOTAL_100,
            earned = true,
            modifier = Modifier.size(moduleFigmaDp(180)),
        )
    }
}

/**
 * Shared by both access-section previews. The three rows cover three cases: one with no action,
 * one with a disabled action, and one that leaves actionEnabled at its default.
 */
private fun androidAccessRows(): List<AccessRowUi> = listOf(
    AccessRowUi(
        target = AccessRequestTarget.PHONE_STATE,
        title = "Состояние звонка",
        status = "Разрешено",
        explanation = "С ним входящий звонок не считается возвратом первые 30 секунд.",
        actionLabel = null,
    ),
    AccessRowUi(
        target = AccessRequestTarget.EXACT_ALARM,
        title = "Точные будильники",
        status = "Недоступно",
        explanation = "Без разрешения напоминание может прийти с задержкой.",
        actionLabel = "Открыть настройки",
        actionEnabled = false,
    ),
    AccessRowUi(
        target = AccessRequestTarget.BATTERY_OPTIMIZATION,
        title = "Экономия батареи",
        status = "Не настроено",
        explanation = "Без исключения система может останавливать напоминания.",
        actionLabel = "Открыть настройки",
    ),
)

@Preview(
    name = "Смартфон · первый запуск",
    widthDp = 390,
    heightDp = 844,
)
@Composable
private fun FirstRunScreenOffHintPreview() {
    // Only screenOffHint and the Android platform change from the WORKING sample.
    EvreLixApp(
        state = sampleState(BreakStatus.WORKING).copy(
            platform = UiPlatform.ANDROID,
            screenOffHint = true,
        ),
        onAction = {},
    )
}

@Preview(
    name = "Смартфон · запрос доступа",
    widthDp = 390,
    heightDp = 844,
)
@Composable
private fun AccessInvitePreview() {
    EvreLixApp(
        state = sampleState(BreakStatus.WORKING).copy(
            platform = UiPlatform.ANDROID,
            accessInvite = AccessRequestUi(
                title = "Разрешить состояние звонка",
                explanation = "С ним входящий звонок не считается возвратом первые 30 секунд.",
                buttonLabel = "Разрешить",
                target = AccessRequestTarget.PHONE_STATE,
            ),
        ),
        onAction = {},
    )
}

@Preview(
    name = "Смартфон · доступы",
    widthDp = 390,
    heightDp = 844,
)
@Composable
private fun AccessSectionPreview() {
    EvreLixApp(
        state = sampleState(BreakStatus.WORKING).copy(
            page = EvreLixPage.SETTINGS,
            platform = UiPlatform.ANDROID,
            accessRows = androidAccessRows(),
            accessHint = "Отдых считается, только когда экран выключен",
        ),
        onAction = {},
    )
}

@Preview(
    name = "Большой шрифт · доступы",
    widthDp = 360,
    heightDp = 780,
    fontScale = 1.3f,
)
@Composable
private fun AccessSectionLargeFontPreview() {
    // Same state as AccessSectionPreview, so the two can be compared at 360 dp width with 1.3 font
    // scale.
    EvreLixApp(
        state = sampleState(BreakStatus.WORKING).copy(
            page = EvreLixPage.SETTINGS,
            platform = UiPlatform.ANDROID,
            accessRows = androidAccessRows(),
            accessHint = "Отдых считается, только когда экран выключен",
        ),
        onAction = {},
    )
}

@Preview(name = "Компьютер · настройки", widthDp = 1440, heightDp = 900)
@Composable private fun SettingsDesktopPreview() {
    // Desktop-width copy of the settings state that SettingsCompactPreview shows in the phone
    // frame.
    EvreLixApp(state = sampleState(BreakStatus.WORKING).copy(page = EvreLixPage.SETTINGS), onAction = {})
}

@Preview(name = "Смартфон · настройки", widthDp = 390, heightDp = 844)
@Composable private fun SettingsCompactPreview() {
    // Phone-frame settings with no extra overrides, the baseline the other settings previews vary
    // from.
    EvreLixApp(state = sampleState(BreakStatus.WORKING).copy(page = EvreLixPage.SETTINGS), onAction = {})
}

@Preview(
    name = "Узкий телефон · большой шрифт · настройки",
    widthDp = 360,
    heightDp = 780,
    fontScale = 1.3f,
)
@Composable
private fun SettingsV2LargeFontPreview() {
    CompositionLocalProvider(LocalEvreLixDarkThemeOverride provides false) {
        EvreLixApp(
            state = sampleState(BreakStatus.WORKING).copy(page = EvreLixPage.SETTINGS),
            onAction = {},
        )
    }
}
