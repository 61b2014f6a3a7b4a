/*
 * One foreground notice; ForegroundNoticeState compares these by data-class equality to skip
 * repeats.
 */
package dev.evrelix.android.platform

data class ForegroundNotice(
    val title: String,
    val text: String,
    val chronometerTargetUtc: Long? = null,
)
