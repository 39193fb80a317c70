/*
 * Holds a 32-character lowercase hex string, compared and hashed by value, whose toString never
 * shows it; other input fails require.
 */
package app.composer.image

class OperationToken(
    val value: String,
) {
    init { require(value.length == 32 && value.all { c -> c in '0'..'9' || c in 'a'..'f' }) }

    override fun equals(other: Any?): Boolean {
        return other is OperationToken && value == other.value
    }

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = "ComposerImageOutgoingOperationToken(<redacted>)"
}
