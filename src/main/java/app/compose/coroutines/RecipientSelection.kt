/*
 * Holds a list of selected recipients and returns a new instance for each change instead of
 * editing the list. add normalizes the candidate address and reports invalid, duplicate or
 * over-limit input through a result type. Otherwise it wraps an extended copy of the list in
 * Added. containsAddress and removeAddress both match by normalized address.
 */
package app.compose.coroutines

import android.os.Handler
import android.os.Looper
import app.mms5.AddressNormalizer

@Suppress("UNCHECKED_CAST")
internal class RecipientSelection {
    /**
     * Typed Any, but every method casts it to List<SelectedRecipient>, so any other value passed
     * to the first constructor fails on use.
     */
    val recipients: Any

    constructor(recipients: Any) {
        this.recipients = recipients
    }

    constructor() {
        recipients = emptyList<SelectedRecipient>()
        Handler(Looper.getMainLooper())
    }

    /**
     * Checks run in this order: invalid address, then duplicate, then the 128 limit. For example,
     * a duplicate added while at the limit yields AlreadySelected, not LimitReached.
     */
    fun add(candidate: RecipientCandidate): SelectionResult {
        val normalized = AddressNormalizer.selectNormalizedAddress(candidate.address, candidate.normalizedAddressHint) ?: return InvalidAddress(this)
        if (containsAddress(normalized)) {
            return AlreadySelected(this)
        }
        val current = recipients as List<SelectedRecipient>
        if (current.size >= 128) {
            return LimitReached(this)
        }
        val updated = ArrayList<SelectedRecipient>(current.size + 1)
        updated.addAll(current)
        // An empty name falls back to the address; longer names are cut to 128 code points
        val trimmedDisplayName = candidate.displayName.trim()
            .let { display -> if (display.isEmpty()) normalized else if (display.codePointCount(0, display.length) > 128) display.substring(0, display.offsetByCodePoints(0, 128)) else display }
        // Both address fields store the normalized form, so the raw candidate address is not kept.
        updated.add(SelectedRecipient(trimmedDisplayName, normalized, normalized))
        return Added(RecipientSelection(updated))
    }

    fun containsAddress(address: String): Boolean {
        for (recipient in recipients as List<SelectedRecipient>) {
            if (recipient.normalizedAddress == address) {
                return true
            }
        }
        return false
    }

    fun removeAddress(address: String): RecipientSelection {
        val current = recipients as List<SelectedRecipient>
        var changed = false
        val updated = ArrayList<SelectedRecipient>(current.size)
        // Every entry with a matching address is dropped, not just the first one.
        for (recipient in current) {
            if (recipient.normalizedAddress == address) {
                changed = true
            } else {
                updated.add(recipient)
            }
        }
        // When nothing matched, the same instance is returned instead of a copy.
        if (!changed) {
            return this
        }
        return RecipientSelection(updated)
    }

    fun get(): Any = recipients

    companion object {
        @JvmField
        var instance: RecipientSelection? = null
    }
}
