/*
 * Defines the complete light and dark colour themes for a Compose UI and the means to choose and
 * share one. Status-card palettes are built with the statusCard helper, and several are derived
 * from others with copy. The light theme is written out in full. The dark theme copies it and
 * overrides most fields. evreLixColors picks one of the two instances by a boolean, and
 * LocalEvreLixColors carries the chosen set down the composition, falling back to the light set
 * when nothing provides a value.
 */
package dev.evrelix.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * One full theme: flat roles plus the nested status-card, strip and badge palettes. isDark is
 * carried along so consumers can branch without comparing colour values.
 */
data class EvreLixColors(
    val page: Color,
    val pageShade: Color,
    val surface: Color,
    val surface2: Color,
    val surface3: Color,
    val sunken: Color,
    val line: Color,
    val lineStrong: Color,
    val ink: Color,
    val muted: Color,
    val faint: Color,
    val primary: Color,
    val primary2: Color,
    val primaryInk: Color,
    val mint: Color,
    val preparing: Color,
    val window: Color,
    val preparingInk: Color,
    val rest: Color,
    val self: Color,
    val restInk: Color,
    val brass: Color,
    val `break`: Color,
    val good: Color,
    val onGood: Color,
    val highlight: Color,
    val black: Color,
    val status: StatusCardPalette,
    val strip: StripPalette,
    val badge: BadgePalette,
    val isDark: Boolean
) {
    /**
     * These five aliases and focus are body properties, not constructor parameters, so they are
     * left out of equals, hashCode and copy. Each getter reads its role on every access, so
     * copying with a new primary also changes brand.
     */
    val brand: Color get() = primary
    val success: Color get() = good
    val textPrimary: Color get() = ink
    val textSecondary: Color get() = muted
    val border: Color get() = line
    // Focus rings take the accent that stays readable on the page: good in dark, primary in light.
    val focus: Color get() = if (isDark) good else primary
}

// Builds a status card palette; cards without an explicit border get a transparent one.
private fun statusCard(
    background: Color,
    ink: Color,
    muted: Color,
    line: Color,
    meterTrack: Color,
    meterFill: Color,
    switchTrack: Color,
    switchKnob: Color,
    switchOn: Color,
    switchOnKnob: Color,
    buttonBackground: Color,
    buttonInk: Color,
    border: Color = Color.Transparent
): StatusCardColors = StatusCardColors(
    background,
    ink,
    muted,
    line,
    meterTrack,
    meterFill,
    switchTrack,
    switchKnob,
    switchOn,
    switchOnKnob,
    buttonBackground,
    buttonInk,
    border
)

/**
 * Most secondary values are the card ink at reduced alpha, here 0.80 down to 0.18. Lines, tracks
 * and muted text therefore tint toward the background instead of needing their own hex values. The
 * border is left at the transparent default.
 */
private val LightWorking = statusCard(
    background = Color(0xFF105C53),
    ink = Color(0xFFF1FAF5),
    muted = Color(0xFFF1FAF5).copy(alpha = 0.80f),
    line = Color(0xFFF1FAF5).copy(alpha = 0.20f),
    meterTrack = Color(0xFFF1FAF5).copy(alpha = 0.18f),
    meterFill = Color(0xFFA9E8CB),
    switchTrack = Color(0xFFF1FAF5).copy(alpha = 0.26f),
    switchKnob = Color(0xFFF1FAF5),
    switchOn = Color(0xFFA9E8CB),
    switchOnKnob = Color(0xFF0B3B35),
    buttonBackground = Color.Black.copy(alpha = 0.20f),
    buttonInk = Color.White
)

/**
 * Only background and ink change. muted, line, meterTrack, switchTrack and switchKnob keep the
 * light ink 0xFFF1FAF5 and its alphas, and meterFill, the switch colours and the button carry over
 * unchanged.
 */
private val DarkWorking = LightWorking.copy(
    background = Color(0xFF124F47),
    ink = Color(0xFFEAF8F2)
)

/**
 * This follows the same ink-plus-alpha scheme as LightWorking, and muted is nearly opaque at 0.92.
 * LightWindow and, through DarkPreparing, DarkWindow inherit these values, so edits here reach
 * three or four cards.
 */
