/*
 * Declares one lazily built DrawableResource per PNG image and exposes each one as an extension
 * property on Res.drawable. Each resource holds a single ResourceItem with no qualifiers, so the
 * same file serves every configuration. Its path is the shared prefix plus drawable/<name>.png.
 * The collector function copies all four into a caller's map, which is how
 * Res.allDrawableResources gets filled.
 */
@file:OptIn(InternalResourceApi::class)

package dev.evrelix.ui.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * This must match the prefix that Res.readBytes and Res.getUri prepend, so that item paths point
 * into the same resource directory.
 */
private const val MD: String = "composeResources/dev.evrelix.ui.generated.resources/"

private val capybara_alertResource by lazy { DrawableResource("drawable:capybara_alert", setOf(
    ResourceItem(setOf(), "${MD}drawable/capybara_alert.png", -1, -1),
)) }

internal val Res.drawable.capybara_alert: DrawableResource
  get() = capybara_alertResource

private val capybara_hero_v2Resource by lazy { DrawableResource("drawable:capybara_hero_v2", setOf(
    ResourceItem(setOf(), "${MD}drawable/capybara_hero_v2.png", -1, -1),
)) }

internal val Res.drawable.capybara_hero_v2: DrawableResource
  get() = capybara_hero_v2Resource

private val capybara_medalResource by lazy { DrawableResource("drawable:capybara_medal", setOf(
    ResourceItem(setOf(), "${MD}drawable/capybara_medal.png", -1, -1),
)) }

internal val Res.drawable.capybara_medal: DrawableResource
  get() = capybara_medalResource

private val capybara_sleepResource by lazy { DrawableResource("drawable:capybara_sleep", setOf(
    ResourceItem(setOf(), "${MD}drawable/capybara_sleep.png", -1, -1),
)) }

internal val Res.drawable.capybara_sleep: DrawableResource
  get() = capybara_sleepResource

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("capybara_alert", Res.drawable.capybara_alert)
  map.put("capybara_hero_v2", Res.drawable.capybara_hero_v2)
  map.put("capybara_medal", Res.drawable.capybara_medal)
  map.put("capybara_sleep", Res.drawable.capybara_sleep)
}
