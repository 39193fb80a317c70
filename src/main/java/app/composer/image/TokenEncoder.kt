/*
 * Turns bytes into lowercase hex, two characters per byte, high nibble first: 0x0A becomes "0a"
 * and -1 becomes "ff".
 */
package app.composer.image

internal object TokenEncoder {
    private val HEX_DIGITS = "0123456789abcdef".toCharArray()

    fun toHex(bytes: ByteArray): String {
        val result = StringBuilder(bytes.size * 2)
        for (value in bytes) {
            val unsigned = value.toInt() and 0xFF
            result.append(HEX_DIGITS[unsigned ushr 4])
            result.append(HEX_DIGITS[unsigned and 0x0F])
        }
        return result.toString()
    }
}
