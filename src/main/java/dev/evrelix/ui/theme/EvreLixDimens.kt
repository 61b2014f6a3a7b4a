package dev.evrelix.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Fixed dp sizes. Where Compact and Tight variants exist, each is smaller than the last, e.g.
 * MainHorizontal 26, 16, 12.
 */
object EvreLixDimens {
    val ContentMax = 1024.dp
    /**
     * 96dp wider than ContentMax.
     */
    val AppWindowMax = 1120.dp
    val SettingsCardMax = 900.dp
    val MainHorizontal = 26.dp
    val MainHorizontalCompact = 16.dp
    val MainHorizontalTight = 12.dp
    val MainTop = 20.dp
    val MainTopCompact = 14.dp
    val MainTopTight = 12.dp
    val MainBottom = 30.dp
    val MainBottomCompact = 20.dp
    val MainBottomTight = 18.dp
    val HeaderVertical = 15.dp
    val HeaderCompactVertical = 12.dp
    val HeaderMinHeight = 70.dp
    val BrandLogoWidth = 30.dp
    val BrandLogoHeight = 18.dp
    val BrandLogoCompactWidth = 27.dp
    val TabHeight = 48.dp
    val TabHorizontal = 15.dp
    val TabContainerPadding = 4.dp
    /**
     * 48dp is the Material minimum touch target; FocusTarget sits 2dp above it.
     */
    val IconTarget = 48.dp
    val PrimaryTarget = 48.dp
    val FocusTarget = 50.dp
    val SymbolDefault = 24.dp
    val SymbolSmall = 17.dp
    val SymbolNavigation = 20.dp
    val SymbolSettings = 22.dp
    val StripMinHeight = 48.dp
    /**
     * Larger than StripMinHeight, unlike most Compact values.
     */
    val StripMinHeightCompact = 64.dp
    val StripRadius = 14.dp
    val StripActionHeight = 48.dp
    val NoticeRadius = 14.dp
    val CardRadius = 24.dp
    val CardRadiusCompact = 20.dp
    val SideCardRadius = 22.dp
    val SideCardRadiusCompact = 18.dp
    val CardPadding = 34.dp
    val CardPaddingCompact = 20.dp
    val CardPaddingTight = 16.dp
    val SideCardPadding = 22.dp
    val SideCardPaddingCompact = 18.dp
    val GridGap = 16.dp
    val GridGapCompact = 12.dp
    val StatusMinHeight = 458.dp
    val StatusNoteMinHeight = 67.dp
    /**
     * Compact is larger here: 88dp against 67dp.
     */
    val StatusNoteMinHeightCompact = 88.dp
    val WarningMinHeight = 50.dp
    val MeterHeight = 5.dp
    val MascotWidth = 254.dp
    val MascotWidthCompact = 124.dp
    val MascotWidthTight = 114.dp
    val MascotTop = 12.dp
    /**
     * Compact is larger here: 16dp against 12dp.
     */
    val MascotTopCompact = 16.dp
    val MascotEnd = 12.dp
    val MascotEndCompact = 8.dp
    val MascotEndTight = 6.dp
    val HaloSize = 364.dp
    val HaloSizeCompact = 236.dp
    /**
     * The only negative entries.
     */
    val HaloTop = (-96).dp
    val HaloTopCompact = (-64).dp
    val HaloEnd = 84.dp
    val HaloEndCompact = 60.dp
    val HaloInset = 58.dp
    val HaloInsetCompact = 38.dp
    val HelperMinHeight = 52.dp
    val SwitchWidth = 64.dp
    val SwitchHeight = 34.dp
    /**
     * Knob plus both insets is 26 + 2×3 = 32dp, within the 34dp SwitchHeight.
     */
    val SwitchKnob = 26.dp
    val SwitchInset = 3.dp
    val PauseHorizontal = 18.dp
    val NextIcon = 56.dp
    val NextIconRadius = 16.dp
    val TagRadius = 6.dp
    val BadgeDot = 16.dp
    val NearestMedallion = 38.dp
    val MiniBarHeight = 4.dp
    val ButtonRadius = 12.dp
    val PauseButtonRadius = 13.dp
    val SmallRadius = 10.dp
    val FocusWidth = 3.dp
    val FocusOffset = 3.dp
    val FocusRadius = 8.dp
}
