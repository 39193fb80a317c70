/*
 * Lease owner key of 32 lowercase hex characters, redacted in toString.
 */
package app.composer.image

data class LeaseOwnerKey(val value: String) {
    init {
        require(
            value.length == 32 &&
                    value.all { it in '0'..'9' || it in 'a'..'f' }
        )
    }

    /**
     * Decodes to 16 bytes, two characters per byte.
     */
    fun toBytes(): ByteArray =
        HexUtils.hexToBytes(16, value)

    override fun toString(): String =
        "ComposerImageLeaseOwnerKey(<redacted>)"
}
