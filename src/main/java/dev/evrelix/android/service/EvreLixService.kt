/*
 * Hosts the engine session inside an Android service. System broadcasts, binder commands, alarm
 * intents and a periodic tick become Message values offered to one shared inbox. A single owner
 * coroutine opens the recovery store and the session, then drains that inbox in batches into
 * host.process. Effects from the core come back through execute, which schedules or cancels
 * alarms, posts notifications whose outcomes re-enter the inbox, and switches observation.
 * onCreate must run first, since it builds the ledgers, scheduler, notifier and observation source
 * used by the owner and by onStartCommand. Shared flags such as foreground, stickyMode, userBound
 * and startupValidated drive foreground residency, sticky restart and started-request handling,
 * and every pass publishes an AndroidRuntimeState to the StateFlow exposed through LocalBinder.
 */
package dev.evrelix.android.service

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import dev.evrelix.android.continuity.AndroidBootCounts
import dev.evrelix.android.continuity.AndroidContinuityLedger
import dev.evrelix.android.continuity.AndroidDeadlineLedger
import dev.evrelix.android.continuity.AndroidEpoch
import dev.evrelix.android.continuity.AndroidPendingAlarm
import dev.evrelix.android.continuity.AndroidPolicyMarker
import dev.evrelix.android.continuity.AndroidRestoreDetector
import dev.evrelix.android.continuity.AndroidScreenEvidence
import dev.evrelix.android.continuity.AndroidScreenEvidenceStore
import dev.evrelix.android.continuity.PersistedDeadline
import dev.evrelix.android.platform.AndroidAlarmLease
import dev.evrelix.android.platform.AndroidAlarmManagerGateway
import dev.evrelix.android.platform.AndroidClock
import dev.evrelix.android.platform.AndroidDeadlineScheduler
import dev.evrelix.android.platform.AndroidEventClassification
import dev.evrelix.android.platform.AndroidFileObservationTrace
import dev.evrelix.android.platform.AndroidIngressKind
import dev.evrelix.android.platform.AndroidNotifier
import dev.evrelix.android.platform.AndroidObservationSource
import dev.evrelix.android.platform.AndroidSignals
import dev.evrelix.android.platform.CpuLeaseRegistry
import dev.evrelix.android.storage.AndroidRecoveryStore
import dev.evrelix.android.storage.AtomicAndroidStateStore
import dev.evrelix.core.AppState
import dev.evrelix.core.DeadlineKind
import dev.evrelix.core.EffectToken
import dev.evrelix.core.EngineEffect
import dev.evrelix.core.EngineSession
import dev.evrelix.core.EventPayload
import dev.evrelix.core.GapRestProof
import dev.evrelix.core.Phase
import dev.evrelix.core.PlatformKind
import dev.evrelix.core.PostOutcome
import dev.evrelix.core.RecoveryMode
import dev.evrelix.core.SessionOpen
import dev.evrelix.core.TimePoint
import dev.evrelix.core.UnavailableReason
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Android runtime service. Every fact reaches the core host through one ordered message
 * queue drained by a single owner coroutine; effects from the core are executed here, and the
 * service manages its foreground and sticky-start residency.
 */
class EvreLixService : Service() {
    /** Inputs to the single owner actor. */
    private sealed interface Message {
        /**
         * A controller command stamped with the clock time when it was enqueued, not when the
         * owner later processes it.
         */
        data class Command(
            val command: AndroidCommand,
            val at: TimePoint,
        ) : Message

        /**
         * A fired deadline alarm; the lease keeps the CPU awake and is released whether the
         * message is processed (processBatch) or refused by the inbox (enqueue).
         */
        data class Alarm(
            val token: EffectToken,
            val lease: AndroidAlarmLease,
        ) : Message

        /**
         * The outcome of a posted notification, fed back to the core as a PostResolved fact
         * stamped when the post returned.
         */
        data class Acknowledgement(
            val payload: EventPayload.PostResolved,
            val at: TimePoint,
        ) : Message

        /** The observation tick or an external observation change. */
        data object Observe : Message

        /** System exact-alarm or notification state changed. */
        data object Reconcile : Message
    }

    /**
     * Set when the service started only to handle a fired alarm; process then stops the service
     * once no candidate is enabled and nobody is bound.
     */
    private var alarmOnlyStart = false
    /**
     * Admission kept by a cold launch that ran before the host existed; ownSessionBody compares
     * its canonicalRevision with the revision loaded from the store.
     */
    private var bootstrapAdmission: StartupAdmission? = null
    private lateinit var continuityLedger: AndroidContinuityLedger
    private lateinit var continuityRoot: File
    private lateinit var deadlineLedger: AndroidDeadlineLedger
    /**
     * Issue string set when an effect throws; it is not reset anywhere in this class and outranks
     * most other issues chosen in process.
     */
    private var effectIssue: String? = null
    /**
     * True only after startForeground succeeded inside promote; demote and refused promotions
     * clear it.
     */
    private var foreground = false
    /**
     * Set when startForeground is refused or a sticky confirmation cannot be delivered; a
     * successful promote clears it.
     */
    private var foregroundIssue: String? = null

