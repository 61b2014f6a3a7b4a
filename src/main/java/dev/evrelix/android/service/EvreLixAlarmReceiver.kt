/*
 * Turns an alarm broadcast into a foreground service start, doing the file work on a background
 * thread. onReceive parses the intent into a request, then admit resolves the boot epoch, claims
 * the matching deadline in the ledger, checks the stored startup state and records a pending alarm
 * with a fresh nonce before starting the service. Each failure after the claim puts the deadline
 * back with restore.
 */
package dev.evrelix.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import dev.evrelix.android.continuity.AndroidAlarmAdmission
import dev.evrelix.android.continuity.AndroidAlarmRequest
import dev.evrelix.android.continuity.AndroidBootCounts
import dev.evrelix.android.continuity.AndroidContinuityLedger
import dev.evrelix.android.continuity.AndroidDeadlineLedger
import dev.evrelix.android.continuity.AndroidEpoch
import dev.evrelix.android.continuity.AndroidPendingAlarm
import dev.evrelix.android.storage.CanonicalStartupReader
import dev.evrelix.android.storage.CanonicalStartupState
import dev.evrelix.core.DeadlineKind
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

/** Converts a scheduler alarm wake into foreground service work. */
class EvreLixAlarmReceiver : BroadcastReceiver() {
    private companion object {
        /**
         * One shared daemon thread runs every admit call in turn, so this receiver never touches
         * the ledger files from two broadcasts at once.
         */
        private val worker = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "EvreLix-alarm").apply { isDaemon = true }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val request = request(intent) ?: return
        val app = context.applicationContext
        // goAsync keeps the broadcast alive past onReceive, and finish in the finally releases it
        // whether admit returns or throws.
        val pending = goAsync()
        worker.execute {
            try {
                admit(app, request)
            } catch (e: RuntimeException) {
            } finally {
                pending.finish()
            }
        }
    }

    private fun request(intent: Intent): AndroidAlarmRequest? {
        val data = intent.data ?: return null
        // The last URI path segment must equal a DeadlineKind constant name exactly, or the intent
        // is ignored.
        val kind = data.lastPathSegment
            ?.let { name -> DeadlineKind.entries.firstOrNull { it.name == name } }
            ?: return null
        val epoch = intent.getStringExtra("epoch") ?: return null
        val cycle = intent.getLongExtra("cycle", -1L)
        val generation = intent.getLongExtra("generation", -1L)
        // A missing extra reads as -1, so an absent cycle or generation rejects the intent.
        if (cycle < 0L || generation < 0L) return null
        return AndroidAlarmRequest(kind, cycle, generation, epoch)
    }

    private fun admit(app: Context, request: AndroidAlarmRequest) {
        val root = File(app.noBackupFilesDir, "continuity")
        val epoch = AndroidContinuityLedger(
            File(root, "epoch.txt"),
            { AndroidBootCounts.read(app) }
        ).resolve()
        if (epoch !is AndroidEpoch.Established) return
        val deadlines = AndroidDeadlineLedger(File(root, "deadlines.txt"), File(root, "consumed.txt"))
        val accepted = deadlines.claim(request, epoch.value, SystemClock.elapsedRealtime())
            // Any admission other than Accepted ends here without a restore, since nothing was
            // claimed.
            as? AndroidAlarmAdmission.Accepted ?: return
        val canonical = CanonicalStartupReader.read(File(app.noBackupFilesDir, "engine"))
        // An unknown or disabled startup state releases the claim instead of starting work.
        if (canonical !is CanonicalStartupState.Known || !canonical.enabled) {
            deadlines.restore(accepted.deadline)
            return
        }
        val nonce = UUID.randomUUID().toString()
        val pending = AndroidPendingAlarm(File(root, "pending-alarm.txt"))
        // A failed write returns the claimed deadline and skips the service start.
        if (!pending.write(accepted.deadline, nonce)) {
            deadlines.restore(accepted.deadline)
            return
        }
        try {
            app.startForegroundService(
                Intent(app, EvreLixService::class.java)
                    .setAction("dev.evrelix.action.DEADLINE")
                    .putExtra("dev.evrelix.alarm.nonce", nonce)
            )
        } catch (e: RuntimeException) {
            // The service could not be started: drop the pending slot and return the deadline.
            pending.clear()
            deadlines.restore(accepted.deadline)
        }
    }
}
