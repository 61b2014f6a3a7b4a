package dev.evrelix.core

/**
 * Как процесс очнулся и насколько можно верить снимку при восстановлении.
 */
public enum class RecoveryMode {
    SAME_CONTINUITY,
    CRASH_OR_REBOOT,
    DURABLE_ONLY_RESTORE,
}
