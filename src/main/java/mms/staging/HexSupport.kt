package mms.staging

internal object HexSupport {
    /**
     * Matches exactly 32 lowercase hex characters; uppercase digits never match.
     */
    val IdPattern = Regex("^[0-9a-f]{32}$")

    val HexDigits: CharArray = "0123456789abcdef".toCharArray()

    /** A 32-digit lowercase hex token, as the staging store allocates them. */
    fun isValid(text: String): Boolean = IdPattern.matches(text)
}
