/*
 * Converts between lowercase hex text and byte arrays, two characters per byte, high nibble first.
 */
package app.composer.image

import app.util.hexValue

object HexUtils {
    fun hexToBytes(
        expectedBytes: Int,
        value: String
    ): ByteArray {
        // Requires exactly two characters per byte, so 16 bytes need 32 characters; any other
        // length throws.
        require(value.length == expectedBytes * 2)
        return ByteArray(expectedBytes) { index ->
            (
                    (value[index * 2].hexValue() shl 4) or
                            value[index * 2 + 1].hexValue()
                    ).toByte()
        }
    }

    fun bytesToHex(value: ByteArray): String =
        buildString(value.size * 2) {
            // Masking with 0xff turns byte -1 into 255, so both nibbles index 15 and it is written
            // as "ff".
            value.forEach { byte ->
                val unsigned = byte.toInt() and 0xff
                append(hexDigits[unsigned ushr 4])
                append(hexDigits[unsigned and 0x0f])
            }
        }

    private val hexDigits = "0123456789abcdef".toCharArray()
}
