/*
 * Builds the app's Compose theme: it picks light or dark from an override or the system setting,
 * loads the Onest family at four weights, and derives both Material typography and an extended set
 * of text styles from that one family. The palette is mapped onto Material's color slots, with a
 * different primary source per mode. The palette, the extended styles and the focus-ring flag are
 * published through composition locals that wrap MaterialTheme, so content can read Material's
 * values and the app's own.
 */
package dev.evrelix.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Shapes
import androidx.compose.material.Typography
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.evrelix.ui.components.LocalKeyboardFocusRing
import dev.evrelix.ui.generated.resources.Res
import dev.evrelix.ui.generated.resources.onest_light
import dev.evrelix.ui.generated.resources.onest_medium
import dev.evrelix.ui.generated.resources.onest_regular
import dev.evrelix.ui.generated.resources.onest_semibold

import org.jetbrains.compose.resources.Font

/**
 * Static local with no usable default: reading it outside the provider in EvreLixMaterialTheme
 * throws. Changing the provided value recomposes the whole subtree, not only the readers.
 */
val LocalEvreLixTypography = staticCompositionLocalOf<EvreLixTypography> {
    // The lambda runs only when a reader finds no provider; error throws an IllegalStateException
    // carrying this message.
    error("EvreLixTypography is available only inside EvreLixTheme")
}

/**
 * Wraps content in the app theme. darkThemeOverride set to null follows the system, while true or
 * false forces a mode. keyboardFocusRing is only passed through to LocalKeyboardFocusRing. The
 * palette, fonts and styles are rebuilt on each composition of this function.
 */
@Composable
fun EvreLixMaterialTheme(
    darkThemeOverride: Boolean? = null,
    keyboardFocusRing: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Elvis fallback: an override of false gives the light theme even when the system is dark, and
    // only null consults isSystemInDarkTheme.
    val useDarkTheme = darkThemeOverride ?: isSystemInDarkTheme()
    // The same palette object feeds the Material colors below and LocalEvreLixColors, so the two
    // stay in step.
    val palette = evreLixColors(useDarkTheme)

    // The compose-resources Font is composable, so the family has to be built inside composition.
    // A style that asks for a weight not listed here, such as Bold, gets the closest of these four
    // faces.
    val onestFamily = FontFamily(
        Font(Res.font.onest_light, FontWeight.Light),
        Font(Res.font.onest_regular, FontWeight.Normal),
        Font(Res.font.onest_medium, FontWeight.Medium),
        Font(Res.font.onest_semibold, FontWeight.SemiBold),
    )
    // Both typography builders take the same family, so Material roles and extended styles render
    // with identical faces.
    val materialTypography = evreLixMaterialTypography(onestFamily)
    val extendedTypography = evreLixExtendedTypography(onestFamily)

    // Material's `primary` / `secondary` drive the default focus rings, text selection, enabled
    // switch tracks, and the progress-indicator color.
    val colors = if (useDarkTheme) {
        // In dark mode the primary slot takes palette.good rather than palette.primary, and
        // onPrimary comes from ColorTokens instead of palette.primaryInk. Slots not passed, such
        // as error and secondaryVariant, keep darkColors defaults.
        darkColors(
            primary = palette.good,
            primaryVariant = palette.primary2,
            secondary = palette.brass,
            background = palette.page,
            surface = palette.surface,
            onPrimary = ColorTokens.darkOnPrimary,
            onSecondary = palette.ink,
            onBackground = palette.ink,
            onSurface = palette.ink,
        )
    } else {
        // The light branch uses palette.primary with palette.primaryInk on top. Every other slot
        // matches the dark branch, and unlisted slots keep lightColors defaults.
        lightColors(
            primary = palette.primary,
            primaryVariant = palette.primary2,
            secondary = palette.brass,
            background = palette.page,
            surface = palette.surface,
            onPrimary = palette.primaryInk,
            onSecondary = palette.ink,
            onBackground = palette.ink,
            onSurface = palette.ink,
        )
    }

    // The locals are provided outside MaterialTheme, so everything inside content can read both
    // them and MaterialTheme's values.
    CompositionLocalProvider(
        LocalEvreLixColors provides palette,
        LocalEvreLixTypography provides extendedTypography,
        LocalKeyboardFocusRing provides keyboardFocusRing,
    ) {
        // In Material, Button takes shapes.small (12dp corners) and Card takes shapes.medium (22dp
        // corners).
        MaterialTheme(
            colors = colors,
            typography = materialTypography,
            shapes = Shapes(
                small = RoundedCornerShape(12.dp),
                medium = RoundedCornerShape(22.dp),
                large = RoundedCornerShape(24.dp),
            ),
            content = content,
        )
    }
}

