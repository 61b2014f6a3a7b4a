/*
 * Holds the app's fixed dp sizes as read-only values on one singleton object, with no mutable
 * state and no call order to follow. Base sizes sit beside their Compact and Tight variants.
 * Nothing here picks between them, so the code that reads these values decides which variant
 * applies.
 */
package dev.evrelix.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Fixed dp sizes. Where Compact and Tight variants exist, each is smaller than the last, e.g.
 * mainHorizontal 26, 16, 12.
 */
object EvreLixDimens {
    val contentMax = 1024.dp
    /**
     * 96dp wider than contentMax.
     */
    val appWindowMax = 1120.dp
    /**
     * This is 124dp narrower than contentMax and 220dp narrower than appWindowMax.
     */
    val settingsCardMax = 900.dp
    val mainHorizontal = 26.dp
    val mainHorizontalCompact = 16.dp
    val mainHorizontalTight = 12.dp
    val mainTop = 20.dp
    val mainTopCompact = 14.dp
    val mainTopTight = 12.dp
    val mainBottom = 30.dp
    val mainBottomCompact = 20.dp
    val mainBottomTight = 18.dp
    val headerVertical = 15.dp
    val headerCompactVertical = 12.dp
    val headerMinHeight = 70.dp
    val brandLogoWidth = 30.dp
    val brandLogoHeight = 18.dp
    val brandLogoCompactWidth = 27.dp
    val tabHeight = 48.dp
    val tabHorizontal = 15.dp
    val tabContainerPadding = 4.dp
    /**
     * 48dp is the Material minimum touch target; focusTarget sits 2dp above it.
     */
    val iconTarget = 48.dp
    val primaryTarget = 48.dp
    val focusTarget = 50.dp
    val symbolDefault = 24.dp
    val symbolSmall = 17.dp
    val symbolNavigation = 20.dp
    val symbolSettings = 22.dp
    val stripMinHeight = 48.dp
    /**
     * Larger than stripMinHeight, unlike most Compact values.
     */
    val stripMinHeightCompact = 64.dp
    val stripRadius = 14.dp
    val stripActionHeight = 48.dp
    val noticeRadius = 14.dp
    val cardRadius = 24.dp
    val cardRadiusCompact = 20.dp
    val heroRadius = 24.dp
    val sideCardRadius = 22.dp
    val sideCardRadiusCompact = 18.dp
    val cardPadding = 34.dp
    val cardPaddingCompact = 20.dp
    val cardPaddingTight = 16.dp
    val sideCardPadding = 22.dp
    val sideCardPaddingCompact = 18.dp
    val gridGap = 16.dp
    val gridGapCompact = 12.dp
    val statusMinHeight = 458.dp
    val statusNoteMinHeight = 67.dp
    /**
     * Like stripMinHeightCompact, the Compact value here is the larger one: 88dp against 67dp.
     */
    val statusNoteMinHeightCompact = 88.dp
    val warningMinHeight = 50.dp
    val meterHeight = 5.dp
    val mascotWidth = 254.dp
    val mascotWidthCompact = 124.dp
    val mascotWidthTight = 114.dp
    val statusBadgeSize = 56.dp
    val mascotTop = 12.dp
    /**
     * The Compact value is larger here too: 16dp against mascotTop's 12dp.
     */
    val mascotTopCompact = 16.dp
    val mascotEnd = 12.dp
    val mascotEndCompact = 8.dp
    val mascotEndTight = 6.dp
    val haloSize = 364.dp
    val haloSizeCompact = 236.dp
    /**
     * Both halo top values are negative, and the Compact one has the smaller magnitude: -64dp
     * against -96dp.
     */
    val haloTop = (-96).dp
    val haloTopCompact = (-64).dp
    val haloEnd = 84.dp
    val haloEndCompact = 60.dp
    val haloInset = 58.dp
    val haloInsetCompact = 38.dp
    val helperMinHeight = 52.dp
    val switchWidth = 64.dp
    val switchHeight = 34.dp
    /**
     * Knob plus both insets is 26 + 2×3 = 32dp, within the 34dp switchHeight.
     */
    val switchKnob = 26.dp
    /**
     * Across switchWidth, 64 - 26 - 2×3 leaves 32dp beside the knob once both insets are taken.
     */
    val switchInset = 3.dp
    val pauseHorizontal = 18.dp
    val nextIcon = 56.dp
    val nextIconRadius = 16.dp
    val tagRadius = 6.dp
    val badgeDot = 16.dp
    val nearestMedallion = 38.dp
    val miniBarHeight = 4.dp
    val buttonRadius = 12.dp
    val pauseButtonRadius = 13.dp
    val smallRadius = 10.dp
    /**
     * Together with focusOffset, this spans 3 + 3 = 6dp.
     */
    val focusWidth = 3.dp
    val focusOffset = 3.dp
    val focusRadius = 8.dp
}
