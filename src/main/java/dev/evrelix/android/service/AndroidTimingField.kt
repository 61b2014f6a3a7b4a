/*
 * Declares three timing field constants, WORK, WINDOW and REST, with no behavior.
 */
package dev.evrelix.android.service

enum class AndroidTimingField { WORK, WINDOW, REST }
