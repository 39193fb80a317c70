/*
 * Holds a recipient-set fingerprint that must be a 32-character lowercase hex string.
 */
package app.composer.image

internal class ComposerImageRecipientSetFingerprint(
    val value: String,
) {
    init {
        require(
            value.length == 32 &&
                value.all {
                    // Allows only characters 0-9 and a-f, so "ABCD…" in upper case is refused.
                    it.code in 0x30..0x39 || it.code in 0x61..0x66
                },
        )
    }

    /**
     * Equality and hashing use only the string value.
     */
    override fun equals(other: Any?) = other is ComposerImageRecipientSetFingerprint && value == other.value

    override fun hashCode() = value.hashCode()

    /**
     * Keeps the fingerprint out of logs.
     */
    override fun toString() = "ComposerImageRecipientSetFingerprint(<redacted>)"
}
