/*
 * Turns a raw phone address into a digits-only form with an optional leading plus, or null when it
 * can't be read. selectNormalizedAddress prefers the subscriber address and falls back to the
 * message's address.
 */
package app.mms5

/**
 * Phone address normalization for recipients (moved here from MmsDecoder's companion, whose only
 * caller is RecipientSelection; MmsDecoder cannot build yet).
 */
object AddressNormalizer {
    @JvmStatic
    fun selectNormalizedAddress(
        address: String,
        subscriberAddress: String?,
    ): String? {
        // A subscriber address that fails to normalize is treated as absent, so the plain address
        // is tried next.
        if (subscriberAddress != null) {
            val normalized = normalizePhone(subscriberAddress)
            if (normalized != null) {
                return normalized
            }
        }
        return normalizePhone(address)
    }

    @JvmStatic
    fun normalizePhone(raw: String): String? {
        val value = raw.trim()
        if (value.isEmpty() || value.length > 512) {
            return null
        }
        var plusSeen = false
        var digitSeen = false
        val normalized =
            buildString {
                for (i in value.indices) {
                    val c = value[i]
                    val digit = Character.digit(c, 10)
                    if (digit >= 0) {
                        // Any decimal digit is stored as its ASCII form.
                        append('0' + digit)
                        digitSeen = true
                    } else if (c == '+') {
                        // A plus is allowed only before anything is kept, and only once.
                        // Separators are not kept, so "(+1) 555" gives "+1555".
                        if (plusSeen || isNotEmpty()) return null
                        append(c)
                        plusSeen = true
                    } else if (c != ' ' &&
                        c != '-' &&
                        c != '(' &&
                        c != ')' &&
                        c != '.'
                    ) {
                        return null
                    }
                }
            }
        // Input made only of separators or a lone plus, such as "()" or "+", gives null.
        return normalized.takeIf { digitSeen }
    }
}
