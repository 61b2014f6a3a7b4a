/*
 * A process-wide entry point that connects AndroidStartupAdmissions to Android. It uses
 * elapsedRealtime as the clock, main-looper posts for deadlines and owner callbacks, and one
 * daemon thread to read canonical state from the "engine" directory in no-backup storage.
 * Admissions are redeemed either from an intent's TOKEN extra or directly by token.
 */
package dev.evrelix.android.service

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import dev.evrelix.android.storage.CanonicalStartupReader
import java.io.File
import java.util.concurrent.Executors

object AndroidStartupRuntime {
    const val TOKEN = "dev.evrelix.startup.admission"
    const val CONFIRM_STICKY = "dev.evrelix.startup.CONFIRM_STICKY"
    const val CONFIRM_NONCE = "dev.evrelix.startup.confirmation"
    /**
     * The main-looper handler makes all deadline and owner callbacks run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single daemon thread runs canonical reads one at a time and does not keep the process
     * alive.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "EvreLix-startup-read").apply { isDaemon = true } }
    /**
     * The deadline delay is clamped at zero, so a deadline that has already passed fires at the
     * next loop. The returned lambda removes the posted runnable.
     */
    private val admissions = AndroidStartupAdmissions(
        now = { SystemClock.elapsedRealtime() },
        deadlines = StartupDeadline { deadline, expire -> val runnable = Runnable { expire() }; handler.postDelayed(runnable, (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0)); { handler.removeCallbacks(runnable) } },
        worker = SingleStartupReadWorker { task -> executor.execute { task() } },
        postOwner = { action -> handler.post { action() } },
    )
    fun request(context: Context, reason: AndroidLaunchReason, result: (StartupAdmission?) -> Unit): () -> Unit {
        val appContext = context.applicationContext
        // A failed unlock check counts as locked, which makes the request return null at once.
        val unlocked = try { AndroidStartupAccess.unlocked(appContext) } catch (_: RuntimeException) { false }
        // The read lambda runs on the executor; the access lambda runs later, inside the
        // main-thread owner callback.
        return admissions.request(reason, unlocked, { CanonicalStartupReader.read(File(appContext.noBackupFilesDir, "engine")) }, { AndroidStartupAccess.available(appContext) }, result)
    }
    fun consume(intent: Intent): StartupAdmission? = admissions.consume(intent.getStringExtra(TOKEN))
    fun consume(token: StartupAdmission): StartupAdmission? = admissions.consume(token.nonce)
    fun invalidateCommittedOff() = admissions.invalidateCommittedOff()
    fun hasPending(): Boolean = admissions.hasPending
    /**
     * The result is ignored; consuming only clears a matching issued admission.
     */
    fun discard(token: StartupAdmission) { admissions.consume(token.nonce) }
}
