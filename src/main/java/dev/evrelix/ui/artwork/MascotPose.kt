/*
 * Lists five mascot poses; Mascot maps Medal and Celebrate to one image.
 */
package dev.evrelix.ui.artwork

enum class MascotPose {
    Alert,
    Sleep,
    Medal,
    Celebrate,
    Wave,
}
