/*
 * Exercises the break engine in two ways: through EngineSession, which commits to an in-memory
 * StateStore and hands each EngineEffect to a recorder, and directly through BreakEngine.reduce
 * and StateRecovery.recover. Each test builds ReducerInput values from at(ms) points on one boot
 * epoch, a list of EngineEvent, and evidence from each source stamped just after the input time.
 * It then checks the phase, progress, deadlines, effects and what the store holds. Session tests
 * call working() first, which sets 5-minute work, a 1-minute window and a 1-minute rest, so most
 * times below are read against a work deadline at 300_000 ms.
 */
package dev.evrelix.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BreakEngineTest {
    private val epoch = "boot:1"
    /**
     * Makes a point on the single boot:1 epoch whose monotonic part is ms and whose third value is
     * ms plus 1,000,000; only the reboot cases use another epoch.
     */
    private fun at(ms: Long) = TimePoint(epoch, ms, 1_000_000 + ms)
    /**
     * Makes one SourceEvidence per listed source, each valid until the given time with the given
     * health; callers pass one millisecond after the input time, so the evidence is always just
     * ahead of the input.
     */
    private fun evidence(until: Long, sources: List<SourceKind>, health: SourceHealth = SourceHealth.HEALTHY) =
        sources.map { SourceEvidence(it, 0, at(until), health) }
    private val android = listOf(SourceKind.ACTIVITY, SourceKind.CALLS, SourceKind.LIFECYCLE)
    private val desktop = listOf(SourceKind.INPUT, SourceKind.LIFECYCLE)
    /**
     * A phone observation from the ACTIVITY source with calls verified idle; in these tests
     * WORKING stands for use and RESTING for the screen going off.
     */
    private fun screen(id: String, ms: Long, activity: AndroidActivity) =
        EngineEvent(id, at(ms), EventPayload.AndroidObservation(activity, CallState.IDLE_VERIFIED), SourceKind.ACTIVITY, 0)
    /**
     * 5, 1 and 1 minutes: the work deadline falls 300_000 ms after enable, the reminder window
     * lasts 60_000 ms and the rest lasts 60_000 ms.
     */
    private val shortTiming = TimingSettings(workMinutes = 5, windowMinutes = 1, restMinutes = 1)

    /**
     * Keeps one snapshot and checks revisions before writing: a commit succeeds only when the
     * caller's expected revision equals the stored one (null matches an empty store), and failing
     * rejects every commit without touching stored.
     */
    private class MemoryStore : StateStore {
        var stored: StoredSnapshot? = null
        var failing = false
        override suspend fun load(): StoreLoad = stored?.let { StoreLoad.Loaded(it) } ?: StoreLoad.Missing
        override suspend fun commit(expectedRevision: Long?, snapshot: StoredSnapshot): StoreCommit {
            if (failing) return StoreCommit.Failed("disk_full")
            if (expectedRevision != stored?.revision) return StoreCommit.Failed("revision_conflict")
            stored = snapshot
            return StoreCommit.Committed
        }
    }

    /**
     * Runs no effect; it only keeps them in order, so tests can count them or pick out the
     * notification posts of one kind.
     */
    private class Recorder : EffectExecutor {
        val effects = mutableListOf<EngineEffect>()
        override suspend fun execute(effect: EngineEffect) { effects += effect }
        fun posts(kind: NotificationKind) =
            effects.filterIsInstance<EngineEffect.PostNotification>().map { it.request }.filter { it.kind == kind }
    }

    /**
     * Casts the open result to Opened, so any other outcome fails the test with a cast error
     * rather than an assertion.
     */
    private fun open(store: StateStore, executor: EffectExecutor, platform: PlatformKind = PlatformKind.ANDROID) =
        runBlocking { (EngineSession.open(platform, at(0), store, executor) as SessionOpen.Opened).session }

    /** Enabled at 0 with short timing and the phone in use from 10 ms on. */
    private fun working(session: EngineSession) = runBlocking {
        // Settings and Enable arrive together at 0; the resulting work deadline lies at 300_000,
        // counted from this input and not from the later use at 10 ms.
        session.accept(ReducerInput(at(0), listOf(
            EngineEvent("settings", at(0), EventPayload.SaveSettings(shortTiming)),
            EngineEvent("enable", at(0), EventPayload.Enable),
        ), evidence(1, android)))
        session.accept(ReducerInput(at(20), listOf(screen("use", 10, AndroidActivity.WORKING)), evidence(21, android)))
    }

    @Test
    fun `break cycle - reminder, rest by screen off, rest finished and progress with the bonus`() = runBlocking {
        val store = MemoryStore()
        val effects = Recorder()
        val session = open(store, effects)
        working(session)
        assertTrue(session.state.phase is Phase.Working)

        // This input carries no events, only time: 300_001 is past the 300_000 work deadline,
        // which moves the phase to Reminder and posts exactly one REMINDER notification.
        session.accept(ReducerInput(at(300_001), evidence = evidence(300_002, android)))
        val reminder = effects.posts(NotificationKind.REMINDER).single()
        assertTrue(session.state.phase is Phase.Reminder)
        // Feeds the post result back as an event that carries the same request, marked as posted
        // at 300_050.
        session.accept(ReducerInput(at(300_100), listOf(EngineEvent("posted", at(300_100),
            EventPayload.PostResolved(reminder, PostOutcome.Posted(at(300_050)))))))

        // The screen goes off at 300_400, shortly after the reminder began.
        session.accept(ReducerInput(at(300_500), listOf(screen("off", 300_400, AndroidActivity.RESTING)), evidence(300_501, android)))
        // 361_000 is past 300_400 + 60_000 = 360_400, so the minute of rest is complete.
        session.accept(ReducerInput(at(361_000), evidence = evidence(361_001, android)))

        assertTrue(session.state.phase is Phase.RestDone)
        assertEquals(1, effects.posts(NotificationKind.REST_FINISHED).size)
        val result = session.state.lastResult!!
        assertEquals(Outcome.SUCCESS, result.outcome)
        // This rest began after the reminder and earns the bonus; the early-rest test below rests
        // before any reminder and gets none.
        assertTrue(result.bonus)
        // One success gives a total and a streak of one and the first TOTAL badge.
        assertEquals(Progress(1, 1, setOf(BadgeId(BadgeLine.TOTAL, 1))), session.state.progress)
        // The progress was committed to the store, not only kept in the session.
        assertEquals(session.state.progress, store.stored!!.durable.progress)
    }

    @Test
    fun `an unanswered window expires as missed and breaks the streak`() = runBlocking {
        val effects = Recorder()
        val session = open(MemoryStore(), effects)
        working(session)
        session.accept(ReducerInput(at(300_001), evidence = evidence(300_002, android)))
        // Still in use: a presence every 20 s, past the one-minute window.
        for (ms in 310_000L..380_000L step 20_000) {
            // Use is seen at 310_000, 330_000, 350_000 and 370_000; the last is more than a minute
            // after the 300_000 deadline, and no RESTING ever arrives.
            session.accept(ReducerInput(at(ms), listOf(screen("use$ms", ms - 1, AndroidActivity.WORKING)), evidence(ms + 1, android)))
        }
        // A missed window returns the phase to Working, resets the streak to zero and cancels the
        // reminder notification.
        assertEquals(Outcome.MISSED, session.state.lastResult!!.outcome)
        assertTrue(session.state.phase is Phase.Working)
        assertEquals(0L, session.state.progress.streak)
        assertTrue(effects.effects.any { it is EngineEffect.CancelNotification })
    }

    @Test
    fun `a rest that starts early in the interval counts without the bonus`() = runBlocking {
        val session = open(MemoryStore(), Recorder())
        working(session)
        // The rest starts at 29_000, long before the 300_000 work deadline.
        session.accept(ReducerInput(at(30_000), listOf(screen("off", 29_000, AndroidActivity.RESTING)), evidence(30_001, android)))
        // 100_000 is past 29_000 + 60_000 = 89_000, so the rest is complete.
        session.accept(ReducerInput(at(100_000), evidence = evidence(100_001, android)))
        val result = session.state.lastResult!!
        assertEquals(Outcome.SUCCESS, result.outcome)
        assertEquals(false, result.bonus)
        // Without the bonus the success leaves the total at zero.
        assertEquals(0L, session.state.progress.total)
    }

    @Test
    fun `deadlines follow the phase and a stale deadline is dropped`() = runBlocking {
        val effects = Recorder()
        val session = open(MemoryStore(), effects)
        working(session)
        // The WORK deadline lies 5 minutes after enable at 0, and the deadline value itself
        // appears among the recorded effects.
        val work = session.state.expectedDeadlines.getValue(DeadlineKind.WORK)
        assertEquals(300_000L, work.at.monotonicMs)
        assertTrue(effects.effects.contains(work))

        // Pausing replaces the deadlines: only PAUSE remains expected, and the work deadline is
        // cancelled by its token.
        session.accept(ReducerInput(at(40_000), listOf(EngineEvent("pause", at(40_000), EventPayload.Pause)), evidence(40_001, android)))
        val pause = session.state.expectedDeadlines.getValue(DeadlineKind.PAUSE)
        assertEquals(setOf(DeadlineKind.PAUSE), session.state.expectedDeadlines.keys)
        assertTrue(effects.effects.contains(EngineEffect.CancelDeadline(work.token)))

        // The old work deadline arrives late: nothing happens.
        session.accept(ReducerInput(at(41_000), listOf(EngineEvent("late", at(41_000), EventPayload.DeadlineReached(work.token)))))
        assertTrue(session.state.phase is Phase.Paused)

        // Resumes exactly at the pause deadline's own time, using the token the engine still
        // expects.
        val resumeAt = pause.at.monotonicMs
        session.accept(ReducerInput(at(resumeAt), listOf(EngineEvent("resume", at(resumeAt), EventPayload.DeadlineReached(pause.token))),
            evidence(resumeAt + 1, android)))
        assertTrue(session.state.phase is Phase.Working)
    }

    @Test
    fun `badges are earned at the total and streak thresholds`() {
        var progress = Progress()
        // Five successes earn TOTAL 1, TOTAL 5 and STREAK 5; no STREAK badge is given at one.
        repeat(5) { progress = progress.succeeded() }
        assertEquals(setOf(BadgeId(BadgeLine.TOTAL, 1), BadgeId(BadgeLine.TOTAL, 5), BadgeId(BadgeLine.STREAK, 5)), progress.badges)
        // broken resets the streak while the total keeps counting, so ten more successes give a
        // total of 15 and a streak of 10.
        progress = progress.broken()
        repeat(10) { progress = progress.succeeded() }
        assertEquals(15L, progress.total)
        assertEquals(10L, progress.streak)
        assertTrue(BadgeId(BadgeLine.TOTAL, 15) in progress.badges)
        // A streak of 10 has not reached 15, so only the TOTAL line earns its 15 badge.
        assertTrue(BadgeId(BadgeLine.STREAK, 15) !in progress.badges)
    }

    @Test
    fun `a store that fails to commit makes the engine unavailable and keeps what was saved`() = runBlocking {
        val store = MemoryStore()
        val effects = Recorder()
        val session = open(store, effects)
        working(session)
        // The snapshot committed by working(), kept to show that the failed commit changes
        // nothing.
        val saved = store.stored
        store.failing = true
        // The store answers disk_full, and the session ends in STORAGE_FAILURE.
        session.accept(ReducerInput(at(30_000), listOf(EngineEvent("pause", at(30_000), EventPayload.Pause)), evidence(30_001, android)))
        assertEquals(Phase.Unavailable(UnavailableReason.STORAGE_FAILURE), session.state.phase)
        assertEquals(saved, store.stored)
        // The effects recorded up to the failure; the count must not grow afterwards.
        val executed = effects.effects.size
        store.failing = false
        // Even with the store working again, Enable does not leave STORAGE_FAILURE and runs no
        // effect.
        session.accept(ReducerInput(at(31_000), listOf(EngineEvent("enable", at(31_000), EventPayload.Enable))))
        assertEquals(Phase.Unavailable(UnavailableReason.STORAGE_FAILURE), session.state.phase)
        assertEquals(executed, effects.effects.size)
    }

    @Test
    fun `desktop input, sleep and wake through the reducer`() {
        var state = AppState.initial(PlatformKind.DESKTOP, at(0), enabled = false)
        fun reduce(ms: Long, vararg events: EngineEvent) {
            // Reduces with no session or store; each call carries desktop evidence one millisecond
            // ahead of its time.
            state = BreakEngine.reduce(state, ReducerInput(at(ms), events.toList(), evidence(ms + 1, desktop))).state
        }
        reduce(0, EngineEvent("settings", at(0), EventPayload.SaveSettings(shortTiming)), EngineEvent("enable", at(0), EventPayload.Enable))
        assertTrue(state.phase is Phase.Working)
        // Typing until 20 s keeps the last input there.
        reduce(20_000, EngineEvent("desk1", at(20_000), EventPayload.DesktopActivity(DesktopActivitySummary(
            presses = listOf(at(5_000)),
            motionSegments = listOf(InputSegment("m1", at(10_000), at(20_000), ended = true)),
        )), SourceKind.INPUT, 0))
        // The latest of the press at 5_000 and the motion segment ending at 20_000.
        assertEquals(20_000L, (state.phase as Phase.Working).lastInputAt.monotonicMs)

        // Sleep begins at 30_000, reported by the LIFECYCLE source.
        reduce(30_000, EngineEvent("sleep", at(30_000), EventPayload.DesktopSleepStarted, SourceKind.LIFECYCLE, 0))
        assertEquals(30_000L, state.sleepingSince!!.monotonicMs)
        // Asleep, no deadline runs even past the rest time.
        reduce(200_000)
        assertTrue(state.phase is Phase.Working)

        // Waking at 200_001, after 170_001 ms asleep and well past the one-minute rest, ends in
        // RestDone with a successful result.
        reduce(200_001, EngineEvent("wake", at(200_001), EventPayload.DesktopWoke, SourceKind.LIFECYCLE, 0))
        assertNull(state.sleepingSince)
        assertTrue(state.phase is Phase.RestDone)
        assertEquals(Outcome.SUCCESS, state.lastResult!!.outcome)
    }

    @Test
    fun `an incomplete desktop summary takes the engine down`() {
        var state = AppState.initial(PlatformKind.DESKTOP, at(0))
        state = BreakEngine.reduce(state, ReducerInput(at(0), listOf(EngineEvent("enable", at(0), EventPayload.Recover)), evidence(1, desktop))).state
        state = BreakEngine.reduce(state, ReducerInput(at(5_000), listOf(EngineEvent("desk", at(5_000),
            EventPayload.DesktopActivity(DesktopActivitySummary(complete = false)), SourceKind.INPUT, 0)), evidence(5_001, desktop))).state
        assertEquals(Phase.Unavailable(UnavailableReason.INCOMPLETE_INPUT), state.phase)
    }

    @Test
    fun `state codec round trip, legacy upgrade and other versions`() {
        val session = open(MemoryStore(), Recorder())
        working(session)
        val snapshot = session.storedSnapshot
        // Encoding a live snapshot and decoding it again gives an equal value.
        assertEquals(DecodeResult.Decoded(snapshot), StateCodec.decode(StateCodec.encode(snapshot)))

        // In schema 0 the fields sit flat at the top level, with no durable or live parts.
        val legacy = """{"schemaVersion":0,"revision":4,"workMinutes":45,"total":7,"streak":2,"badges":[{"line":"TOTAL","threshold":1},{"line":"TOTAL","threshold":5}],"enabled":false}"""
        // decodeDurable upgrades the legacy form and sets migrated; window and rest minutes, which
        // it lacks, are not checked here.
        val upgraded = StateCodec.decodeDurable(legacy) as DecodeResult.Decoded
        assertTrue(upgraded.migrated)
        assertEquals(45, upgraded.value.settings.workMinutes)
        assertEquals(7L, upgraded.value.progress.total)
        assertEquals(false, upgraded.value.enabledIntent)

        // A newer schema is reported as Unsupported with its number, not as Corrupt.
        assertEquals(DecodeResult.Unsupported(2), StateCodec.decode("""{"schemaVersion":2}"""))
        // An unknown top-level field makes the whole document Corrupt under decode.
        assertTrue(StateCodec.decode("""{"schemaVersion":1,"durable":{},"extra":1}""") is DecodeResult.Corrupt)
        // Renaming the outbox key spoils only the live part: decodeRecoverable drops live and
        // keeps durable equal to the original.
        val salvaged = StateCodec.decodeRecoverable(StateCodec.encode(snapshot).replace("\"outbox\"", "\"outboxes\"")) as DecodeResult.Decoded
        assertNull(salvaged.value.live)
        assertEquals(snapshot.durable, salvaged.value.durable)
    }

    @Test
    fun `recovery after a restart resumes, or rebuilds from durable data without losing saved timing`() = runBlocking {
        val store = MemoryStore()
        val session = open(store, Recorder())
        working(session)
        val newer = TimingSettings(workMinutes = 40, windowMinutes = 2, restMinutes = 2)
        // New timing is saved in the middle of the cycle and committed.
        session.accept(ReducerInput(at(30_000), listOf(EngineEvent("save", at(30_000), EventPayload.SaveSettings(newer))), evidence(30_001, android)))
        val stored = store.stored!!

        // On the same boot epoch the live state resumes Working in a new cycle, with cycleId one
        // higher.
        val same = StateRecovery.recover(stored, PlatformKind.ANDROID, at(60_000), RecoveryMode.SAME_CONTINUITY)
        assertTrue(same.snapshot.live!!.state.phase is Phase.Working)
        assertEquals(stored.live!!.state.cycleId + 1, same.snapshot.live.state.cycleId)

        // With a new epoch, boot:2, the state is rebuilt from durable data as INITIALIZING and
        // flagged for revalidation.
        val reboot = StateRecovery.recover(stored, PlatformKind.ANDROID, TimePoint("boot:2", 5, 2_000_000), RecoveryMode.CRASH_OR_REBOOT)
        val rebuilt = reboot.snapshot.live!!.state
        assertEquals(Phase.Unavailable(UnavailableReason.INITIALIZING), rebuilt.phase)
        assertEquals(newer, rebuilt.savedSettings)
        // The rebuild takes its active timing from the saved timing as well.
        assertEquals(newer, rebuilt.activeSettings)
        assertTrue(reboot.needsRevalidation)

        // A session opened on the same store after the reboot sees the newer saved timing.
        val reopened = EngineSession.open(PlatformKind.ANDROID, TimePoint("boot:2", 5, 2_000_000), store, Recorder())
        assertEquals(newer, (reopened as SessionOpen.Opened).session.state.savedSettings)
    }

    @Test
    fun `a proven rest during the gap is settled on recovery with the old active timing`() {
        // A state built directly in Reminder: window points 300_000 and 300_400, attempt 1, last
        // time 340_000, and saved timing that differs from the active one.
        val reminder = AppState.initial(PlatformKind.ANDROID, at(0)).copy(
            phase = Phase.Reminder(at(300_000), at(300_400), attemptId = 1, notificationId = "eye-break:reminder:1"),
            activeSettings = shortTiming, savedSettings = TimingSettings(workMinutes = 50), nextAttemptId = 2,
            lastTime = at(340_000),
        )
        val durable = DurableSnapshot.from(reminder, 3)
        val snapshot = StoredSnapshot(durable = durable, live = LiveSnapshot(3, reminder))
        // Recovers at 400_000 after a reboot, with proof of rest for attempt 1, the same as the
        // reminder's attemptId.
        val recovery = StateRecovery.recover(snapshot, PlatformKind.ANDROID, at(400_000), RecoveryMode.CRASH_OR_REBOOT, GapRestProof(1))
        val state = recovery.snapshot.live!!.state
        assertTrue(state.phase is Phase.RestDone)
        assertEquals(1L, state.progress.total)
        assertEquals(TimingSettings(workMinutes = 50), state.savedSettings)
        // Settling uses the interrupted cycle's active timing and leaves the saved 50-minute
        // timing unchanged.
        assertEquals(shortTiming, state.activeSettings)
        assertEquals(setOf(BadgeId(BadgeLine.TOTAL, 1)), state.lastResult!!.newBadges)
    }
}
