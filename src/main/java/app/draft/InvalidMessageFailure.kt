/*
 * A MessageFailure listing the reasons a message was judged invalid.
 */
package app.draft

internal data class InvalidMessageFailure(val failures: List<String>) : MessageFailure {
    override fun toString(): String = "InvalidMessage(failures=$failures)"
}
