/*
 * Reacts to boot-completed and package-replaced broadcasts by asking AndroidStartupRuntime for an
 * admission. When one arrives, it starts the service with that admission's nonce. The broadcast is
 * held open with goAsync until the runtime's callback runs.
 */
package dev.evrelix.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.atomic.AtomicBoolean

/** Admits one post-boot or package-replacement startup. */
class EvreLixStartupReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action returns before goAsync, so nothing is left pending.
        val reason = when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> AndroidLaunchReason.OS_BOOT
            Intent.ACTION_MY_PACKAGE_REPLACED -> AndroidLaunchReason.PACKAGE_REPLACED
            else -> return
        }
        // Skip when the service coalesces this startup with one already in progress.
        if (EvreLixService.coalesceStartup()) return
        val pending = goAsync()
        // The flag lets finish run only once, even if the callback is invoked more than once.
        val finished = AtomicBoolean(false)
        AndroidStartupRuntime.request(context, reason) { admission ->
            try {
                admission?.let {
                    try {
                        context.startForegroundService(
                            Intent(context, EvreLixService::class.java)
                                .putExtra("dev.evrelix.startup.admission", it.nonce)
                        )
                    } catch (e: RuntimeException) {
                        // If starting the service throws, the admission is handed back to discard.
                        AndroidStartupRuntime.discard(it)
                    }
                }
            } finally {
                if (finished.compareAndSet(false, true)) pending.finish()
            }
        }
    }
}
