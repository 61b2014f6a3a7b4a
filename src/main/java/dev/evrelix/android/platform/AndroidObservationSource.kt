/*
 * Gathers screen on/off, user-present and per-subscription call-state events from Android into an
 * ObservationIngress and returns them through snapshot(). setEnabled(true) registers a broadcast
 * receiver, a subscription-change listener and one call callback per active subscription; close()
 * or setEnabled(false) removes them. Every event passes through record, which stamps it with clock
 * time, uptime, generation, a rising sequence, the current call state and screen flags, then
 * invokes changed. snapshot first checks for lost permission and changed subscriptions, then
 * drains the ingress. clearCalls bumps callGeneration, so callbacks from an earlier registration
 * are ignored.
 */
package dev.evrelix.android.platform

import android.Manifest
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.telephony.PhoneStateListener
import android.telephony.SubscriptionManager
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import dev.evrelix.core.CallState

/** Accepts a call-state callback only while enabled and from the current registration. */
fun callCallbackAccepted(enabled: Boolean, snapshotGeneration: Long, currentGeneration: Long): Boolean =
    enabled && snapshotGeneration == currentGeneration

internal class AndroidObservationSource(
    private val context: Context,
    private val clock: AndroidClock,
    private val changed: () -> Unit,
) : AutoCloseable {
    private val ingress = ObservationIngress()
    private val subscriptions = context.getSystemService(SubscriptionManager::class.java)
    private val subscriptionListener = object : SubscriptionManager.OnSubscriptionsChangedListener() {
        override fun onSubscriptionsChanged() {
            if (enabled) registerCalls()
        }
    }

    private var enabled = false
    /**
     * Bumped on each enable and copied into every event and every AndroidSignals.
     */
    private var generation = 0L
    /**
     * Bumped by every clearCalls; each call callback captures it when registered and drops its
     * reports once the value has moved on.
     */
    private var callGeneration = 0L
    private var sequence = 0L
    private var calls = CallState.INITIALIZING
    /**
     * Number of subscriptions registered; calls stays INITIALIZING until this many distinct
     * indexes have reported.
     */
    private var expectedCalls = 0
    private var screenRegistered = false
    /**
     * Subscription ids from the last registration; snapshot compares them with the live list to
     * decide whether to re-register.
     */
    private var registeredSubscriptions = setOf<Int>()
    /**
     * Undo actions for each registered call callback, run and emptied by clearCalls.
     */
    private val unregister = mutableListOf<() -> Unit>()
    /**
     * Keyed by position in the active subscription list, not by subscription id; values are
     * TelephonyManager call states.
     */
    private val callStates = mutableMapOf<Int, Int>()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val kind = when (intent.action) {
                Intent.ACTION_SCREEN_ON -> AndroidIngressKind.SCREEN_ON
                Intent.ACTION_SCREEN_OFF -> AndroidIngressKind.SCREEN_OFF
                Intent.ACTION_USER_PRESENT -> AndroidIngressKind.USER_PRESENT
                else -> return
            }
            record(kind)
        }
    }

    fun setEnabled(value: Boolean) {
        // Repeating the current value does nothing, so the receiver is never registered twice.
        if (enabled == value) return
        if (!value) {
            close()
            return
        }
        enabled = true
        generation += 1
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            context.registerReceiver(receiver, filter)
        }
        screenRegistered = true
        try {
            subscriptions?.addOnSubscriptionsChangedListener(context.mainExecutor, subscriptionListener)
        } catch (_: SecurityException) {
            calls = CallState.UNAVAILABLE
        }
        registerCalls()
    }

    fun snapshot(): AndroidSignals {
        // Permission was revoked while calls was not yet UNAVAILABLE: callbacks are dropped and
        // PERMISSION_LOST is recorded. The last condition makes this happen once, not on every
        // snapshot.
        if (
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) &&
            context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
            PackageManager.PERMISSION_GRANTED &&
            calls != CallState.UNAVAILABLE
        ) {
            clearCalls()
            calls = CallState.UNAVAILABLE
            record(AndroidIngressKind.PERMISSION_LOST)
        }
        // While enabled and permitted, re-register when the set of active subscription ids
        // differs, for example after a SIM is added. A runtime failure while reading the list is
        // handled as lost permission.
        if (
            enabled &&
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) &&
            context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            try {
                val current = (subscriptions?.activeSubscriptionInfoList ?: emptyList())
                    .map { it.subscriptionId }
                    .toSet()
                if (current != registeredSubscriptions) registerCalls()
            } catch (_: RuntimeException) {
                clearCalls()
                calls = CallState.UNAVAILABLE
                record(AndroidIngressKind.PERMISSION_LOST)
            }
        }
        // Drained after the checks above, so the events they record are part of this snapshot.
        val snapshot = ingress.drain()
        return AndroidSignals(
            context.getSystemService(PowerManager::class.java).isInteractive,
            context.getSystemService(KeyguardManager::class.java).isKeyguardLocked,
            calls,
            generation,
            snapshot,
            enabled && screenRegistered,
            SystemClock.uptimeMillis(),
        )
    }

    /**
     * callGeneration is bumped first, so any callback still queued from the old registration fails
     * callCallbackAccepted. A throwing undo action is ignored so the rest still run.
     */
    private fun clearCalls() {
        callGeneration += 1
        unregister.forEach {
            try {
                it()
            } catch (_: RuntimeException) {
            }
        }
        unregister.clear()
        callStates.clear()
        expectedCalls = 0
        registeredSubscriptions = emptySet()
    }

    /**
     * Always starts from clearCalls. The result is NO_TELEPHONY_VERIFIED without telephony,
     * UNAVAILABLE without permission or with no active subscription, and otherwise INITIALIZING
     * until callbacks report. Every path records one REGISTRATION event.
     */
    private fun registerCalls() {
        clearCalls()
        calls = CallState.INITIALIZING
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            calls = CallState.NO_TELEPHONY_VERIFIED
            record(AndroidIngressKind.REGISTRATION)
            return
        }
        if (
            context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            calls = CallState.UNAVAILABLE
            record(AndroidIngressKind.REGISTRATION)
            return
        }
        try {
            val active = subscriptions?.activeSubscriptionInfoList.orEmpty()
            expectedCalls = active.size
            registeredSubscriptions = active.map { it.subscriptionId }.toSet()
            // With zero subscriptions no callback is registered, so nothing will ever move calls
            // off UNAVAILABLE until re-registration.
            if (active.isEmpty()) calls = CallState.UNAVAILABLE
            // Captured once for this pass, so every callback created in the loop checks the same
            // value.
            val registrationGeneration = callGeneration
            active.forEachIndexed { index, subscription ->
                val manager = context.getSystemService(TelephonyManager::class.java)
                    .createForSubscriptionId(subscription.subscriptionId)
                val receive: (Int) -> Unit = { state ->
                    if (callCallbackAccepted(enabled, registrationGeneration, callGeneration)) {
                        callStates[index] = state
                        // With 2 subscriptions, one IDLE report gives INITIALIZING. Both reported
                        // with one RINGING gives RINGING, which the engine holds as an incoming
                        // call; with one OFFHOOK, ACTIVE_VERIFIED. Both IDLE gives IDLE_VERIFIED.
                        calls = if (callStates.size != expectedCalls) CallState.INITIALIZING
                        else if (callStates.values.any { it == TelephonyManager.CALL_STATE_RINGING }) CallState.RINGING
                        else if (callStates.values.any { it != TelephonyManager.CALL_STATE_IDLE }) {
                            CallState.ACTIVE_VERIFIED
                        } else CallState.IDLE_VERIFIED
                        record(AndroidIngressKind.CALL_STATE)
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val callback = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                        override fun onCallStateChanged(state: Int) = receive(state)
                    }
                    // The undo action is queued before registering, so the catch below can
                    // unregister every callback this loop has reached.
                    unregister += { manager.unregisterTelephonyCallback(callback) }
                    manager.registerTelephonyCallback(context.mainExecutor, callback)
                } else {
                    @Suppress("DEPRECATION")
                    val listener = object : PhoneStateListener() {
                        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                            receive(state)
                        }
                    }
                    @Suppress("DEPRECATION")
                    unregister += { manager.listen(listener, PhoneStateListener.LISTEN_NONE) }
                    @Suppress("DEPRECATION")
                    manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
                }
            }
        } catch (_: RuntimeException) {
            // A failure partway through the loop unregisters whatever was added and reports
            // UNAVAILABLE; the REGISTRATION event below is still recorded.
            clearCalls()
            calls = CallState.UNAVAILABLE
        }
        record(AndroidIngressKind.REGISTRATION)
    }

    /**
     * Null when either system service call throws, so one event can still be recorded without
     * screen flags.
     */
    private fun screenSnapshot(): AndroidScreenSnapshot? = try {
        AndroidScreenSnapshot(
            interactive = context.getSystemService(PowerManager::class.java).isInteractive,
            locked = context.getSystemService(KeyguardManager::class.java).isKeyguardLocked,
        )
    } catch (_: RuntimeException) {
        null
    }

    private fun record(kind: AndroidIngressKind) {
        // Increases across all event kinds and is never reset by disabling, so events keep a
        // strict order within this instance.
        sequence += 1
        ingress.append(
            AndroidIngressEvent(
                kind,
                clock.now(),
                SystemClock.uptimeMillis(),
                generation,
                sequence,
                calls,
                screenSnapshot(),
            ),
        )
        // Called synchronously after each append, including during setEnabled and snapshot.
        changed()
    }

    override fun close() {
        // Returning early when disabled means unregisterReceiver is only called for a receiver
        // that setEnabled registered.
        if (!enabled) return
        enabled = false
        clearCalls()
        // generation is left unchanged here; the next enable bumps it.
        calls = CallState.INITIALIZING
        try {
            subscriptions?.removeOnSubscriptionsChangedListener(subscriptionListener)
        } catch (_: RuntimeException) {
        }
        screenRegistered = false
        context.unregisterReceiver(receiver)
    }
}
