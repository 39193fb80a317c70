package app.sms

import android.content.Context
import android.content.SharedPreferences
import app.messages.MessagingUtils

/**
 * SharedPreferences-backed store of SMS part progress.
 *
 * All mutations are serialized under [lock]. Commits synchronously so the caller can rely on the
 * state being durable once [updateProgress] returns.
 */
class SmsPartProgressStore(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Updates part progress for the given SMS message id and reports how the caller should
     * proceed.
     *
     * Behavior:
     * - Reads existing state, normalizes it with the callback via
     * [MessagingUtils.normalizeSelection], and persists the result serialized by
     * [PartsStateCodec.stateToString].
     * - Failed commit -> [StorageFailure].
     * - Malformed persisted state, or no state after normalization -> [CorruptState].
     *
     * Thread safety: protected by [lock] so the read-normalize-write cycle is atomic.
     */
    fun updateProgress(kind: ProgressEvent, pieceId: Long, callback: SmsPartCallback): StoreResult {
        val kindName = kind.name.lowercase()
        // One preference entry per kind and id, e.g. a kind named ABC with id 42 uses "abc_42".
        val key = "${kindName}_$pieceId"

        return synchronized(lock) {
            val stored = preferences.getString(key, null)
            val existing = stored?.let(PartsStateCodec::parseState)
            // Unparseable stored text is reported without being overwritten, so corrupt state is
            // never silently replaced.
            if (stored != null && existing == null) {
                return@synchronized CorruptState(key)
            }
            val (newState, outcome) = MessagingUtils.normalizeSelection(existing, callback)
            if (newState == null) {
                return@synchronized CorruptState(key)
            }
            // commit() blocks until written, unlike apply(), so a false result can be reported.
            val committed = preferences.edit().putString(key, PartsStateCodec.stateToString(newState)).commit()
            if (!committed) {
                return@synchronized StorageFailure(key)
            }
            Recorded(outcome = outcome)
        }
    }

    companion object {
        private const val PREFS_NAME = "sms_part_progress"
        /**
         * Held in the companion, so every store instance in the process shares one lock.
         */
        private val lock = Any()
    }
}
