/*
 * Hashes bytes with SHA-256 and writes the 32-byte digest as 64 lowercase hex characters.
 */
package app.mms2

import java.security.MessageDigest

internal object Sha256Hex {
    fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest
            .getInstance("SHA-256")
            .digest(bytes)
        val result = StringBuilder(digest.size * 2)
        digest.forEach { byte ->
            val value = byte.toInt() and 0xff
            result.append(HEX_DIGITS[value ushr 4])
            result.append(HEX_DIGITS[value and 0x0f])
        }
        return result.toString()
    }

    private val HEX_DIGITS = "0123456789abcdef".toCharArray()
}