private val LightPreparing = statusCard(
    background = Color(0xFFA74630),
    ink = Color(0xFFFFF5F0),
    muted = Color(0xFFFFF5F0).copy(alpha = 0.92f),
    line = Color(0xFFFFF5F0).copy(alpha = 0.22f),
    meterTrack = Color(0xFFFFF5F0).copy(alpha = 0.20f),
    meterFill = Color(0xFFFFD2C3),
    switchTrack = Color(0xFFFFF5F0).copy(alpha = 0.30f),
    switchKnob = Color(0xFFFFF5F0),
    switchOn = Color(0xFFFFD2C3),
    switchOnKnob = Color(0xFF5C2417),
    buttonBackground = Color.Black.copy(alpha = 0.20f),
    buttonInk = Color.White
)

/**
 * As with DarkWorking, the translucent fields are still derived from the light ink 0xFFFFF5F0, not
 * from the new ink 0xFFFFF1EA.
 */
private val DarkPreparing = LightPreparing.copy(
    background = Color(0xFF8A3A29),
    ink = Color(0xFFFFF1EA)
)

/**
 * Inherits every preparing value except background and buttonBackground, which goes from black
 * 0.20 alpha to black 0.22 here.
 */
private val LightWindow = LightPreparing.copy(
    background = Color(0xFF8D3826),
    buttonBackground = Color.Black.copy(alpha = 0.22f)
)

/**
 * Built from DarkPreparing rather than LightWindow, so it picks up the dark preparing ink plus the
 * same 0.22 buttonBackground override.
 */
private val DarkWindow = DarkPreparing.copy(
    background = Color(0xFF743024),
    buttonBackground = Color.Black.copy(alpha = 0.22f)
)

/**
 * The scheme is reversed here, with a pale background and dark ink. meterFill and switchOn reuse
 * the light theme's primary value 0xFF105C53, so the active parts of rest cards match the primary
 * accent.
 */
private val LightRest = statusCard(
    background = Color(0xFFD6EEE1),
    ink = Color(0xFF103A2F),
    muted = Color(0xFF103A2F).copy(alpha = 0.72f),
    line = Color(0xFF103A2F).copy(alpha = 0.16f),
    meterTrack = Color(0xFF103A2F).copy(alpha = 0.14f),
    meterFill = Color(0xFF105C53),
    switchTrack = Color(0xFF103A2F).copy(alpha = 0.20f),
    switchKnob = Color.White,
    switchOn = Color(0xFF105C53),
    switchOnKnob = Color.White,
    buttonBackground = Color(0xFF103A2F).copy(alpha = 0.09f),
    buttonInk = Color(0xFF103A2F)
)

/**
 * This card is built in full rather than copied from LightRest because nearly every field changes.
 * meterFill and switchOn equal the dark theme's good value 0xFF7FD9B4, and buttonBackground
 * switches to black at 0.24 alpha.
 */
private val DarkRest = statusCard(
    background = Color(0xFF1A4B3D),
    ink = Color(0xFFDDF3E7),
    muted = Color(0xFFDDF3E7).copy(alpha = 0.76f),
    line = Color(0xFFDDF3E7).copy(alpha = 0.20f),
    meterTrack = Color(0xFFDDF3E7).copy(alpha = 0.16f),
    meterFill = Color(0xFF7FD9B4),
    switchTrack = Color(0xFFDDF3E7).copy(alpha = 0.24f),
    switchKnob = Color(0xFFEAF8F2),
    switchOn = Color(0xFF7FD9B4),
    switchOnKnob = Color(0xFF0B3B35),
    buttonBackground = Color.Black.copy(alpha = 0.24f),
    buttonInk = Color(0xFFEAF8F2)
)

/**
 * This card differs from LightRest only in background, which equals the flat self role 0xFFC7E7D6
 * of the light theme.
 */
private val LightSelf = LightRest.copy(
    background = Color(0xFFC7E7D6)
)

/**
 * This card differs from DarkRest only in background, which equals the dark theme's self role
 * 0xFF1F5747.
 */
