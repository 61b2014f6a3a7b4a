/*
 * Registers the four Onest font weights as lazily created FontResource values, one .ttf file each,
 * reachable through extension properties on Res.font. Each resource wraps a single unqualified
 * ResourceItem whose path is the shared prefix plus font/<name>.ttf. The collector function puts
 * all four, under their bare names, into the map that Res.allFontResources builds on first access.
 */
@file:OptIn(InternalResourceApi::class)

package dev.evrelix.ui.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Same prefix as in Res. A font path resolves to e.g.
 * composeResources/dev.evrelix.ui.generated.resources/font/onest_light.ttf.
 */
private const val MD: String = "composeResources/dev.evrelix.ui.generated.resources/"

/**
 * The id carries the font: prefix, as in font:onest_light, while the collector key below is just
 * onest_light.
 */
private val onest_lightResource by lazy { FontResource("font:onest_light", setOf(
    ResourceItem(setOf(), "${MD}font/onest_light.ttf", -1, -1),
)) }

internal val Res.font.onest_light: FontResource
  get() = onest_lightResource

private val onest_mediumResource by lazy { FontResource("font:onest_medium", setOf(
    ResourceItem(setOf(), "${MD}font/onest_medium.ttf", -1, -1),
)) }

internal val Res.font.onest_medium: FontResource
  get() = onest_mediumResource

private val onest_regularResource by lazy { FontResource("font:onest_regular", setOf(
    ResourceItem(setOf(), "${MD}font/onest_regular.ttf", -1, -1),
)) }

internal val Res.font.onest_regular: FontResource
  get() = onest_regularResource

private val onest_semiboldResource by lazy { FontResource("font:onest_semibold", setOf(
    ResourceItem(setOf(), "${MD}font/onest_semibold.ttf", -1, -1),
)) }

internal val Res.font.onest_semibold: FontResource
  get() = onest_semiboldResource

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("onest_light", Res.font.onest_light)
  map.put("onest_medium", Res.font.onest_medium)
  map.put("onest_regular", Res.font.onest_regular)
  map.put("onest_semibold", Res.font.onest_semibold)
}