    /** The core host; initialized once the session opens in [ownSession]. */
    private lateinit var host: AndroidSessionHost
    /**
     * Last sampled permission states, null until the first pass; process compares against them to
     * notice changes that arrive without any broadcast.
     */
    private var lastExactAlarmsAllowed: Boolean? = null
    private var lastNotificationsAllowed: Boolean? = null
    private lateinit var notifier: AndroidNotifier
    private lateinit var observation: AndroidObservationSource
    /**
     * The last value requested of updateObservation, kept even when foreground or validation
     * currently keep the source disabled; process uses it to avoid re-enabling repeatedly.
     */
    private var observationWanted = false
    /**
     * Coroutine that enqueues Observe every TICK_MS while observation is effectively on.
     */
    private var observerTick: Job? = null
    /**
     * Runnable queued on the main handler by scheduleOrphanStop; non-null means one is already
     * queued, so at most one exists at a time.
     */
    private var orphanDeadline: Runnable? = null
    /**
     * Set when the inbox refuses a message; the next process call hands it once to the host as
     * queueOverflow and clears it.
     */
    @Volatile private var overflow = false
    private lateinit var pendingAlarm: AndroidPendingAlarm
    private lateinit var policyMarker: AndroidPolicyMarker
    /**
     * Set when the policy plan asks for a marker write; the write waits until settings are
     * writable in processSessionLoop.
     */
    private var policyMarkerWritePending = false
    private var policyNoticePending = false
    /**
     * Monotonic time at which the policy notice was first processed while bound; null until then.
     */
    private var policyNoticeShownAt: Long? = null
    /**
     * Set when a system restart was admitted; maybeConfirmSticky then issues one receipt and sends
     * it back to this service as a CONFIRM_STICKY start.
     */
    private var restartNeedsConfirmation = false
    /**
     * Cancellation for a restart preflight still running asynchronously; null when none is pending
     * or it completed inline.
     */
    private var restartPreflight: (() -> Unit)? = null
    /**
     * Bumped by each preflight and by onDestroy, so a callback from an older preflight sees a
     * different serial and returns without acting.
     */
    private var restartSerial = 0L
    private var restoredFromBackup = false
    private lateinit var scheduler: AndroidDeadlineScheduler
    private lateinit var screenEvidenceStore: AndroidScreenEvidenceStore
    /**
     * Requested stickiness; currentStartMode only returns START_STICKY when this also meets
     * foreground, accepting work and an enabled or not yet loaded host.
     */
    private var stickyMode = false
    /**
     * Kept so process can read portableExportCurrent; cleared when the owner is cleaned up.
     */
    private var store: AndroidRecoveryStore? = null
    private var systemStateReceiverRegistered = false
    /**
     * True between onBind and onUnbind; with a user bound, several startup failures keep the
     * session running instead of ending it.
     */
    private var userBound = false

    /**
     * Every service coroutine runs on the main thread; the SupervisorJob keeps a failing child,
     * such as the tick, from cancelling the owner.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val stickyConfirmation = AndroidStickyConfirmation()

    /**
     * Owns the ordered inbox and its admission; the lambda given here invalidates any outstanding
     * sticky receipt and clears the companion's active reference only when it still points at this
     * instance.
     */
    private val lifetime =
        ActorLifetime<Message>(
            128,
            {
                stickyConfirmation.invalidate()
                if (active === this) active = null
            },
            EvreLixServiceRejectStartedRequest(this),
        )
    private val clock = AndroidClock()
    /**
     * Latest runtime snapshot; process replaces it wholesale, while effect and sticky failures
     * only copy in a new issue.
     */
    private val mutableState = MutableStateFlow(AndroidRuntimeState())

    /** Owner of the recovery store, opened on the IO dispatcher. */
    private val storeOwner = IoResourceOwner<AndroidRecoveryStore>()
    /**
     * Conservative until onCreate resolves an established epoch; handed to the recovery store when
     * it opens.
     */
    private var recoveryEpoch: AndroidEpoch = AndroidEpoch.Conservative
    private var screenState: AndroidScreenEvidence = AndroidScreenEvidence()
    /**
     * Guards the owner launch so ensureOwnerStarted launches it once, until a failure in
     * ownSessionBody resets it.
     */
    private val ownerLaunch = AndroidOwnerLaunchOnce()
    /**
     * False only while a cold-launch admission awaits the recovery checks; observation stays
     * disabled while false.
     */
    private var startupValidated = true
    private val startupHandler = Handler(Looper.getMainLooper())

    /**
     * Tracks delivered start ids and whether the started request is kept; the lambda given here
     * closes admission, cancels all coroutines and drops stickiness.
     */
    private val startedDemand =
        AndroidStartedDemand(
            EvreLixServiceStopSelfResult(this),
            {
                lifetime.closeAdmission()
                scope.cancel()
                stickyMode = false
            },
            EvreLixServiceScheduleOrphanStop(this),
        )
    /**
     * Registry of the alarm CPU leases acquired by this instance, so cleanupOwner and onDestroy
     * can close any that are still held.
     */
    private val leases = CpuLeaseRegistry<AndroidAlarmLease>()

