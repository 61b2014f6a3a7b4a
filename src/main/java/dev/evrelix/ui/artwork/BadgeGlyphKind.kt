/*
 * Enumerates seven badge glyph kinds; no artwork is attached to them.
 */
package dev.evrelix.ui.artwork

enum class BadgeGlyphKind {
    Star,
    Sun,
    Flower,
    Cup,
    Sprout,
    Tree,
    Crown,
}
