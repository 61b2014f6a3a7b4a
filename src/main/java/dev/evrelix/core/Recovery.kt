package dev.evrelix.core

/**
 * Итог восстановления процесса: снимок и признак, что его факты надо перепроверить.
 */
public data class Recovery(val snapshot: StoredSnapshot, val needsRevalidation: Boolean)
