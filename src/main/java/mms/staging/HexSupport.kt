package mms.staging

internal object HexSupport {
    /**
     * Matches exactly 32 lowercase hex characters; uppercase digits never match.
     */
    val IdPattern = Regex("^[0-9a-f]{32}$")

    val HexDigits: CharArray = "0123456789abcdef".toCharArray()

    /** A 32-digit lowercase hex token, as the staging store allocates them. */
    fun isValid(text: String): Boolean = IdPattern.matches(text)

    /** A 64-digit lowercase hex token, as an incoming operation's stable token (SHA-256) is. */
    fun isHex64(text: String): Boolean = text.length == 64 && text.all(HexDigits::contains)
}

/** The first 8 characters of a token and an ellipsis, so logs never print it whole. */
internal fun maskToken(token: String): String = "${token.take(8)}..."

