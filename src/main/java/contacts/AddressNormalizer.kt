package contacts

import android.telephony.PhoneNumberUtils
import java.util.Locale

/**
 * The key under which an address matches another: e-mail addresses lower-cased, phone numbers
 * reduced to their dialable characters (E.164 when a default country is given). Null when blank.
 */
fun normalizeAddress(address: String?, defaultCountry: String?): String? {
    val trimmed = address?.trim().orEmpty()
    if (trimmed.isEmpty()) return null
    if ('@' in trimmed) return trimmed.lowercase(Locale.ROOT)
    if (defaultCountry != null) {
        PhoneNumberUtils.formatNumberToE164(trimmed, defaultCountry)?.let { return it }
    }
    return PhoneNumberUtils.normalizeNumber(trimmed).ifEmpty { trimmed }
}
