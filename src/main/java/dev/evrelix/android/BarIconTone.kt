/*
 * Icon tone for a system bar; systemBarIcons picks LIGHT in dark theme.
 */
package dev.evrelix.android

internal enum class BarIconTone { LIGHT, DARK }
