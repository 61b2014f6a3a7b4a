package dev.evrelix.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * One full theme: flat roles plus the nested status-card, strip and badge palettes. darkTheme is
 * carried along so consumers can branch without comparing colour values.
 */
data class EvreLixColors(
    val background: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val outline: Color,
    val outlineVariant: Color,
    val primary: Color,
    val onPrimary: Color,
    val primaryContainer: Color,
    val onPrimaryContainer: Color,
    val secondary: Color,
    val onSecondary: Color,
    val secondaryContainer: Color,
    val onSecondaryContainer: Color,
    val tertiary: Color,
    val onTertiary: Color,
    val tertiaryContainer: Color,
    val error: Color,
    val onError: Color,
    val errorContainer: Color,
    val ink: Color,
    val muted: Color,
    val success: Color,
    val warning: Color,
    val track: Color,
    val onSurface: Color,
    val highlight: Color,
    val shadow: Color,
    val statusCardPalette: StatusCardPalette,
    val stripPalette: StripPalette,
    val badgePalette: BadgePalette,
    val darkTheme: Boolean
)

/**
 * One colour set per card state. In both themes, window is derived from preparing and selfHelp
 * from rest, so editing those base sets also changes the derived ones.
 */
data class StatusCardPalette(
    val working: StatusCardColors,
    val preparing: StatusCardColors,
    val window: StatusCardColors,
    val rest: StatusCardColors,
    val selfHelp: StatusCardColors,
    val unavailable: StatusCardColors
)

data class StripPalette(
    val working: StripToneColors,
    val preparing: StripToneColors,
    val rest: StripToneColors,
    val selfHelp: StripToneColors
)

data class StripToneColors(
    val border: Color,
    val surface: Color,
    val ink: Color
)

data class BadgePalette(
    val applications: BadgeColors,
    val chrome: BadgeColors,
    val edge: BadgeColors,
    val notion: BadgeColors,
    val figma: BadgeColors,
    val slack: BadgeColors,
    val zoom: BadgeColors
)

data class BadgeColors(
    val background: Color,
    val content: Color
)

/**
 * Field order matters, because statusCard fills this constructor positionally. Reordering or
 * inserting a field shifts every later value into a different slot without a compile error, since
 * all fields share the Color type.
 */
data class StatusCardColors(
    val background: Color,
    val ink: Color,
    val muted: Color,
    val line: Color,
    val meterTrack: Color,
    val meterFill: Color,
    val switchTrack: Color,
    val switchKnob: Color,
    val primaryButton: Color,
    val primaryButtonInk: Color,
    val secondaryButton: Color,
    val secondaryButtonInk: Color,
    val border: Color
)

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
 * muted, line, meterTrack and switchTrack are the ink colour at reduced alpha. Changing ink means
 * changing these four literals as well, or they drift apart.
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
 * Only background and ink are overridden. muted, line and the tracks keep the light ink 0xFFF1FAF5
 * at its alphas, not the new 0xFFEAF8F2.
 */
private val DarkWorking = LightWorking.copy(
    background = Color(0xFF124F47),
    ink = Color(0xFFEAF8F2)
)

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
 * As with DarkWorking, the alpha-derived fields still use the light ink 0xFFFFF5F0.
 */
private val DarkPreparing = LightPreparing.copy(
    background = Color(0xFF8A3A29),
    ink = Color(0xFFFFF1EA)
)

/**
 * Inherits every preparing value except background and secondaryButton. secondaryButton came from
 * buttonBackground at black 0.20 alpha and becomes black 0.22 here.
 */
private val LightWindow = LightPreparing.copy(
    background = Color(0xFF8D3826),
    secondaryButton = Color.Black.copy(alpha = 0.22f)
)

/**
 * Built from DarkPreparing rather than LightWindow, so it picks up the dark preparing ink plus the
 * same 0.22 secondaryButton override.
 */
private val DarkWindow = DarkPreparing.copy(
    background = Color(0xFF743024),
    secondaryButton = Color.Black.copy(alpha = 0.22f)
)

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
 * Identical to LightRest apart from the background, so rest and self-help cards differ only in
 * fill.
 */
private val LightSelf = LightRest.copy(
    background = Color(0xFFC7E7D6)
)

private val DarkSelf = DarkRest.copy(
    background = Color(0xFF1F5747)
)

/**
 * Unavailable is the only state that passes an explicit border. Every other card gets the
 * transparent default.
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
 * Used by both themes. DarkEvreLixColors copies the light set and never overrides badgePalette,
 * so badges look the same in dark mode.
 */
private val SharedBadgePalette = BadgePalette(
    applications = BadgeColors(background = Color(0xFFF6E3A6), content = Color(0xFF9C711C)),
    chrome = BadgeColors(background = Color(0xFFFBE0C4), content = Color(0xFFB76B1F)),
    edge = BadgeColors(background = Color(0xFFEADFF5), content = Color(0xFF7A5AA6)),
    notion = BadgeColors(background = Color(0xFFF6E3BD), content = Color(0xFFA5791E)),
    figma = BadgeColors(background = Color(0xFFD9EFE2), content = Color(0xFF3F8B67)),
    slack = BadgeColors(background = Color(0xFFDCEED9), content = Color(0xFF4A844C)),
    zoom = BadgeColors(background = Color(0xFFEEDFF4), content = Color(0xFF8A5FA8))
)

