package app.draft.store

import android.content.SharedPreferences
import mms.staging.DurablePreferenceCorruption

/**
 * Quarantines corrupt preference entries of one store: the entry leaves its live key, up to
 * [maxDetails] details are kept under [detailPrefix] + quarantine id, the rest are counted, and the
 * notice "1|first|last|count" under [noticeKey] tells when corruption was first and last seen.
 */
internal class IssueStore(
    private val prefs: SharedPreferences,
    private val detailPrefix: String,
    private val noticeKey: String,
    private val unaddressableKey: String,
    private val clock: () -> Long,
    private val maxDetails: Int,
) {
    fun putCorruptions(
        edit: SharedPreferences.Editor,
        failures: List<*>,
        unaddressableCorruptionDetected: Boolean,
        tombstones: Set<String>,
    ) {
        val now = clock().coerceAtLeast(1L)
        var details = prefs.all.keys.count { it.startsWith(detailPrefix) }
        var omitted = 0L
        for (failure in failures.filterIsInstance<DurablePreferenceCorruption>()) {
            edit.remove(failure.activeKey)
            if (details < maxDetails) {
                edit.putString(detailPrefix + failure.quarantineId, failure.reason)
                details++
            } else {
                omitted++
            }
        }
        val notice = prefs.getString(noticeKey, null)?.split('|')?.takeIf { it.size == 4 && it[0] == "1" }
        val first = notice?.get(1)?.toLongOrNull() ?: now
        val count = (notice?.get(3)?.toLongOrNull() ?: 0L) + failures.count { it is DurablePreferenceCorruption }
        edit.putString(noticeKey, "1|$first|${maxOf(now, first)}|$count")
        if (omitted > 0L) {
            edit.putLong("$noticeKey.omitted_detail_count", (prefs.all["$noticeKey.omitted_detail_count"] as? Long ?: 0L) + omitted)
        }
        if (unaddressableCorruptionDetected) {
            edit.putBoolean(unaddressableKey, true)
        }
        if (tombstones.isNotEmpty()) {
            edit.putStringSet("$noticeKey.tombstones", prefs.getStringSet("$noticeKey.tombstones", emptySet()).orEmpty() + tombstones)
        }
    }

    /** The callback store's name for [putCorruptions]. */
    fun recordDetails(
        edit: SharedPreferences.Editor,
        failures: List<*>,
        unaddressableCorruptionDetected: Boolean,
        tombstones: Set<String>,
    ) = putCorruptions(edit, failures, unaddressableCorruptionDetected, tombstones)

    operator fun contains(quarantineId: String): Boolean = prefs.contains(detailPrefix + quarantineId)
}
