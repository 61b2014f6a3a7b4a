/*
 * Lists four sticky-delivery outcomes as plain constants with no behavior.
 */
package dev.evrelix.android.service

enum class StickyDelivery { CONFIRMED, KEEP_CURRENT, DEFER_STOP, STOP_STARTED }