val LightEvreLixColors = EvreLixColors(
    background = Color(0xFFE9EEE9),
    surface = Color(0xFFE0E8E1),
    surfaceVariant = Color(0xFFFCFDFB),
    outline = Color(0xFFF2F6F1),
    outlineVariant = Color(0xFFE8EEE8),
    primary = Color(0xFFE6EBE5),
    onPrimary = Color(0xFFD8E1D8),
    primaryContainer = Color(0xFFC5D2C6),
    onPrimaryContainer = Color(0xFF13211E),
    secondary = Color(0xFF5B6C65),
    onSecondary = Color(0xFF5D6E66),
    secondaryContainer = Color(0xFF105C53),
    onSecondaryContainer = Color(0xFF0B4A43),
    tertiary = Color(0xFFF1FAF5),
    onTertiary = Color(0xFFDCEDE5),
    tertiaryContainer = Color(0xFFA74630),
    error = Color(0xFF8D3826),
    onError = Color(0xFFFFF5F0),
    errorContainer = Color(0xFFD6EEE1),
    ink = Color(0xFFC7E7D6),
    muted = Color(0xFF103A2F),
    success = Color(0xFF8A6516),
    warning = Color(0xFFE16B4F),
    track = Color(0xFF1E7A5E),
    onSurface = Color.White,
    highlight = Color.White,
    shadow = Color.Black,
    statusCardPalette = StatusCardPalette(
        working = LightWorking,
        preparing = LightPreparing,
        window = LightWindow,
        rest = LightRest,
        selfHelp = LightSelf,
        unavailable = LightUnavailable
    ),
    stripPalette = StripPalette(
        working = StripToneColors(
            border = Color(0xFFF2F6F1),
            surface = Color(0xFFD8E1D8),
            ink = Color(0xFF105C53)
        ),
        preparing = StripToneColors(
            border = Color(0xFFF5F2E7),
            surface = Color(0xFFCABC91),
            ink = Color(0xFF8A6516)
        ),
        rest = StripToneColors(
            border = Color(0xFFF2F6F1),
            surface = Color(0xFFD8E1D8),
            ink = Color(0xFF5D6E66)
        ),
        selfHelp = StripToneColors(
            border = Color(0xFFFAF5E7),
            surface = Color(0xFFE0CD9E),
            ink = Color(0xFF8A6516)
        )
    ),
    badgePalette = SharedBadgePalette,
    darkTheme = false
)

/**
 * Built with copy, so any field not listed keeps its light value. This applies to highlight
 * (white), shadow (black) and badgePalette. A new field added to EvreLixColors silently takes its
 * light value here unless it is overridden.
 */
val DarkEvreLixColors = LightEvreLixColors.copy(
    background = Color(0xFF08110F),
    surface = Color(0xFF0A1512),
    surfaceVariant = Color(0xFF101C19),
    outline = Color(0xFF152420),
    outlineVariant = Color(0xFF1A2C27),
    primary = Color(0xFF0B1613),
    onPrimary = Color(0xFF223630),
    primaryContainer = Color(0xFF2E463F),
    onPrimaryContainer = Color(0xFFE9F2ED),
    secondary = Color(0xFFA0B4AC),
    onSecondary = Color(0xFF8FA39B),
    secondaryContainer = Color(0xFF124F47),
    onSecondaryContainer = Color(0xFF0D3F39),
    tertiary = Color(0xFFEAF8F2),
    onTertiary = Color(0xFF173A34),
    tertiaryContainer = Color(0xFF8A3A29),
    error = Color(0xFF743024),
    onError = Color(0xFFFFF1EA),
    errorContainer = Color(0xFF1A4B3D),
    ink = Color(0xFF1F5747),
    muted = Color(0xFFDDF3E7),
    success = Color(0xFFD9B45B),
    warning = Color(0xFFFF9B7D),
    track = Color(0xFF7FD9B4),
    onSurface = Color(0xFF0B3B35),
    statusCardPalette = StatusCardPalette(
        working = DarkWorking,
        preparing = DarkPreparing,
        window = DarkWindow,
        rest = DarkRest,
        selfHelp = DarkSelf,
        unavailable = DarkUnavailable
    ),
    stripPalette = StripPalette(
        working = StripToneColors(
            border = Color(0xFF152420),
            surface = Color(0xFF223630),
            ink = Color(0xFF7FD9B4)
        ),
        preparing = StripToneColors(
            border = Color(0xFF242B20),
            surface = Color(0xFF6F6B42),
            ink = Color(0xFFD9B45B)
        ),
        rest = StripToneColors(
            border = Color(0xFF152420),
            surface = Color(0xFF223630),
            ink = Color(0xFF8FA39B)
        ),
        selfHelp = StripToneColors(
            border = Color(0xFF1F1D14),
            surface = Color(0xFF6F6B42),
            ink = Color(0xFFD9B45B)
        )
    ),
    darkTheme = true
)

/**
 * Without a provider, reads fall back to the light palette. Because it is a static local,
 * providing a different value recomposes the whole provided subtree rather than only the readers.
 */
val LocalEvreLixColors: ProvidableCompositionLocal<EvreLixColors> = staticCompositionLocalOf { LightEvreLixColors }

/**
 * Returns one of the two shared top-level instances. The same object comes back on every call for
 * a given flag, so equality checks between calls hold.
 */
fun evreLixColors(darkTheme: Boolean): EvreLixColors =
    if (darkTheme) DarkEvreLixColors else LightEvreLixColors
