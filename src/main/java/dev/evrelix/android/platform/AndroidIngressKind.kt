package dev.evrelix.android.platform

/**
 * The kind of fact reported by a foreground-only authority.
 */
public enum class AndroidIngressKind {
    SCREEN_ON,
    SCREEN_OFF,
    USER_PRESENT,
    /**
     * The kinds from here on carry no screen fact and classify as AMBIGUOUS.
     */
    CALL_STATE,
    REGISTRATION,
    PERMISSION_LOST,
}
