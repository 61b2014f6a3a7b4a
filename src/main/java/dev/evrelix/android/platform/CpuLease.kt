/*
 * A closeable lease with an active flag; CpuLeaseRegistry tracks these.
 */
package dev.evrelix.android.platform

interface CpuLease : AutoCloseable {
    val active: Boolean
}