private val DarkSelf = DarkRest.copy(
    background = Color(0xFF1F5747)
)

/**
 * These values repeat the light page roles: background is surface2, ink and muted are the flat ink
 * and muted, line and meterTrack are line, switchTrack is lineStrong, and knob and button are
 * surface. This card and DarkUnavailable are the only cards given a non-transparent border.
 */
private val LightUnavailable = statusCard(
    background = Color(0xFFF2F6F1),
    ink = Color(0xFF13211E),
    muted = Color(0xFF5B6C65),
    line = Color(0xFFD8E1D8),
    meterTrack = Color(0xFFD8E1D8),
    meterFill = Color(0xFF105C53),
    switchTrack = Color(0xFFC5D2C6),
    switchKnob = Color(0xFFFCFDFB),
    switchOn = Color(0xFF105C53),
    switchOnKnob = Color.White,
    buttonBackground = Color(0xFFFCFDFB),
    buttonInk = Color(0xFF13211E),
    border = Color(0xFFD8E1D8)
)

private val DarkUnavailable = statusCard(
    background = Color(0xFF152420),
    ink = Color(0xFFE9F2ED),
    muted = Color(0xFFA0B4AC),
    line = Color(0xFF223630),
    meterTrack = Color(0xFF223630),
    meterFill = Color(0xFF124F47),
    switchTrack = Color(0xFF2E463F),
    switchKnob = Color(0xFF101C19),
    switchOn = Color(0xFF124F47),
    switchOnKnob = Color.White,
    buttonBackground = Color(0xFF101C19),
    buttonInk = Color(0xFFE9F2ED),
    border = Color(0xFF223630)
)

/**
 * Used by both themes. DarkEvreLixColors copies the light set and never overrides badge,
 * so badges look the same in dark mode.
 */
private val SharedBadgePalette = BadgePalette(
    star = BadgeColors(background = Color(0xFFF6E3A6), ink = Color(0xFF9C711C)),
    sun = BadgeColors(background = Color(0xFFFBE0C4), ink = Color(0xFFB76B1F)),
    flower = BadgeColors(background = Color(0xFFEADFF5), ink = Color(0xFF7A5AA6)),
    cup = BadgeColors(background = Color(0xFFF6E3BD), ink = Color(0xFFA5791E)),
    sprout = BadgeColors(background = Color(0xFFD9EFE2), ink = Color(0xFF3F8B67)),
    tree = BadgeColors(background = Color(0xFFDCEED9), ink = Color(0xFF4A844C)),
    crown = BadgeColors(background = Color(0xFFEEDFF4), ink = Color(0xFF8A5FA8))
)

/**
 * Several flat roles duplicate status-card values by hand. preparing, window, rest and self equal
 * the matching card backgrounds, and preparingInk and restInk equal the card inks, so changing one
 * side alone lets them drift apart. In strip, on and off share background and border and differ
 * only in icon, which is primary versus faint. pause and notify both use brass for the icon.
 */
