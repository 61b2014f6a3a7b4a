package dev.evrelix.android.service

import dev.evrelix.core.EngineEffect
import dev.evrelix.core.Phase
import dev.evrelix.core.SessionOpen
import java.util.Objects

/**
 * Each dispatcher returns the index of the first matching case at or after switchIndex, -1 for
 * null, and -2 when nothing matches.
 */
internal object EvreLixServiceTypeSwitch11 {
    @JvmStatic
    fun switchDispatch(`object`: Any?, switchIndex: Int): Int {
        // switchIndex must be 0 to 2; index 2 always yields -2.
        Objects.checkIndex(switchIndex, 3)
        if (`object` == null) return -1
        return when (switchIndex) {
            0 if `object` is AndroidHostRequest.Fact -> 0
            1 -> if (`object` is AndroidHostRequest.Command) 1 else -2
            0 -> if (`object` is AndroidHostRequest.Command) 1 else -2
            else -> -2
        }
    }

    @JvmStatic
    fun switchDispatch1(`object`: Any?, switchIndex: Int): Int {
        Objects.checkIndex(switchIndex, 4)
        if (`object` == null) return -1
        return when (switchIndex) {
            // Only index 0 can return RestDone; from index 1 onward it yields -2.
            0 if `object` is Phase.RestDone -> 0
            0, 1 -> when (`object`) {
                is Phase.Working -> 1
                is Phase.Reminder -> 2
                else -> -2
            }
            2 -> if (`object` is Phase.Reminder) 2 else -2
            else -> -2
        }
    }

    @JvmStatic
    fun switchDispatch2(`object`: Any?, switchIndex: Int): Int {
        // switchIndex must be 0 to 5; a later index skips earlier cases, so 3 matches only
        // CancelNotification or SetObservationEnabled, and 5 always yields -2.
        Objects.checkIndex(switchIndex, 6)
        if (`object` == null) return -1
        return when (switchIndex) {
            0 if `object` is EngineEffect.ScheduleDeadline -> 0
            0, 1 -> when (`object`) {
                is EngineEffect.CancelDeadline -> 1
                is EngineEffect.PostNotification -> 2
                is EngineEffect.CancelNotification -> 3
                is EngineEffect.SetObservationEnabled -> 4
                else -> -2
            }
            2 -> when (`object`) {
                is EngineEffect.PostNotification -> 2
                is EngineEffect.CancelNotification -> 3
                is EngineEffect.SetObservationEnabled -> 4
                else -> -2
            }
            3 -> when (`object`) {
                is EngineEffect.CancelNotification -> 3
                is EngineEffect.SetObservationEnabled -> 4
                else -> -2
            }
            4 -> if (`object` is EngineEffect.SetObservationEnabled) 4 else -2
            else -> -2
        }
    }

    @JvmStatic
    fun switchDispatch3(`object`: Any?, switchIndex: Int): Int {
        Objects.checkIndex(switchIndex, 3)
        if (`object` == null) return -1
        return when (switchIndex) {
            0 if `object` is SessionOpen.Blocked -> 0
            1 -> if (`object` is SessionOpen.Opened) 1 else -2
            0 -> if (`object` is SessionOpen.Opened) 1 else -2
            else -> -2
        }
    }
}
