package dev.evrelix.android

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowInsetsController
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.evrelix.android.service.AndroidCommand
import dev.evrelix.android.service.AndroidController
import dev.evrelix.android.service.AndroidRuntimeState
import dev.evrelix.android.service.EvreLixService
import dev.evrelix.core.TimePoint
import dev.evrelix.ui.AccessRequestTarget
import dev.evrelix.ui.EvreLixApp
import dev.evrelix.ui.EvreLixPage
import dev.evrelix.ui.EvreLixUiAction
import dev.evrelix.ui.NotificationUiState
import dev.evrelix.ui.StopWarningKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import dev.evrelix.ui.EvreLixUiState
import dev.evrelix.ui.backAction

/*
 * Hosts the Compose screen, binds to EvreLixService while the activity is started, and copies the
 * service controller's state flow into Compose state that EvreLixApp renders. Between onStart and
 * onStop, a main-thread coroutine scope runs the state collector and a one-second clock tick. The
 * tick also re-reads access facts on every second pass. Access facts are also re-read on resume,
 * on system broadcasts and when a permission or settings screen returns. All requests share one
 * in-flight flag. UI actions are handled either locally or as controller commands. While resumed,
 * the activity asks once to start the service in the foreground when the service reports an
 * enabled intent and writable settings.
 */


internal class MainActivity : ComponentActivity() {
    /**
     * Latest controller snapshot. It is reset to a default state on stop or disconnect, so the UI
     * never keeps showing data from a lost binding.
     */
    private var runtime by mutableStateOf(AndroidRuntimeState())
    /**
     * Controller clock, refreshed on every snapshot and every tick. It is null whenever no
     * controller is bound.
     */
    private var displayNow by mutableStateOf<TimePoint?>(null)
    private var page by mutableStateOf(EvreLixPage.STATUS)
    /**
     * Stays null until the first refreshAccess, which onStart always runs.
     */
    private var accessPresentation by mutableStateOf<AndroidAccessPresentation?>(null)
    private var notificationUi by mutableStateOf(
        AndroidNotificationUi(NotificationUiState.UNKNOWN, NotificationAsk.NONE),
    )
    /**
     * Persisted in UI_PREFERENCES, so it survives fresh launches.
     */
    private var screenOffHintSeen by mutableStateOf(false)
    /**
     * Kept only in the saved instance state: it survives recreation but resets on a fresh launch.
     */
    private var accessInviteDismissed by mutableStateOf(false)
    /**
     * Loaded in onCreate. Only suppressions are ever written back.
     */
    private var warnings by mutableStateOf(AndroidWarningPreferences())
    /**
     * When non-null, replaces the notice that the runtime state would show.
     */
    private var hostNotice by mutableStateOf<String?>(null)
    /**
     * Set when startForegroundService throws. Cleared on stop, or when the service reports
     * enabledIntent false.
     */
    private var foregroundFailure by mutableStateOf<String?>(null)
    /**
     * Last ChangeTiming sent to the controller, kept until saved settings contain it. While
     * non-null, further SetTiming actions are dropped and the UI sees timingPending.
     */
    private var pendingTiming by mutableStateOf<AndroidCommand.ChangeTiming?>(null)
    private var controller: AndroidController? = null
    private var visibleScope: CoroutineScope? = null
    private var observationJob: Job? = null
    /**
     * True only when bindService succeeded, so onStop unbinds only a real binding. disconnected
     * leaves it set for that reason.
     */
    private var bound = false
    private var resumed = false
    /**
     * Allows one system request at a time. It is cleared by either launcher callback, by a launch
     * failure, or by branches that launch nothing.
     */
    private var accessRequestInFlight = false
    private var systemAccessReceiverRegistered = false
    /**
     * Makes refreshAccess run once per connection, on the first snapshot that carries a state.
     */
    private var refreshedOnConnect = false
    /**
     * Limits startForegroundService to one call per start cycle, until enabledIntent turns false.
     */
    private var foregroundRequested = false

