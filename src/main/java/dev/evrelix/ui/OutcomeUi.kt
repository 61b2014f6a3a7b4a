/*
 * Lists the four outcome values the UI can show, UNKNOWN among them.
 */
package dev.evrelix.ui

enum class OutcomeUi { SUCCESS, MISSED, CANCELLED, UNKNOWN }
