package app.mms2

/**
 * How an addr row's type is read: only the four header codes (a report's own parties), or also a
 * legacy row without one, taken as a plain recipient (an original message's recipients).
 */
enum class AddressSource {
    EXACT_HEADER,
    HEADER_OR_LEGACY_NEUTRAL,
}
