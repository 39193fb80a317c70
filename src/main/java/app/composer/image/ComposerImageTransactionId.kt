/*
 * Holds a transaction id of 1 to 128 printable ASCII characters with no spaces.
 */
package app.composer.image

internal class ComposerImageTransactionId(
    val value: String,
) {
    init {
        require(value.isNotEmpty())
        require(value.length <= 128)
        // Accepts only '!' through '~', so any space or control character fails.
        require(value.all { it in '!'..'~' })
    }

    override fun equals(other: Any?) = other is ComposerImageTransactionId && value == other.value

    override fun hashCode() = value.hashCode()

    /**
     * Hides the id text when printed.
     */
    override fun toString() = "ComposerImageProviderTransactionId(<redacted>)"
}
