/*
 * Enumerates sixteen symbol names; no drawing or resource is attached to them.
 */
package dev.evrelix.ui

enum class UiSymbol {
    CLOCK,
    MEDAL,
    SETTINGS,
    PAUSE,
    INFO,
    CHECK,
    LOCK,
    WINDOW,
    EYES,
    ARROW_LEFT,
    CHEVRON,
    USER,
    LEAF,
    PLAY,
    BELL,
    CLOSE,
}
