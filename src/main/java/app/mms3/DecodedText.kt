/*
 * Successful text-decode result whose toString masks the decoded text.
 */
package app.mms3

data class DecodedText(val text: String) : TextDecodeResult {
    override fun toString(): String = "Decoded(text=<redacted>)"
}
