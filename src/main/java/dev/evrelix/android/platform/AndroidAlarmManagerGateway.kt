/*
 * Implements the alarm gateway on AlarmManager by scheduling broadcasts to the alarm receiver on
 * the elapsed-realtime clock, so they wake the device and may fire while idle. Each deadline kind
 * owns one PendingIntent slot, so setting a kind replaces its earlier alarm and cancel targets
 * that same slot. Platform exceptions are caught and reported as false or ignored.
 */
package dev.evrelix.android.platform

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import dev.evrelix.android.service.EvreLixAlarmReceiver
import dev.evrelix.core.DeadlineKind

class AndroidAlarmManagerGateway(private val context: Context) : AndroidAlarmGateway {
    private val alarms = context.getSystemService(AlarmManager::class.java)
    /**
     * Before Android 12 exact alarms need no permission, so the answer is true there; later
     * versions ask AlarmManager.
     */
    override fun exactAvailable(): Boolean = try { Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms() } catch (e: RuntimeException) { false }
    override fun set(kind: DeadlineKind, cycleId: Long, generation: Long, epoch: String, atMonotonicMs: Long, exact: Boolean): Boolean {
        val intent = try {
            Intent(context, EvreLixAlarmReceiver::class.java).apply {
                putExtra("epoch", epoch); putExtra("cycle", cycleId); putExtra("generation", generation)
            }.let { pending(kind, it) }
        } catch (e: RuntimeException) { return false }
        return try {
            if (exact) alarms.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, atMonotonicMs, intent)
            else alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, atMonotonicMs, intent)
            true
        } catch (e: RuntimeException) { false }
    }
    override fun cancel(kind: DeadlineKind) { try { alarms.cancel(pending(kind)) } catch (e: RuntimeException) {} }
    /**
     * The request code is the kind's ordinal and the data URI carries its name, so intents match
     * per kind whatever their extras. FLAG_UPDATE_CURRENT overwrites the extras already held in
     * that slot.
     */
    private fun pending(kind: DeadlineKind, value: Intent = Intent(context, EvreLixAlarmReceiver::class.java)): PendingIntent = PendingIntent.getBroadcast(
        context, kind.ordinal, value.apply { data = Uri.parse("evrelix://deadline/${kind.name}") },
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}
