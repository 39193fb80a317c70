package mms.staging

/** FNV-1a 64-bit hash of the UTF-8 text, as 16 hex digits. */
internal fun String.fnv1a64Hex(): String {
    var hash = -0x340d631b7bdddcdbL
    for (byte in toByteArray(Charsets.UTF_8)) {
        hash = (hash xor (byte.toLong() and 0xFF)) * 0x100000001b3L
    }
    return java.lang.Long.toHexString(hash).padStart(16, '0')
}

/** The quarantine id of a corrupt preference entry: its key's hash, so the key text is not repeated. */
internal fun describeCoordinate(key: String): String = key.fnv1a64Hex()
