/*
 * Wraps a 32-character lowercase hex image token that compares by value and hides its value from
 * toString.
 */
package app.composer.image

import app.util.CharUtils

class ComposerImageToken(value: String) {
    val value: String = value

    init {
        require(value.matches(Regex("[0-9a-f]{32}")))
    }

    /**
     * Each byte comes from two hex digits, high nibble first, so 32 characters give 16 bytes.
     */
    fun toBytes(): ByteArray =
        ByteArray(16) { index ->
            ((CharUtils.hexValue(value[index * 2]) shl 4) or CharUtils.hexValue(value[index * 2 + 1])).toByte()
        }

    override fun equals(other: Any?): Boolean =
        other is ComposerImageToken && value == other.value

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = "ComposerImageToken(<redacted>)"
}
