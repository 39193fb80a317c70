package codec

/**
 * Stored recipient lists: one address, or several joined by ';' or ',' as the Telephony provider
 * writes them.
 */
object RecipientCodec {
    fun decode(stored: String): List<String> =
        stored.split(';', ',').map { it.trim() }.filter { it.isNotEmpty() }
}
