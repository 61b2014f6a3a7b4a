package dev.evrelix.android.platform

class ForegroundNoticeState {
    var shown: ForegroundNotice? = null
        private set

    /** Returns true when [next] differs from the notice currently shown. */
    fun accept(next: ForegroundNotice): Boolean {
        // Data-class equality compares title, text and chronometer target.
        if (next == shown) return false
        shown = next
        return true
    }

    /**
     * After this, the next accept returns true for any notice.
     */
    fun reset() {
        shown = null
    }
}