/**
 * Only ten roles are set. h1 to h3 keep Typography's default sizes, and defaultFontFamily puts
 * Onest on those and on any other style that lacks a family.
 */
private fun evreLixMaterialTypography(onest: FontFamily): Typography {
    // Line height and letter spacing scale with size, worked out as Double before .sp: 21 × 1.18 =
    // 24.78sp line height and -0.022 × 21 = -0.462sp spacing, which tightens the heading.
    val h4 = TextStyle(fontFamily = onest, fontSize = 21.sp, fontWeight = FontWeight.SemiBold, lineHeight = (21 * 1.18).sp, letterSpacing = (-0.022 * 21).sp)
    val h5 = TextStyle(fontFamily = onest, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, lineHeight = (19 * 1.2).sp, letterSpacing = (-0.022 * 19).sp)
    // The ratios ease as size drops: 16 × 1.25 = 20sp line height, with spacing of only -0.24sp.
    val h6 = TextStyle(fontFamily = onest, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = (16 * 1.25).sp, letterSpacing = (-0.015 * 16).sp)
    val subtitle1 = TextStyle(fontFamily = onest, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = (15 * 1.5).sp)
    // 12.5 × 1.5 = 18.75sp line height. Medium weight selects the onest_medium face.
    val subtitle2 = TextStyle(fontFamily = onest, fontSize = 12.5.sp, fontWeight = FontWeight.Medium, lineHeight = (12.5 * 1.5).sp)
    // No weight is set, so the text falls back to normal weight, the onest_regular face.
    val body1 = TextStyle(fontFamily = onest, fontSize = 15.sp, lineHeight = (15 * 1.5).sp)
    // body2 gets the loosest ratio here: 13.5 × 1.55 = 20.925sp.
    val body2 = TextStyle(fontFamily = onest, fontSize = 13.5.sp, lineHeight = (13.5 * 1.55).sp)
    // Same size as body2 but with a tight 13.5 × 1.2 = 16.2sp line height, suited to single-line
    // labels.
    val button = TextStyle(fontFamily = onest, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = (13.5 * 1.2).sp)
    val caption = TextStyle(fontFamily = onest, fontSize = 12.5.sp, lineHeight = (12.5 * 1.5).sp)
    // The only positive letter spacing among these roles: 0.13 × 10.5 = 1.365sp widens the small
    // semibold capitals.
    val overline = TextStyle(fontFamily = onest, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = (10.5 * 1.3).sp, letterSpacing = (0.13 * 10.5).sp)

    // Role styles set no color, so text takes the color provided by Material.
    return Typography(
        h4 = h4,
        h5 = h5,
        h6 = h6,
        subtitle1 = subtitle1,
        subtitle2 = subtitle2,
        body1 = body1,
        body2 = body2,
        button = button,
        caption = caption,
        overline = overline,
        defaultFontFamily = onest,
    )
}

/**
 * Several entries repeat Material roles. settingsTitle matches h4, cardTitle h5, sectionTitle h6,
 * statLabel subtitle2, badgeDescription body2, and caption and overline match their namesakes.
 * They are separate objects, so an edit to one does not reach the other. "tnum" on timer,
 * statValue and settingValue gives digits equal widths, so changing numbers keep their width.
 * timer's line height, 84 × 0.95 = 79.8sp, is below its font size.
 */