    /**
     * The callback ignores the grant result and re-reads the facts from the system, so the flag
     * and the UI follow the real outcome.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        accessRequestInFlight = false
        refreshAccess()
    }
    /**
     * The returned result is unused: the user may change access in the settings screen in ways a
     * result code would not report.
     */
    private val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        accessRequestInFlight = false
        refreshAccess()
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // A connection delivered after onStop (scope already cancelled) is dropped, so nothing
            // collects into a stopped activity.
            if (visibleScope == null) return
            val connected = (binder as? EvreLixService.LocalBinder)?.controller
            // Any binder that is not a LocalBinder leaves the controller null and shows a notice
            // instead of the state.
            if (connected == null) {
                hostNotice = "Не удалось подключиться к помощнику. Открой приложение снова."
                return
            }
            controller = connected
            hostNotice = null
            // Cancels any earlier collector so only one collection runs per binding.
            observationJob?.cancel()
            observationJob = visibleScope?.launch {
                connected.state.collect { snapshot ->
                    runtime = snapshot
                    displayNow = connected.now()
                    if (!refreshedOnConnect && snapshot.state != null) {
                        refreshedOnConnect = true
                        refreshAccess()
                    }
                    // Unwritable settings can never commit the pending change, so it is dropped
                    // and SetTiming is unblocked.
                    if (!snapshot.settingsWritable) {
                        pendingTiming = null
                    } else {
                        // Clears the pending change once isCommittedIn finds it in the saved
                        // settings. Until then, the UI keeps showing the change as pending.
                        snapshot.state?.savedSettings?.let { saved ->
                            pendingTiming?.let { timing ->
                                if (timing.isCommittedIn(saved)) pendingTiming = null
                            }
                        }
                    }
                    // Re-arms the foreground request, so enabling again later triggers a fresh
                    // start.
                    if (snapshot.state?.enabledIntent == false) {
                        foregroundRequested = false
                        foregroundFailure = null
                    }
                    // Retried on every snapshot. It returns early unless the activity is resumed
                    // and no request has been made yet.
                    ensureForeground()
                }
            }
        }

        // Every form of binding loss ends in the same reset.
        override fun onServiceDisconnected(name: ComponentName) = disconnected()

        override fun onBindingDied(name: ComponentName) = disconnected()

        override fun onNullBinding(name: ComponentName) = disconnected()
    }

    /**
     * Fires on app or channel block changes and on exact-alarm permission changes, so the access
     * UI updates without waiting for the tick.
     */
    private val systemAccessReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshAccess()
        }
    }

    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // When androidBackAction yields an action for the current page, the action goes
            // through onAction. Otherwise the activity finishes.
            androidBackAction(page)?.let(::onAction) ?: finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Precedence: saved page name, then the intent's destination extra, then STATUS. An
        // unknown saved name falls through to the destination. A saved page means the extra is not
        // consumed.
        page = savedInstanceState?.getString(PAGE_KEY)
            ?.let { saved -> EvreLixPage.entries.firstOrNull { it.name == saved } }
            ?: consumeDestinationPage()
            ?: EvreLixPage.STATUS
        accessInviteDismissed = savedInstanceState?.getBoolean(ACCESS_INVITE_DISMISSED_KEY) ?: false
        screenOffHintSeen = getSharedPreferences(UI_PREFERENCES, MODE_PRIVATE)
            .getBoolean(KEY_SCREEN_OFF_HINT_SEEN, false)
        warnings = storedWarnings()
        onBackPressedDispatcher.addCallback(this, backCallback)
        // Recomposes whenever any mutableStateOf field above changes. hostNotice, when set, hides
        // the runtime notice.
        setContent {
            EvreLixApp(
                state = runtime.toAndroidUiState(
                    displayNow = displayNow,
                    page = page,
                    settingsPending = pendingTiming != null,
                    notificationState = notificationUi.state,
                    notificationAsk = notificationUi.ask,
                    warnings = warnings,
                    access = accessPresentation,
                    screenOffHintSeen = screenOffHintSeen,
                    accessInviteDismissed = accessInviteDismissed,
                    foregroundFailure = foregroundFailure,
                ).let { android -> android.copy(notice = hostNotice ?: android.notice) },
                onAction = ::onAction,
                onBack = { finish() },
            )
        }
        applySystemBarAppearance(systemNight())
    }

    override fun onStart() {
        super.onStart()
        // A new scope for each start. SupervisorJob keeps a failing child from cancelling its
        // siblings, such as the tick loop and the collector.
        visibleScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        registerSystemAccessReceiver()
        // Refreshing right after registering catches changes made while the activity was stopped.
        refreshAccess()
        bindHelper()
        // tick is 1 on the first pass, so there is no refresh then. The pass about 1 s later has
        // tick 2 and refreshes, and so does every pass about 2 s after that. displayNow updates
        // each second.
        visibleScope?.launch {
            var tick = 0
            while (true) {
                displayNow = controller?.now()
                tick += 1
                if (tick % 2 == 0) refreshAccess()
                delay(1_000)
            }
        }
    }

    private fun bindHelper() {
        try {
            // Both a false return and an exception mean no connection, so the lost-connection
            // notice shows at once.
            bound = bindService(Intent(this, EvreLixService::class.java), connection, BIND_AUTO_CREATE)
            if (!bound) disconnected()
        } catch (e: RuntimeException) {
            disconnected()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes consumeDestinationPage read this new intent. The page changes only when
        // the extra maps to a page.
        setIntent(intent)
        consumeDestinationPage()?.let { page = it }
    }

    override fun onResume() {
        super.onResume()
        // Set before ensureForeground, which requires resumed.
        resumed = true
        applySystemBarAppearance(systemNight())
        refreshAccess()
        ensureForeground()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reads night mode from the new configuration, because resources may not reflect it yet.
        applySystemBarAppearance(isNight(newConfig.uiMode))
    }

    private fun systemNight(): Boolean = isNight(resources.configuration.uiMode)

    /**
     * The mask passed below covers both light-bar flags, so a flag left unset is actively cleared.
     * For example, a DARK status icon with a LIGHT navigation icon sets only LIGHT_STATUS_BARS and
     * clears the navigation flag. A null insetsController skips the update.
     */
    private fun applySystemBarAppearance(darkTheme: Boolean) {
        val controller = window.insetsController ?: return
        val icons = systemBarIcons(darkTheme)
        var appearance = 0
        if (icons.status == BarIconTone.DARK) {
            appearance = appearance or WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        }
        if (icons.navigation == BarIconTone.DARK) {
            appearance = appearance or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
        }
        controller.setSystemBarsAppearance(
            appearance,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
        )
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    override fun onStop() {
        // Cancelling the scope stops both the collector and the tick. Then every runtime-derived
        // value is reset so the next start begins clean.
        visibleScope?.cancel()
        visibleScope = null
        observationJob = null
        controller = null
        runtime = AndroidRuntimeState()
        displayNow = null
        pendingTiming = null
        foregroundRequested = false
        foregroundFailure = null
        refreshedOnConnect = false
        unregisterSystemAccessReceiver()
        // Unbinds only a binding that bindService actually created.
        if (bound) unbindService(connection)
        bound = false
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the enum name, which onCreate matches against EvreLixPage.entries.
        outState.putString(PAGE_KEY, page.name)
        outState.putBoolean(ACCESS_INVITE_DISMISSED_KEY, accessInviteDismissed)
        super.onSaveInstanceState(outState)
    }

    private fun registerSystemAccessReceiver() {
        // The guard stops a repeated onStart from registering twice.
        if (systemAccessReceiverRegistered) return
        val filter = IntentFilter().apply {
            addAction(NotificationManager.ACTION_APP_BLOCK_STATE_CHANGED)
            addAction(NotificationManager.ACTION_NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED)
            addAction(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED)
        }
        try {
            // From API 33, dynamic receivers must declare their export mode, so the not-exported
            // flag is passed there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(systemAccessReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                registerReceiver(systemAccessReceiver, filter)
            }
            systemAccessReceiverRegistered = true
        } catch (e: RuntimeException) {
            // Without the receiver, access state is still refreshed by the periodic tick.
        }
    }

    /**
     * Unregister failures are swallowed, and the flag is cleared either way so the next onStart
     * registers again.
     */
    private fun unregisterSystemAccessReceiver() {
        if (!systemAccessReceiverRegistered) return
        try {
            unregisterReceiver(systemAccessReceiver)
        } catch (e: RuntimeException) {
        }
        systemAccessReceiverRegistered = false
    }

    /**
     * Leaves visibleScope alive, so the tick keeps running with a null controller and the activity
     * can take a new connection without restarting.
     */
    private fun disconnected() {
        observationJob?.cancel()
        controller = null
        refreshedOnConnect = false
        runtime = AndroidRuntimeState()
        displayNow = null
        pendingTiming = null
        hostNotice = "Связь с помощником потеряна. Учёт недоступен; сохранённые данные не заменены. " +
            "Открой приложение снова."
    }

    private fun ensureForeground() {
        // The state must be present, enabledIntent true and settings writable. Otherwise the
        // service is not started in the foreground.
        if (!resumed || foregroundRequested) return
        val state = runtime.state
        if (state == null || !state.enabledIntent || !runtime.settingsWritable) return
        // Set before the call, so a throwing start is not retried until onStop or a disabled
        // intent re-arms it.
        foregroundRequested = true
        try {
            startForegroundService(Intent(this, EvreLixService::class.java))
        } catch (e: RuntimeException) {
            foregroundFailure =
                "Android не разрешил фоновую работу. Учёт недоступен. " +
                    "Открой приложение снова, чтобы повторить подключение."
        }
    }

    /**
     * Navigation, hints, warnings and access requests are handled first and never need a
     * controller. RequestAccess and PLATFORM_DEFAULT do nothing here.
     */
    private fun onAction(action: EvreLixUiAction) {
        if (action is EvreLixUiAction.Navigate) {
            page = action.page
            return
        }
        if (action == EvreLixUiAction.RequestAccess) return
        if (action == EvreLixUiAction.RequestNotificationAccess) {
            requestNotificationAccess()
            return
        }
        if (action is EvreLixUiAction.RequestAccessTarget) {
            when (action.target) {
                AccessRequestTarget.PLATFORM_DEFAULT -> Unit
                AccessRequestTarget.NOTIFICATIONS -> requestNotificationAccess()
                else -> requestAccessTarget(action.target)
            }
            return
        }
        if (action == EvreLixUiAction.DismissScreenOffHint) {
            dismissScreenOffHint()
            return
        }
        if (action == EvreLixUiAction.DismissAccessInvite) {
            accessInviteDismissed = true
            return
        }
        if (action is EvreLixUiAction.SuppressStopWarning) {
            suppressWarning(action.kind)
            return
        }
        // Binds again the way onStart does, after dropping a live binding.
        if (action == EvreLixUiAction.RetryConnection) {
            if (bound) unbindService(connection)
            bindHelper()
            return
        }
        // Commands are sent only with a bound controller whose snapshot has a state and writable
        // settings. Anything else is silently ignored.
        val connected = controller ?: return
        val snapshot = connected.state.value
        if (!snapshot.settingsWritable || snapshot.state == null) return
        // Only one timing change may be in flight. A second SetTiming waits until the first is
        // committed.
        if (action is EvreLixUiAction.SetTiming && pendingTiming != null) return
        val command = action.toAndroidCommand() ?: return
        // Recorded before sending, so the snapshot that confirms the change finds it pending.
        if (command is AndroidCommand.ChangeTiming) pendingTiming = command
        connected.command(command)
    }

    /**
     * Both warnings default to enabled until the user suppresses them.
     */
    private fun storedWarnings(): AndroidWarningPreferences {
        val preferences = getSharedPreferences(UI_PREFERENCES, MODE_PRIVATE)
        return warningPreferences(
            disableWarning = preferences.getBoolean(KEY_WARN_DISABLE, true),
            pauseWarning = preferences.getBoolean(KEY_WARN_PAUSE, true),
        )
    }

    /**
     * Any kind other than DISABLE writes the pause key.
     */
    private fun suppressWarning(kind: StopWarningKind) {
        warnings = warnings.suppressing(kind)
        getSharedPreferences(UI_PREFERENCES, MODE_PRIVATE)
            .edit()
            .putBoolean(
                if (kind == StopWarningKind.DISABLE) KEY_WARN_DISABLE else KEY_WARN_PAUSE,
                false,
            )
            .apply()
    }

    /**
     * Below API 33 there is no runtime notification permission, so it counts as granted.
     */
    private fun notificationFacts(): AndroidNotificationFacts {
        val manager = getSystemService(NotificationManager::class.java)
        val runtimePermissionRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        val runtimePermissionGranted = !runtimePermissionRequired ||
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        // The asked-before flag lives in the activity's own preferences, keyed by the permission
        // name. requestNotificationAccess writes it.
        val requestedBefore = getPreferences(MODE_PRIVATE)
            .getBoolean(android.Manifest.permission.POST_NOTIFICATIONS, false)
        // canAskInContext is true before the first request or while a rationale is offered. For
        // example, after one denial with no rationale it becomes false.
        val rationale = runtimePermissionRequired &&
            shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)
        return AndroidNotificationFacts(
            systemEnabled = manager.areNotificationsEnabled(),
            permissionGranted = runtimePermissionGranted,
            canAskPermissionAgain = !requestedBefore || rationale,
            reminderChannel = channelHealth(manager, "evrelix_reminders_v2"),
            finishChannel = channelHealth(manager, "evrelix_rest_finished_v2"),
        )
    }

    /**
     * MISSING means the channel was never created. BLOCKED means the user set its importance to
     * none.
     */
    private fun channelHealth(manager: NotificationManager, id: String): NotificationChannelHealth {
        val channel = manager.getNotificationChannel(id) ?: return NotificationChannelHealth.MISSING
        return if (channel.importance == NotificationManager.IMPORTANCE_NONE) {
            NotificationChannelHealth.BLOCKED
        } else {
            NotificationChannelHealth.HEALTHY
        }
    }

    /**
     * Also stores the notification part separately, since the UI reads its state and ask apart
     * from the access presentation.
     */
    private fun refreshAccess() {
        val notifications = notificationFacts().toUi()
        notificationUi = notifications
        accessPresentation = AndroidAccessFacts(
                telephony = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY),
                notifications = notifications,
                exactAlarmAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                    getSystemService(AlarmManager::class.java).canScheduleExactAlarms(),
                phoneState = permissionFacts(android.Manifest.permission.READ_PHONE_STATE),
                batteryExempt = batteryExempt(),
            ).presentation()
    }

    private fun permissionFacts(name: String): AndroidPermissionFacts {
        val granted = checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED
        val didAskBefore = getPreferences(MODE_PRIVATE).getBoolean(name, false)
        return AndroidPermissionFacts(
            granted = granted,
            // Before the first ask, or while a rationale is shown, the in-app request is still available.
            canAskAgain = granted || !didAskBefore || shouldShowRequestPermissionRationale(name),
        )
    }

    /**
     * Any failure to query is reported as not exempt.
     */
    private fun batteryExempt(): Boolean = try {
        getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)
    } catch (e: RuntimeException) {
        false
    }

    private fun dismissScreenOffHint() {
        screenOffHintSeen = true
        getSharedPreferences(UI_PREFERENCES, MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SCREEN_OFF_HINT_SEEN, true)
            .apply()
    }

    private fun requestAccessTarget(target: AccessRequestTarget) {
        // Ignored while paused or while another request is open, so overlapping taps launch one
        // screen.
        if (!resumed || accessRequestInFlight) return
        accessRequestInFlight = true
        try {
            when (target) {
                AccessRequestTarget.PLATFORM_DEFAULT,
                AccessRequestTarget.NOTIFICATIONS -> {
                    // Cleared first, because requestNotificationAccess checks the same flag and
                    // would otherwise return at once.
                    accessRequestInFlight = false
                    requestNotificationAccess()
                }
                AccessRequestTarget.EXACT_ALARM -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        settingsLauncher.launch(
                            Intent(
                                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                Uri.parse("package:$packageName"),
                            ),
                        )
                    } else {
                        appDetailsSettings()
                    }
                }
                AccessRequestTarget.PHONE_STATE -> {
                    val before = permissionFacts(android.Manifest.permission.READ_PHONE_STATE)
                    // Nothing is launched when the permission is already granted, so the flag is
                    // released here.
                    if (before.granted) {
                        accessRequestInFlight = false
                    } else if (before.canAskAgain) {
                        // Marked before launching, so a later permissionFacts sees didAskBefore
                        // and relies on the rationale to decide about asking again.
                        markAsked(android.Manifest.permission.READ_PHONE_STATE)
                        permissionLauncher.launch(android.Manifest.permission.READ_PHONE_STATE)
                    } else {
                        // When the in-app request is no longer available, the app details screen
                        // is the only place left to grant it.
                        appDetailsSettings()
                    }
                }
                AccessRequestTarget.BATTERY_OPTIMIZATION -> {
                    val request = Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:$packageName"),
                    )
                    try {
                        settingsLauncher.launch(request)
                    } catch (e: RuntimeException) {
                        // Falls back to the general battery optimization list when the direct
                        // per-app request cannot be launched.
                        settingsLauncher.launch(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                    }
                }
            }
        } catch (e: RuntimeException) {
            accessRequestInFlight = false
            hostNotice = "Не удалось открыть системный запрос. Доступы можно проверить в " +
                "настройках Android → Приложения → Перерыв для глаз."
        }
    }

    /**
     * Opens this package's app details screen through the settings launcher, so its return also
     * refreshes access.
     */
    private fun appDetailsSettings() {
        settingsLauncher.launch(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName"),
            ),
        )
    }

    /**
     * Writes to the activity's own preferences, the same store read by permissionFacts and
     * notificationFacts.
     */
    private fun markAsked(name: String) {
        getPreferences(MODE_PRIVATE).edit().putBoolean(name, true).apply()
    }

    private fun pageFromIntent(intent: Intent?): EvreLixPage? =
        pageForDestination(intent?.getStringExtra("dev.evrelix.destination"))

    /**
     * Removes the extra after reading it, so recreation or a later call does not navigate to the
     * same page again.
     */
    private fun consumeDestinationPage(): EvreLixPage? {
        val current = intent ?: return null
        val selected = pageFromIntent(current) ?: return null
        current.removeExtra("dev.evrelix.destination")
        return selected
    }

    /**
     * Tries the runtime permission first (API 33+), then the app-wide notification switch, then
     * the reminders channel screen.
     */
    private fun requestNotificationAccess() {
        if (!resumed || accessRequestInFlight) return
        accessRequestInFlight = true
        val manager = getSystemService(NotificationManager::class.java)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // Recorded before launching, so notificationFacts can tell a first request from a
                // repeated one.
                getPreferences(MODE_PRIVATE)
                    .edit()
                    .putBoolean(android.Manifest.permission.POST_NOTIFICATIONS, true)
                    .apply()
                permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            } else if (!manager.areNotificationsEnabled()) {
                settingsLauncher.launch(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName),
                )
            } else {
                settingsLauncher.launch(
                    Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                        .putExtra(Settings.EXTRA_CHANNEL_ID, "evrelix_reminders_v2"),
                )
            }
        } catch (e: RuntimeException) {
            accessRequestInFlight = false
            hostNotice = "Не удалось открыть настройки уведомлений. Проверь их в Android → " +
                "Приложения → Перерыв для глаз → Уведомления."
        }
    }

    /**
     * UI_PREFERENCES is a named preferences file, separate from the activity's getPreferences
     * store that holds the asked-before flags.
     */
    private companion object {
        const val PAGE_KEY = "page"
        const val ACCESS_INVITE_DISMISSED_KEY = "accessInviteDismissed"
        const val UI_PREFERENCES = "evrelix_ui"
        const val KEY_WARN_DISABLE = "warn_before_disable"
        const val KEY_WARN_PAUSE = "warn_before_pause"
        const val KEY_SCREEN_OFF_HINT_SEEN = "androidScreenOffHintSeen"
    }
}

internal fun androidBackAction(page: EvreLixPage): EvreLixUiAction? =
    EvreLixUiState(page = page).backAction()

/**
 * Unknown or null destinations give null, not a default page.
 */
internal fun pageForDestination(destination: String?): EvreLixPage? = when (destination) {
    "status" -> EvreLixPage.STATUS
    "badges" -> EvreLixPage.BADGES
    else -> null
}

/**
 * A dark theme gets light icons so they contrast with the bars. Both bars always share one tone.
 */
internal fun systemBarIcons(darkTheme: Boolean): SystemBarIcons = if (darkTheme) {
    SystemBarIcons(status = BarIconTone.LIGHT, navigation = BarIconTone.LIGHT)
} else {
    SystemBarIcons(status = BarIconTone.DARK, navigation = BarIconTone.DARK)
}

/**
 * Masks the other uiMode bits so only the night flag is compared.
 */
internal fun isNight(uiMode: Int): Boolean =
    (uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
