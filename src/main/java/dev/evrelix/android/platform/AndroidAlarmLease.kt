/*
 * Holds a partial CPU wake lock while alarm work runs. If acquiring it fails, callers get an
 * inactive lease instead of an exception, and close releases the lock only while it is still held.
 */
package dev.evrelix.android.platform

import android.content.Context
import android.os.PowerManager

class AndroidAlarmLease private constructor(private val lock: PowerManager.WakeLock?) : CpuLease {
    override val active: Boolean get() = lock?.isHeld == true

    override fun close() { try { if (lock?.isHeld == true) lock.release() } catch (e: RuntimeException) {} }

    companion object {
        fun acquire(context: Context): AndroidAlarmLease = try {
            val power = context.getSystemService(PowerManager::class.java)
            val lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "evrelix:alarm-reconcile")
            // Turning off reference counting lets a single release drop the lock, and the 5-second
            // timeout frees the CPU even if close is never called.
            lock.setReferenceCounted(false); lock.acquire(5_000L); AndroidAlarmLease(lock)
        } catch (e: RuntimeException) { AndroidAlarmLease(null) }
    }
}
