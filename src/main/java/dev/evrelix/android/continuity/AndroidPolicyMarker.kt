/*
 * Keeps a policy version in a private file and compares it with a given version to decide whether
 * to rewrite it and explain the change.
 */
package dev.evrelix.android.continuity

import java.io.File

class AndroidPolicyMarker(private val file: File) {
    fun read(): Int? {
        val lines = AndroidPrivateFiles.read(file)?.lineSequence() ?: return null
        return lines.firstOrNull { it.startsWith("policy=") }
            ?.removePrefix("policy=")
            ?.trim()
            ?.toIntOrNull()
    }

    fun write(version: Int) {
        AndroidPrivateFiles.write(file, "policy=$version\nformat=1\n")
    }

    fun plan(version: Int): AndroidPolicyMarkerPlan {
        // Missing or unreadable marker: write silently; only a differing stored version also asks
        // for an explanation.
        val existing = read() ?: return AndroidPolicyMarkerPlan(write = true, explain = false)
        return if (existing == version) {
            AndroidPolicyMarkerPlan(write = false, explain = false)
        } else {
            AndroidPolicyMarkerPlan(write = true, explain = true)
        }
    }
}