private fun evreLixExtendedTypography(onest: FontFamily): EvreLixTypography = EvreLixTypography(
    timer = TextStyle(fontFamily = onest, fontSize = 84.sp, fontWeight = FontWeight.Light, lineHeight = (84 * 0.95).sp, letterSpacing = (-0.055 * 84).sp, fontFeatureSettings = "tnum"),
    statusTitle = TextStyle(fontFamily = onest, fontSize = 28.sp, fontWeight = FontWeight.SemiBold, lineHeight = (28 * 1.1).sp, letterSpacing = (-0.03 * 28).sp),
    pageTitle = TextStyle(fontFamily = onest, fontSize = 30.sp, fontWeight = FontWeight.SemiBold, lineHeight = (30 * 1.1).sp, letterSpacing = (-0.03 * 30).sp),
    settingsTitle = TextStyle(fontFamily = onest, fontSize = 21.sp, fontWeight = FontWeight.SemiBold, lineHeight = (21 * 1.18).sp, letterSpacing = (-0.022 * 21).sp),
    statLabel = TextStyle(fontFamily = onest, fontSize = 12.5.sp, fontWeight = FontWeight.Medium, lineHeight = (12.5 * 1.5).sp),
    cardTitle = TextStyle(fontFamily = onest, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, lineHeight = (19 * 1.2).sp, letterSpacing = (-0.022 * 19).sp),
    sectionTitle = TextStyle(fontFamily = onest, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = (16 * 1.25).sp, letterSpacing = (-0.015 * 16).sp),
    statusSub = TextStyle(fontFamily = onest, fontSize = 14.5.sp, lineHeight = (14.5 * 1.55).sp),
    badgeDescription = TextStyle(fontFamily = onest, fontSize = 13.5.sp, lineHeight = (13.5 * 1.55).sp),
    statusWarning = TextStyle(fontFamily = onest, fontSize = 13.sp, lineHeight = (13 * 1.5).sp),
    bodySmall = TextStyle(fontFamily = onest, fontSize = 12.sp, lineHeight = (12 * 1.5).sp),
    caption = TextStyle(fontFamily = onest, fontSize = 12.5.sp, lineHeight = (12.5 * 1.5).sp),
    bodySmallTight = TextStyle(fontFamily = onest, fontSize = 11.5.sp, lineHeight = (11.5 * 1.4).sp),
    overline = TextStyle(fontFamily = onest, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = (10.5 * 1.3).sp, letterSpacing = (0.13 * 10.5).sp),
    navCompact = TextStyle(fontFamily = onest, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = (10.5 * 1.2).sp, letterSpacing = (0.02 * 10.5).sp),
    chip = TextStyle(fontFamily = onest, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = (12.5 * 1.2).sp),
    nav = TextStyle(fontFamily = onest, fontSize = 13.5.sp, fontWeight = FontWeight.Medium, lineHeight = (13.5 * 1.2).sp),
    tag = TextStyle(fontFamily = onest, fontSize = 11.5.sp, fontWeight = FontWeight.Medium, lineHeight = (11.5 * 1.2).sp),
    statValue = TextStyle(fontFamily = onest, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, lineHeight = (22 * 1.1).sp, letterSpacing = (-0.03 * 22).sp, fontFeatureSettings = "tnum"),
    settingValue = TextStyle(fontFamily = onest, fontSize = 30.sp, fontWeight = FontWeight.SemiBold, lineHeight = (30 * 1.0).sp, letterSpacing = (-0.035 * 30).sp, fontFeatureSettings = "tnum"),
    micro = TextStyle(fontFamily = onest, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, lineHeight = (10 * 1.2).sp, letterSpacing = (0.07 * 10).sp),
    statusNote = TextStyle(fontFamily = onest, fontSize = 11.5.sp, lineHeight = (11.5 * 1.45).sp),
    buttonSmall = TextStyle(fontFamily = onest, fontSize = 12.5.sp, fontWeight = FontWeight.Medium, lineHeight = (12.5 * 1.2).sp),
    badgeTitle = TextStyle(fontFamily = onest, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = (14.5 * 1.25).sp, letterSpacing = (-0.01 * 14.5).sp),
)
