package dev.evrelix.android.service

/** Submits startup-read [work]; returns whether it was accepted. */
fun interface StartupReadWorker {
    fun submit(work: () -> Unit): Boolean
}