val LightEvreLixColors = EvreLixColors(
    page = Color(0xFFE9EEE9),
    pageShade = Color(0xFFE0E8E1),
    surface = Color(0xFFFCFDFB),
    surface2 = Color(0xFFF2F6F1),
    surface3 = Color(0xFFE8EEE8),
    sunken = Color(0xFFE6EBE5),
    line = Color(0xFFD8E1D8),
    lineStrong = Color(0xFFC5D2C6),
    ink = Color(0xFF13211E),
    muted = Color(0xFF5B6C65),
    faint = Color(0xFF5D6E66),
    primary = Color(0xFF105C53),
    primary2 = Color(0xFF0B4A43),
    primaryInk = Color(0xFFF1FAF5),
    mint = Color(0xFFDCEDE5),
    preparing = Color(0xFFA74630),
    window = Color(0xFF8D3826),
    preparingInk = Color(0xFFFFF5F0),
    rest = Color(0xFFD6EEE1),
    self = Color(0xFFC7E7D6),
    restInk = Color(0xFF103A2F),
    brass = Color(0xFF8A6516),
    `break` = Color(0xFFE16B4F),
    good = Color(0xFF1E7A5E),
    onGood = Color.White,
    highlight = Color.White,
    black = Color.Black,
    status = StatusCardPalette(
        working = LightWorking,
        preparing = LightPreparing,
        window = LightWindow,
        rest = LightRest,
        self = LightSelf,
        unavailable = LightUnavailable
    ),
    strip = StripPalette(
        on = StripToneColors(
            background = Color(0xFFF2F6F1),
            border = Color(0xFFD8E1D8),
            icon = Color(0xFF105C53)
        ),
        pause = StripToneColors(
            background = Color(0xFFF5F2E7),
            border = Color(0xFFCABC91),
            icon = Color(0xFF8A6516)
        ),
        off = StripToneColors(
            background = Color(0xFFF2F6F1),
            border = Color(0xFFD8E1D8),
            icon = Color(0xFF5D6E66)
        ),
        notify = StripToneColors(
            background = Color(0xFFFAF5E7),
            border = Color(0xFFE0CD9E),
            icon = Color(0xFF8A6516)
        )
    ),
    badge = SharedBadgePalette,
    isDark = false
)

/**
 * Built with copy, so any field not listed keeps its light value. This applies to highlight
 * (white), black and badge. A new field added to EvreLixColors silently takes its
 * light value here unless it is overridden.
 */
val DarkEvreLixColors = LightEvreLixColors.copy(
    page = Color(0xFF08110F),
    pageShade = Color(0xFF0A1512),
    surface = Color(0xFF101C19),
    surface2 = Color(0xFF152420),
    surface3 = Color(0xFF1A2C27),
    sunken = Color(0xFF0B1613),
    line = Color(0xFF223630),
    lineStrong = Color(0xFF2E463F),
    ink = Color(0xFFE9F2ED),
    muted = Color(0xFFA0B4AC),
    faint = Color(0xFF8FA39B),
    primary = Color(0xFF124F47),
    primary2 = Color(0xFF0D3F39),
    primaryInk = Color(0xFFEAF8F2),
    mint = Color(0xFF173A34),
    preparing = Color(0xFF8A3A29),
    window = Color(0xFF743024),
    preparingInk = Color(0xFFFFF1EA),
    rest = Color(0xFF1A4B3D),
    self = Color(0xFF1F5747),
    restInk = Color(0xFFDDF3E7),
    brass = Color(0xFFD9B45B),
    `break` = Color(0xFFFF9B7D),
    good = Color(0xFF7FD9B4),
    onGood = Color(0xFF0B3B35),
    status = StatusCardPalette(
        working = DarkWorking,
        preparing = DarkPreparing,
        window = DarkWindow,
        rest = DarkRest,
        self = DarkSelf,
        unavailable = DarkUnavailable
    ),
    strip = StripPalette(
        on = StripToneColors(
            background = Color(0xFF152420),
            border = Color(0xFF223630),
            icon = Color(0xFF7FD9B4)
        ),
        pause = StripToneColors(
            background = Color(0xFF242B20),
            border = Color(0xFF6F6B42),
            icon = Color(0xFFD9B45B)
        ),
        off = StripToneColors(
            background = Color(0xFF152420),
            border = Color(0xFF223630),
            icon = Color(0xFF8FA39B)
        ),
        notify = StripToneColors(
            background = Color(0xFF1F1D14),
            border = Color(0xFF6F6B42),
            icon = Color(0xFFD9B45B)
        )
    ),
    isDark = true
)

/**
 * With staticCompositionLocalOf, providing a different value recomposes the whole provided subtree
 * instead of tracking individual reads. A read with no provider above it returns
 * LightEvreLixColors.
 */
val LocalEvreLixColors: ProvidableCompositionLocal<EvreLixColors> = staticCompositionLocalOf { LightEvreLixColors }

/**
 * This returns one of the two top-level instances rather than building a new one, so repeated
 * calls with the same flag give the same object.
 */
fun evreLixColors(darkTheme: Boolean): EvreLixColors =
    if (darkTheme) DarkEvreLixColors else LightEvreLixColors