    /**
     * Turns notification block-state and exact-alarm permission broadcasts into Reconcile
     * messages; any other action is ignored.
     */
    private val systemStateReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    NotificationManager.ACTION_APP_BLOCK_STATE_CHANGED,
                    NotificationManager.ACTION_NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED,
                    AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED,
                    -> enqueue(Message.Reconcile)
                }
            }
        }

    /**
     * Binder-facing API; commands are enqueued rather than run directly, so they stay ordered with
     * every other message.
     */
    private val controller =
        object : AndroidController {
            override val state: StateFlow<AndroidRuntimeState> = mutableState.asStateFlow()

            override fun command(command: AndroidCommand) {
                enqueue(Message.Command(command, clock.now()))
            }

            override fun now(): TimePoint = clock.now()
        }

    private val inbox: Channel<Message> get() = lifetime.inbox
    /**
     * Whether the session has opened; many paths fall back to defaults (null state, Uncertain
     * outcome, enabled intent assumed) while this is false.
     */
    private val hostReady: Boolean get() = ::host.isInitialized
    private val ownerStarted: Boolean get() = ownerLaunch.started

    override fun onCreate() {
        super.onCreate()
        AndroidFileObservationTrace.install(this)

        // Continuity anchors open synchronously here; the store itself opens inside the owner.
        val backup = noBackupFilesDir
        // Continuity files live under noBackupFilesDir, which Auto Backup excludes, so they stay
        // bound to this device.
        continuityRoot = File(backup, "continuity")
        // The ledger is given a lambda that reads the boot counts for this context.
        continuityLedger = AndroidContinuityLedger(File(continuityRoot, "epoch.txt")) {
            AndroidBootCounts.read(this)
        }
        // Only an established epoch is handed to the clock; otherwise the clock keeps its default
        // and recovery stays conservative.
        when (val establishment = continuityLedger.resolve()) {
            is AndroidEpoch.Established -> {
                recoveryEpoch = establishment
                clock.establish(establishment.value)
            }
            AndroidEpoch.Conservative -> recoveryEpoch = AndroidEpoch.Conservative
        }
        screenEvidenceStore = AndroidScreenEvidenceStore(File(continuityRoot, "screen.txt"))
        val restoredScreen = screenEvidenceStore.read()
        // Screen evidence from another epoch is dropped, because its monotonic times are only
        // compared within one epoch (as deadlineSoon also does).
        screenState = if (restoredScreen.epoch == clock.now().epoch) {
            restoredScreen
        } else {
            AndroidScreenEvidence(epoch = clock.now().epoch)
        }
        deadlineLedger =
            AndroidDeadlineLedger(
                File(continuityRoot, "deadlines.txt"),
                File(continuityRoot, "consumed.txt"),
            )
        pendingAlarm = AndroidPendingAlarm(File(continuityRoot, "pending-alarm.txt"))
        // Unlike the continuity files, the policy marker lives under filesDir.
        policyMarker = AndroidPolicyMarker(File(filesDir, "durable/policy.txt"))
        scheduler =
            AndroidDeadlineScheduler(
                gateway = AndroidAlarmManagerGateway(this),
                clock = clock,
                ledger = deadlineLedger,
            )
        // Before the host exists, post confirmation answers Uncertain and the state supplier
        // returns null.
        notifier =
            AndroidNotifier(
                this,
                clock,
                { if (hostReady) host.confirmPost(it) else PostOutcome.Uncertain },
                { if (hostReady) host.state else null },
            )
        observation =
            AndroidObservationSource(
                context = this,
                clock = clock,
                changed = { enqueue(Message.Observe) },
            )
        // active is assigned last, once every lateinit field above exists, since coalesceStartup
        // reaches this instance through it.
        registerSystemStateReceiver()
        active = this
    }

    /**
     * Idempotent; from API 33, where the flag exists, the receiver is registered as not exported.
     */
    private fun registerSystemStateReceiver() {
        if (systemStateReceiverRegistered) return
        val filter = IntentFilter()
        filter.addAction(NotificationManager.ACTION_APP_BLOCK_STATE_CHANGED)
        filter.addAction(NotificationManager.ACTION_NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED)
        filter.addAction(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(systemStateReceiver, filter, RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(systemStateReceiver, filter)
            }
            systemStateReceiverRegistered = true
        } catch (e: RuntimeException) {
            // Without these callbacks the state is still reconciled on each processing pass.
        }
    }

    /**
     * Re-applies exact-alarm availability to scheduled deadlines and rebuilds the foreground
     * notification; skipped once the lifetime stops accepting work.
     */
    private fun reconcileSystemState() {
        if (!lifetime.accepting) return
        scheduler.reconcileExactness()
        refreshForegroundNotice()
    }

    /**
     * Reposts the foreground notification by calling startForeground again with the same id, and
     * only while already in the foreground.
     */
    private fun refreshForegroundNotice() {
        if (!foreground) return
        val note = notifier.foreground(hostState())
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // API 34 and later require the foreground service type to be passed; this service
                // uses the special-use type.
                startForeground(AndroidNotifier.FOREGROUND_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(AndroidNotifier.FOREGROUND_ID, note)
            }
        } catch (e: RuntimeException) {
            // Existing foreground residency remains; the runtime state reports the denial.
            foregroundIssue = "foreground_start_denied"
        }
    }

    /** Launches the owner session once while the lifetime accepts work. */
    private fun ensureOwnerStarted() {
        ownerLaunch.ensure(lifetime.accepting) {
            scope.launch { startOwnerSession() }
        }
    }

    /**
     * Passes AndroidColdLaunchGate the committed enabled intent (null before the host loads),
     * whether the device is unlocked and available, and whether work is accepted; promote is the
     * foreground step and the trailing block runs on admission.
     */
    private fun launchAdmitted(admission: StartupAdmission): Boolean =
        AndroidColdLaunchGate.launch(
            admission,
            if (hostReady) host.state.enabledIntent else null,
            AndroidStartupAccess.unlocked(this) && AndroidStartupAccess.available(this),
            lifetime.accepting,
            { promote(restoring = true) },
        ) {
            // Before the session loads, the admission is kept and observation blocked until
            // ownSessionBody checks it against the stored revision.
            if (!hostReady) {
                bootstrapAdmission = admission
                startupValidated = false
            }
            ensureOwnerStarted()
            // With a running session, observation follows its pause state and an Observe forces a
            // pass.
            if (hostReady) {
                updateObservation(host.state.phase !is Phase.Paused)
                enqueue(Message.Observe)
            }
        }

    /**
     * Returns false, leaving onStartCommand to restore the claim, when the foreground cannot be
     * entered.
     */
    private fun launchAlarm(claim: PersistedDeadline): Boolean {
        if (!promote(restoring = true)) return false
        // An alarm start counts as already validated, drops any cold-launch admission and is
        // sticky.
        alarmOnlyStart = true
        stickyMode = true
        startupValidated = true
        bootstrapAdmission = null
        ensureOwnerStarted()
        // The lease is tracked before enqueueing so the registry can still close it if the message
        // is never drained.
        val lease = AndroidAlarmLease.acquire(this)
        leases.track(lease)
        enqueue(
            Message.Alarm(
                token = EffectToken(claim.cycleId, claim.generation, claim.kind),
                lease = lease,
            ),
        )
        return true
    }

    private fun beginStickyPreflight() {
        // The serial is captured so a callback arriving after a later preflight or onDestroy is
        // ignored.
        val serial = ++restartSerial
        var completedInline = false
        val cancellation =
            AndroidStartupRuntime.request(this, AndroidLaunchReason.SYSTEM_RESTART) { admission ->
                completedInline = true
                if (serial != restartSerial) return@request
                restartPreflight = null
                // A null admission, or one that consume rejects, rejects the started request.
                val accepted = admission?.let { AndroidStartupRuntime.consume(it) }
                if (accepted != null && lifetime.accepting) {
                    restartNeedsConfirmation = true
                    if (!launchAdmitted(accepted)) rejectStartedRequest()
                } else {
                    rejectStartedRequest()
                }
            }
        // Only an asynchronous preflight is remembered, so onBind and onDestroy can cancel it.
        if (!completedInline) restartPreflight = cancellation
    }

    /**
     * An enabled intent that is not yet known (host not ready) counts as enabled.
     */
    private fun foregroundEnabled(): Boolean =
        foreground && lifetime.accepting && (!hostReady || host.state.enabledIntent)

    private fun pendingLegitimateStart(): Boolean =
        restartPreflight != null || AndroidStartupRuntime.hasPending()

    /**
     * Does nothing once the framework instance is destroyed. When the service is not usefully in
     * the foreground but a legitimate start is still pending, a settle-window timer reconciles
     * again later.
     */
    internal fun rejectStartedRequest() {
        if (startedDemand.destroyed) return
        startedDemand.reject(foregroundEnabled(), pendingLegitimateStart(), userBound)
        if (!foregroundEnabled() && pendingLegitimateStart()) scheduleOrphanStop()
    }

    private fun reconcileStartedRequest() {
        if (startedDemand.destroyed) return
        startedDemand.reconcile(foregroundEnabled(), pendingLegitimateStart(), userBound)
        if (!foregroundEnabled() && pendingLegitimateStart()) scheduleOrphanStop()
    }

    /**
     * Example: stickyMode, foreground and accepting all true with no host yet gives START_STICKY;
     * the same with a loaded host whose enabledIntent is false gives START_NOT_STICKY.
     */
    private fun currentStartMode(): Int =
        if (stickyMode && foreground && lifetime.accepting && (!hostReady || host.state.enabledIntent)) {
            START_STICKY
        } else {
            START_NOT_STICKY
        }

    internal fun scheduleOrphanStop() {
        // Ignored after destroy or while a timer is already queued; the timer clears itself before
        // reconciling so a later call can queue another.
        if (startedDemand.destroyed || orphanDeadline != null) return
        val deadline =
            Runnable {
                orphanDeadline = null
                if (startedDemand.destroyed) return@Runnable
                reconcileStartedRequest()
            }
        startupHandler.postDelayed(deadline, SETTLE_WINDOW_MS)
        orphanDeadline = deadline
    }

    /**
     * A refused message sets overflow so the next pass reports a gap; a refused alarm's lease is
     * released at once because no batch will see it.
     */
    private fun enqueue(message: Message) {
        if (!lifetime.offer(message)) {
            overflow = true
            if (message is Message.Alarm) releaseLease(message.lease)
        }
    }

    /** The device is quiet when the screen is not interactive and the keyguard is locked. */
    private fun deviceQuietNow(): Boolean =
        try {
            // Any failure while querying the system services counts as not quiet.
            !getSystemService(PowerManager::class.java).isInteractive &&
                getSystemService(KeyguardManager::class.java).isKeyguardLocked
        } catch (e: RuntimeException) {
            false
        }

    /** Single-owner actor: opens the session, then drains ordered messages. */
    internal suspend fun ownSession() {
        // cleanupOwner is given as the owner's cleanup and ownSessionBody as its body.
        lifetime.runOwner(EvreLixServiceCleanupOwner(this)::invoke) { ownSessionBody() }
    }

    private suspend fun ownSessionBody() {
        try {
            // The engine directory sits in noBackupFilesDir and the state file in filesDir; the
            // restore detector is given both to decide whether this state came from a backup.
            val durableDirectory = File(noBackupFilesDir, "engine")
            val durableStateFile = File(filesDir, "durable/state.json")
            restoredFromBackup =
                AndroidRestoreDetector.restoredFromBackup(durableDirectory, durableStateFile)
            // The plan compares the stored marker with POLICY_VERSION and says whether to explain
            // the change and whether to rewrite the marker.
            val policyPlan = policyMarker.plan(POLICY_VERSION)
            policyNoticePending = policyPlan.explain
            policyMarkerWritePending = policyPlan.write
            policyNoticeShownAt = null

            // The first REST entry among these deadlines seeds the recovery store's rest deadline.
            val acceptedDeadlines = deadlineLedger.readAll()
            // Quietness is sampled before the store opens so recovery sees the device state at
            // startup.
            val quiet = deviceQuietNow()

            // Alarms and product notifications from a previous process are cleared before recovery.
            scheduler.cancelAll()
            notifier.clearProductNotifications()

            // The store is opened on the IO dispatcher through storeOwner, which cleanupOwner
            // closes, and is also kept in the field for process.
            val store =
                storeOwner.acquire(Dispatchers.IO) {
                    AndroidRecoveryStore(
                        inner = AtomicAndroidStateStore.open(durableDirectory, durableStateFile),
                        epoch = recoveryEpoch,
                        quiet = screenState,
                        screenQuietNow = quiet,
                        restDeadline = acceptedDeadlines.firstOrNull { it.kind == DeadlineKind.REST },
                    )
                }.also { this.store = it }
            store.load()
            val gapRest = store.gapRest

            when (
                val opened =
                    EngineSession.open(
                        platform = PlatformKind.ANDROID,
                        now = clock.now(),
                        store = store,
                        executor = EvreLixServiceEffectExecutor(this),
                        mode =
                            if (restoredFromBackup) {
                                RecoveryMode.DURABLE_ONLY_RESTORE
                            } else {
                                RecoveryMode.CRASH_OR_REBOOT
                            },
                        gapRest = gapRest,
                    )
            ) {
                is SessionOpen.Blocked -> {
                    // A blocked open publishes only the reason and returns, leaving host
                    // uninitialized; the owner then ends and its cleanup runs.
                    mutableState.value = AndroidRuntimeState(issue = opened.reason)
                    return
                }
                is SessionOpen.Opened -> {
                    host = AndroidHosts.factory.create(opened.session, restoredFromBackup)
                }
            }
            val bootstrap = bootstrapAdmission
            val recoveredRevision = store.canonicalRevisionAtLoad
            // Example: admission revision 5 with a loaded revision of 4, or none, means the
            // committed state changed since admission. Unbound, that ends the session with
            // startup_canonical_changed; bound, the admission is dropped, counted as validated and
            // the service leaves the foreground.
            if (bootstrap != null && (recoveredRevision == null || recoveredRevision < bootstrap.canonicalRevision)) {
                if (!userBound) {
                    mutableState.value = AndroidRuntimeState(issue = "startup_canonical_changed")
                    return
                }
                bootstrapAdmission = null
                startupValidated = true
                demote()
            }

            // One pass with no requests publishes the recovered state before any message is
            // drained.
            process()
            processSessionLoop(
                store = store,
                recoveredGapRest = gapRest,
                recoveredStartupAdmission = bootstrap,
            )
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so it is not reported as a runtime failure.
            throw cancelled
        } catch (e: Exception) {
            // Failures keep the last core state but mark it Unavailable with OBSERVATION_LOST, and
            // reset the launch guard so a later ensureOwnerStarted can start a new owner.
            val core = if (hostReady) host.state else null
            mutableState.value =
                AndroidRuntimeState(
                    core?.copy(phase = Phase.Unavailable(UnavailableReason.OBSERVATION_LOST)),
                    "android_runtime_failure",
                )
            ownerLaunch.reset()
        }
    }

    private suspend fun processSessionLoop(
        store: AndroidRecoveryStore,
        recoveredGapRest: GapRestProof?,
        recoveredStartupAdmission: StartupAdmission?,
    ) {
        if (recoveredGapRest != null) {
            // A gap rest proven during recovery is announced once, before draining begins.
            notifier.postProvenGapRest(host.state)
        }
        if (policyMarkerWritePending && mutableState.value.settingsWritable) {
            policyMarker.write(POLICY_VERSION)
            policyMarkerWritePending = false
        }
        // Returning ends the owner session, which triggers cleanupOwner.
        if (!mutableState.value.settingsWritable) return
        // bootstrapAdmission is still set only when ownSessionBody did not already drop it for a
        // revision change.
        if (recoveredStartupAdmission != null && bootstrapAdmission != null) {
            val authenticated =
                AndroidStartupRecoveryGate.allows(
                    recoveredStartupAdmission,
                    store.canonicalRevisionAtLoad,
                    host.state.enabledIntent,
                    AndroidStartupAccess.unlocked(this) &&
                        AndroidStartupAccess.available(this),
                )
            if (!authenticated) {
                demote()
                // An unauthenticated admission ends the session unless a user is bound, in which
                // case the session continues without the admission.
                if (!userBound) return
                bootstrapAdmission = null
            }
            startupValidated = true
            if (authenticated && host.state.phase !is Phase.Paused) updateObservation(true)
        }
        if (foreground) {
            notifier.updateForeground(hostState())
        }
        maybeConfirmSticky()

        // Drain the inbox in order until settings stop being writable.
        for (first in inbox) {
            processBatch(first)
            if (!mutableState.value.settingsWritable) return
        }
    }

    /** Releases owner resources when the owner session ends. */
    internal suspend fun cleanupOwner() {
        // The nested try/finally blocks make each later release step run even when an earlier one
        // throws.
        stickyConfirmation.invalidate()
        stickyMode = false
        observerTick?.cancel()
        try {
            try {
                observation.close()
            } finally {
                // Only the active instance cancels the OS alarms.
                if (active == null || active === this) {
                    scheduler.cancelOsAlarms()
                }
            }
        } finally {
            leases.close()
            try {
                // NonCancellable lets the store close finish even while the owner coroutine is
                // being cancelled.
                withContext(NonCancellable + Dispatchers.IO) { storeOwner.close() }
            } finally {
                store = null
                demote()
            }
        }
    }

    /**
     * Processes one message, then, while alarm leases are held, coalesces input that arrives
     * within one tick; the leases are released on every path.
     */
    private suspend fun processBatch(first: Message) {
        // Example: an alarm message adds its lease, so after the first drain the batch waits
        // TICK_MS and drains again, letting follow-up input such as acknowledgements be processed
        // while the CPU is still held.
        val leases = ArrayList<AndroidAlarmLease>()
        try {
            processContainedBatch(first, leases)
            if (leases.isEmpty()) return
            // The second drain is skipped when no candidate is enabled or settings are no longer
            // writable.
            if (!host.candidateEnabled || !mutableState.value.settingsWritable) return
            delay(TICK_MS)
            processContainedBatch(null, leases)
        } finally {
            for (lease in leases) releaseLease(lease)
        }
    }

    private suspend fun processContainedBatch(first: Message?, leases: MutableList<AndroidAlarmLease>) {
        // Drains, without suspending, everything queued behind the first message; Observe and
        // Reconcile carry no payload and only cause the pass itself.
        val messages = mutableListOf<Message>()
        if (first != null) messages += first
        while (true) {
            val next = inbox.tryReceive().getOrNull() ?: break
            messages += next
        }
        val requests: List<AndroidHostRequest> =
            messages.mapNotNull { message ->
                when (message) {
                    is Message.Command -> AndroidHostRequest.Command(message.command, message.at)
                    is Message.Acknowledgement -> AndroidHostRequest.Fact(message.payload, message.at)
                    Message.Observe -> null
                    Message.Reconcile -> null
                    is Message.Alarm -> {
                        // The lease joins the batch list so processBatch releases it in its
                        // finally block.
                        leases += message.lease
                        AndroidHostRequest.Fact(
                            EventPayload.DeadlineReached(message.token),
                            clock.now(),
                        )
                    }
                }
            }

        // all on an empty list is true, so a batch without alarms counts as lease-active.
        process(requests, leases.all { it.active })
        // Reconcile runs after the host pass so scheduling and the notice reflect the new state.
        if (Message.Reconcile in messages) reconcileSystemState()
    }

    private suspend fun process(
        requests: List<AndroidHostRequest> = emptyList(),
        leaseActive: Boolean = true,
    ) {
        // The overflow flag is read and cleared before processing, so each gap is reported once.
        val gapped = overflow
        overflow = false
        val signals = observation.snapshot()
        recordScreenEvidence(signals)
        val now = clock.now()
        // The host is asked to settle when new ingress arrived, ingress is still pending, or a
        // deadline falls within SETTLE_WINDOW_MS.
        val extrapolationNeeded =
            signals.ingress.events.isNotEmpty() ||
                (hostReady && host.pendingIngress) ||
                deadlineSoon(now)
        val state =
            host.process(
                now = now,
                signals = signals,
                accessReady = foreground && leaseActive,
                incoming = requests,
                queueOverflow = gapped,
                settle = extrapolationNeeded,
            )
        val storageFailed = (state.phase as? Phase.Unavailable)
            ?.reason == UnavailableReason.STORAGE_FAILURE
        mutableState.value =
            AndroidRuntimeState(
                state,
                when {
                    storageFailed -> "storage_commit_failed"
                    foregroundIssue != null -> foregroundIssue
                    effectIssue != null -> effectIssue
                    restoredFromBackup && host.localConfirmationNeeded -> "restored_from_backup"
                    state.phase is Phase.Unavailable -> host.issue ?: "android_observation_initializing"
                    policyNoticePending -> "policy_updated"
                    store?.portableExportCurrent == false -> "backup_export_outdated"
                    else -> null
                },
                !storageFailed,
                false,
            )

        // Notification and exact-alarm permissions can change without a callback; they are
        // checked on every pass.
        val notificationsNow = notifier.available()
        // The foreground notice is rebuilt when notifications become allowed again; the null first
        // sample never triggers it.
        if (lastNotificationsAllowed == false && notificationsNow) {
            refreshForegroundNotice()
        }
        lastNotificationsAllowed = notificationsNow
        val exactNow = scheduler.exactAvailable()
        // Exactness is reconciled only on a change after the first sample.
        if (lastExactAlarmsAllowed != null && lastExactAlarmsAllowed != exactNow) {
            scheduler.reconcileExactness()
        }
        lastExactAlarmsAllowed = exactNow
        if (policyNoticePending && userBound) {
            // Example: first processed while bound at 50000 ms, the notice is cleared on the first
            // pass at or after 60000 ms.
            val shownAt = policyNoticeShownAt ?: now.monotonicMs.also { policyNoticeShownAt = it }
            if (now.monotonicMs - shownAt >= POLICY_NOTICE_VISIBLE_MS) {
                policyNoticePending = false
                policyNoticeShownAt = null
            }
        }

        // A storage failure leaves the foreground and stops the service, before any other decision
        // in this pass.
        if (storageFailed) {
            updateObservation(false)
            demote()
            startedDemand.stoppedExplicitly()
            stopSelf()
            return
        }

        if (alarmOnlyStart && !userBound && !host.candidateEnabled) {
            alarmOnlyStart = false
            updateObservation(false)
            demote()
            startedDemand.stoppedExplicitly()
            stopSelf()
            return
        }

        // With the intent off, any committed startup and sticky state are dropped so the service
        // is not restarted.
        if (!state.enabledIntent) {
            AndroidStartupRuntime.invalidateCommittedOff()
            stickyConfirmation.invalidate()
            stickyMode = false
            restartNeedsConfirmation = false
        }
        // Off stops the service, Paused only stops observation, and an enabled, validated,
        // foreground session turns observation on if it was not already wanted.
        if (state.phase == Phase.Off) {
            updateObservation(false)
            demote()
            stopSelf()
            startedDemand.stoppedExplicitly()
        } else if (state.phase is Phase.Paused) {
            updateObservation(false)
        } else if (startupValidated && state.enabledIntent && foreground) {
            if (host.candidateEnabled && !observationWanted) updateObservation(true)
        }
        if (foreground) {
            notifier.updateForeground(state)
        }
        maybeConfirmSticky()
    }

    private fun hostState(): AppState? = if (hostReady) host.state else null

    /**
     * Example: now at 10000 ms in epoch E, a deadline at 11500 ms in E is soon, 12500 ms is not,
     * and one in another epoch is ignored; past deadlines also count.
     */
    private fun deadlineSoon(now: TimePoint): Boolean {
        if (!hostReady) return false
        return host.state.expectedDeadlines.values.any { deadline ->
            deadline.at.epoch == now.epoch &&
                deadline.at.monotonicMs <= now.monotonicMs + SETTLE_WINDOW_MS
        }
    }

    /** Persists the latest screen off/on/present evidence for the current epoch. */
    private fun recordScreenEvidence(signals: AndroidSignals) {
        // Only the last screen event in the snapshot is applied.
        val event =
            signals.ingress.events.lastOrNull { AndroidEventClassification.isScreenEvent(it.kind) }
                ?: return
        val epoch = clock.now().epoch
        var evidence = if (screenState.epoch == epoch) {
            screenState
        } else {
            AndroidScreenEvidence(epoch = epoch)
        }
        val screen = event.screen
        evidence = when (event.kind) {
            // Screen off stores the event time in place of the earlier off time, keeping the epoch
            // and the last-present time.
            AndroidIngressKind.SCREEN_OFF ->
                evidence.copy(evidence.epoch, event.receivedAt.monotonicMs, evidence.lastPresentMonotonicMs)
            // Screen on counts as presence only when the event reports an unlocked screen.
            AndroidIngressKind.SCREEN_ON ->
                evidence.copy(
                    lastPresentMonotonicMs =
                        if (screen != null && !screen.locked) {
                            event.receivedAt.monotonicMs
                        } else {
                            evidence.lastPresentMonotonicMs
                        },
                )
            AndroidIngressKind.USER_PRESENT ->
                evidence.copy(lastPresentMonotonicMs = event.receivedAt.monotonicMs)
            else -> evidence
        }
        // The file is rewritten only when the evidence actually changed.
        if (evidence != screenState) {
            screenState = evidence
            screenEvidenceStore.write(evidence)
        }
    }

    private fun maybeConfirmSticky() {
        // A receipt is issued only for a validated, loaded, writable session after an admitted
        // restart; otherwise the request stays pending for a later pass.
        if (
            !restartNeedsConfirmation ||
                !startupValidated ||
                !hostReady ||
                !mutableState.value.settingsWritable
        ) {
            return
        }
        // A null receipt leaves restartNeedsConfirmation set so a later pass tries again.
        val receipt =
            stickyConfirmation.issue(
                revision = host.committedRevision,
                enabled = host.state.enabledIntent,
                foreground = foreground,
                accepting = lifetime.accepting,
            ) ?: return
        restartNeedsConfirmation = false
        try {
            // The receipt is sent back to this service, where onStartCommand confirms it against
            // the same revision, enabled, foreground and accepting values.
            startService(
                Intent(this, EvreLixService::class.java)
                    .setAction("dev.evrelix.startup.CONFIRM_STICKY")
                    .putExtra("dev.evrelix.startup.confirmation", receipt),
            )
        } catch (e: RuntimeException) {
            // The confirmation could not be delivered; invalidate it and report degraded restart.
            stickyConfirmation.invalidate()
            foregroundIssue = "startup_restart_degraded"
            mutableState.value = mutableState.value.copy(issue = foregroundIssue)
        }
    }

    /**
     * The source is enabled only when wanted, foreground and validated together; the same triple
     * decides whether the tick runs.
     */
    private fun updateObservation(wanted: Boolean) {
        observationWanted = wanted
        observation.setEnabled(wanted && foreground && startupValidated)
        if (!wanted || !foreground || !startupValidated) {
            observerTick?.cancel()
            observerTick = null
            return
        }
        // An active tick is reused so repeated calls never start a second loop.
        if (observerTick?.isActive == true) return
        observerTick =
            scope.launch {
                while (true) {
                    delay(TICK_MS)
                    enqueue(Message.Observe)
                }
            }
    }

    private fun demote() {
        // Only a foreground service is demoted, and its notification is removed with it.
        if (foreground) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            foreground = false
        }
    }

    /** Executes a core effect; failures are reported as runtime state. */
    internal suspend fun execute(effect: EngineEffect) {
        try {
            when (effect) {
                is EngineEffect.ScheduleDeadline -> scheduler.schedule(effect.token, effect.at)
                is EngineEffect.CancelDeadline -> scheduler.cancel(effect.token)
                is EngineEffect.PostNotification -> {
                    // The outcome goes back through the inbox, so the core receives it as an
                    // ordinary ordered fact in a later batch.
                    val outcome = notifier.post(effect.request)
                    enqueue(Message.Acknowledgement(EventPayload.PostResolved(effect.request, outcome), clock.now()))
                }
                is EngineEffect.CancelNotification -> notifier.cancel(
                    effect.effectId,
                    effect.notificationId,
                )
                is EngineEffect.SetObservationEnabled -> updateObservation(effect.enabled)
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            effectIssue = "effect_failed"
            mutableState.value = mutableState.value.copy(issue = effectIssue)
        }
    }

    private fun releaseLease(lease: AndroidAlarmLease) {
        leases.release(lease)
    }

    /**
     * Returned to binding clients and exposes only the controller.
     */
    inner class LocalBinder : Binder() {
        val controller: AndroidController get() = this@EvreLixService.controller
    }

    override fun onBind(intent: Intent?): IBinder? {
        // A bound user cancels any pending restart preflight; a reconcile is queued and the owner
        // started if needed.
        userBound = true
        restartPreflight?.invoke()
        restartPreflight = null
        enqueue(Message.Reconcile)
        ensureOwnerStarted()
        return LocalBinder()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        userBound = false
        reconcileStartedRequest()
        // Returning false means onRebind is not called; the next bind goes through onBind again.
        return false
    }

    /**
     * Branches in order: sticky confirmation, deadline alarm, refusal when not accepting, null
     * intent from a sticky restart, startup admission, then a bare start.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (startedDemand.destroyed) return START_NOT_STICKY
        startedDemand.delivered(startId)
        val action = intent?.action
        if (action == "dev.evrelix.startup.CONFIRM_STICKY") {
            // Confirmation needs a loaded host and a receipt matching the current revision,
            // enabled intent, foreground and accepting state.
            val receiptConfirmed =
                hostReady && stickyConfirmation.confirm(
                    nonce = intent.getStringExtra("dev.evrelix.startup.confirmation"),
                    revision = host.committedRevision,
                    enabled = host.state.enabledIntent,
                    foreground = foreground,
                    accepting = lifetime.accepting,
                )
            // Before the host loads, the committed intent counts as enabled.
            val committedEnabled = if (hostReady) host.state.enabledIntent else true
            val invocationPending = restartPreflight != null || AndroidStartupRuntime.hasPending()
            when (
                AndroidStickyDelivery.decide(
                    confirmed = receiptConfirmed,
                    foregroundEnabled = foreground && ownerStarted && committedEnabled,
                    pendingLegitimateStart = invocationPending,
                )
            ) {
                StickyDelivery.CONFIRMED -> stickyMode = true
                StickyDelivery.KEEP_CURRENT -> Unit
                StickyDelivery.DEFER_STOP,
                StickyDelivery.STOP_STARTED,
                -> rejectStartedRequest()
            }
            return currentStartMode()
        }
        if (action == ACTION_DEADLINE) {
            if (!lifetime.accepting) {
                rejectStartedRequest()
                return START_NOT_STICKY
            }
            // The nonce from the alarm intent consumes the matching pending claim; without a claim
            // the start is rejected.
            val claim = pendingAlarm.consume(intent.getStringExtra(EXTRA_ALARM_NONCE))
            if (claim == null) {
                rejectStartedRequest()
                return currentStartMode()
            }
            if (launchAlarm(claim)) {
                return currentStartMode()
            }
            // If the foreground cannot be entered, the claim is put back in the deadline ledger so
            // the deadline is not lost.
            deadlineLedger.restore(claim)
            rejectStartedRequest()
            return currentStartMode()
        }
        if (!lifetime.accepting) {
            rejectStartedRequest()
            return START_NOT_STICKY
        }
        // A null intent is the system restarting a sticky service; an enabled foreground session
        // just observes, otherwise a restart preflight starts unless one is already running.
        if (intent == null) {
            if (hostReady && foreground && host.state.enabledIntent) {
                enqueue(Message.Observe)
                return currentStartMode()
            }
            if (restartPreflight == null) beginStickyPreflight()
            return currentStartMode()
        }

        // An admission extra must be consumed and admitted before the start becomes sticky.
        if (intent.hasExtra("dev.evrelix.startup.admission")) {
            val admission = AndroidStartupRuntime.consume(intent)
            if (admission == null || !launchAdmitted(admission)) {
                rejectStartedRequest()
                return currentStartMode()
            }
            stickyMode = true
            return currentStartMode()
        }

        // A bare start is accepted only for a loaded, enabled and writable session.
        val validContextRevision =
            hostReady &&
                host.state.enabledIntent &&
                mutableState.value.settingsWritable
        if (validContextRevision) {
            if (promote(restoring = false)) {
                stickyMode = true
                notifier.updateForeground(hostState())
                updateObservation(
                    host.state.phase != Phase.Off && host.state.phase !is Phase.Paused,
                )
                enqueue(Message.Observe)
            } else {
                rejectStartedRequest()
            }
            return currentStartMode()
        }
        // Other bare starts are only accepted for an enabled, writable session.
        rejectStartedRequest()
        return currentStartMode()
    }

    /** Enters the foreground (if not already) and records the admitted foreground start. */
    private fun promote(restoring: Boolean): Boolean {
        try {
            if (!foreground) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(
                        AndroidNotifier.FOREGROUND_ID,
                        notifier.foreground(hostState(), restoring),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
                    )
                } else {
                    startForeground(AndroidNotifier.FOREGROUND_ID, notifier.foreground(hostState(), restoring))
                }
                foreground = true
            }
        } catch (e: RuntimeException) {
            foregroundIssue = "foreground_start_denied"
            foreground = false
            return false
        }
        // admittedForeground throwing is treated like a refused foreground start.
        return try {
            startedDemand.admittedForeground()
            foregroundIssue = null
            true
        } catch (e: RuntimeException) {
            foregroundIssue = "foreground_start_denied"
            foreground = false
            false
        }
    }

    override fun onDestroy() {
        startedDemand.destroyFrameworkInstance()
        // Bumping the serial makes any in-flight preflight callback return without acting.
        restartSerial++
        restartPreflight?.invoke()
        restartPreflight = null
        orphanDeadline?.let { startupHandler.removeCallbacks(it) }
        orphanDeadline = null
        if (systemStateReceiverRegistered) {
            try {
                unregisterReceiver(systemStateReceiver)
            } catch (e: RuntimeException) {
            }
            systemStateReceiverRegistered = false
        }
        // Admission closes before coroutines are cancelled so no new message is accepted during
        // teardown.
        lifetime.closeAdmission()
        leases.close()
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /** Action of the deadline alarm intent. */
        const val ACTION_DEADLINE = "dev.evrelix.action.DEADLINE"

        /** Extra carrying the nonce of the pending alarm claim. */
        const val EXTRA_ALARM_NONCE = "dev.evrelix.alarm.nonce"

        /** How long the policy-updated notice stays visible while bound. */
        private const val POLICY_NOTICE_VISIBLE_MS = 10_000L

        /**
         * Compared with the stored marker to decide whether the policy notice is shown and the
         * marker rewritten.
         */
        private const val POLICY_VERSION = 2

        /** Grace before an orphaned start is reconciled; also the "deadline soon" horizon. */
        private const val SETTLE_WINDOW_MS = 2_000L

        /** The observation tick and batch coalescing interval. */
        private const val TICK_MS = 1_000L

        /**
         * The live instance, set at the end of onCreate and cleared by the lifetime's close
         * callback only when it still matches.
         */
        var active: EvreLixService? = null
            private set

        /**
         * Lets a running service absorb a startup request: an enabled foreground owner
         * observes it, and an already-Off session invalidates the committed startup.
         */
        fun coalesceStartup(): Boolean {
            val service = active ?: return false
            if (!service.lifetime.accepting) return false
            // A foreground owner already running absorbs the request with an Observe pass.
            if (service.foreground && service.ownerStarted) {
                service.enqueue(Message.Observe)
                return true
            }
            // A loaded, writable session whose intent is off absorbs the request by invalidating
            // the committed startup.
            if (service.hostReady && !service.host.state.enabledIntent &&
                service.mutableState.value.settingsWritable
            ) {
                AndroidStartupRuntime.invalidateCommittedOff()
                return true
            }
            return false
        }
    }
}
