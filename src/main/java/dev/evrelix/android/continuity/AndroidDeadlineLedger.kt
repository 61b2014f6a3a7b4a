/*
 * Keeps pending deadlines as pipe-separated lines in one file and the identities of fired
 * deadlines in a second, bounded file. claim runs the admission policy against both files. When a
 * deadline is accepted, claim drops it and records its identity, and restore undoes that. Every
 * change rewrites a whole file.
 */
package dev.evrelix.android.continuity

import dev.evrelix.core.DeadlineKind
import java.io.File

internal class AndroidDeadlineLedger(
    private val file: File,
    private val consumedFile: File,
) {
    fun readAll(): List<PersistedDeadline> = parse(AndroidPrivateFiles.read(file))
    /**
     * Blank lines are skipped, and the set keeps file order, which lets claim trim the oldest
     * entries.
     */
    fun consumed(): Set<String> = AndroidPrivateFiles.read(consumedFile)
        ?.lineSequence()
        ?.map { it.trim() }
        ?.filter { it.isNotEmpty() }
        ?.toSet()
        .orEmpty()

    fun put(deadline: PersistedDeadline) {
        // There is at most one pending deadline per kind: a new one replaces any existing deadline
        // of that kind, whatever its cycle or generation.
        val kept = readAll().filterNot { it.kind == deadline.kind } + deadline
        AndroidPrivateFiles.write(file, encode(kept))
    }

    fun remove(kind: DeadlineKind, cycleId: Long, generation: Long) {
        val kept = readAll().filterNot {
            it.kind == kind && it.cycleId == cycleId && it.generation == generation
        }
        AndroidPrivateFiles.write(file, encode(kept))
    }

    fun removeAll() {
        AndroidPrivateFiles.write(file, "")
        AndroidPrivateFiles.delete(consumedFile)
    }

    fun claim(request: AndroidAlarmRequest, currentEpoch: String, nowMonotonicMs: Long): AndroidAlarmAdmission {
        val admission = AndroidAlarmAdmissionPolicy.decide(
            request = request,
            records = readAll(),
            consumed = consumed(),
            currentEpoch = currentEpoch,
            nowMonotonicMs = nowMonotonicMs,
        )
        if (admission is AndroidAlarmAdmission.Accepted) {
            remove(request.kind, request.cycleId, request.generation)
            // Only the 32 most recent consumed identities are kept.
            AndroidPrivateFiles.write(
                consumedFile,
                (consumed() + admission.deadline.identity).toList().takeLast(32).joinToString("\n") + "\n",
            )
        }
        return admission
    }

    fun restore(deadline: PersistedDeadline) {
        // Removing the identity from consumed lets a later claim of the same deadline be accepted
        // again; an empty set writes an empty file.
        val consumedSet = consumed() - deadline.identity
        AndroidPrivateFiles.write(consumedFile, consumedSet.toList().joinToString("\n").let { if (it.isEmpty()) "" else "$it\n" })
        put(deadline)
    }

    private fun parse(text: String?): List<PersistedDeadline> = text?.lineSequence()
        ?.mapNotNull { line -> parseLine(line) }
        ?.toList()
        .orEmpty()

    // Line format: kind|cycleId|generation|epoch|atMonotonicMs|atUtcMs[|exact]
    private fun parseLine(line: String): PersistedDeadline? {
        val parts = line.trim().split('|')
        // Six fields are accepted, so a line without the exact flag parses with exact false;
        // encode always writes seven.
        if (parts.size != 6 && parts.size != 7) return null
        val kind = DeadlineKind.entries.firstOrNull { it.name == parts[0] } ?: return null
        val cycle = parts[1].toLongOrNull() ?: return null
        val generation = parts[2].toLongOrNull() ?: return null
        val epoch = parts[3].takeIf(String::isNotBlank) ?: return null
        val monotonic = parts[4].toLongOrNull() ?: return null
        val utc = parts[5].toLongOrNull() ?: return null
        // parse drops any line that fails, so "REST|4|2|boot:7|90000|5000|1" parses, while a
        // negative cycle yields null.
        if (cycle < 0 || generation < 0 || monotonic < 0) return null
        val exact = parts.getOrNull(6) == "1"
        return PersistedDeadline(kind, cycle, generation, epoch, monotonic, utc, exact)
    }

    private fun encode(records: List<PersistedDeadline>): String = records.joinToString("\n") {
        "${it.kind.name}|${it.cycleId}|${it.generation}|${it.epoch}|${it.atMonotonicMs}|${it.atUtcMs}|${if (it.exact) 1 else 0}"
    }
}
