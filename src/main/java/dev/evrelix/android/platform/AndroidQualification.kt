/*
 * Three qualification levels: unqualified, production and controlled fixture.
 */
package dev.evrelix.android.platform

enum class AndroidQualification {
    UNQUALIFIED,
    PRODUCTION,
    CONTROLLED_FIXTURE,
}
