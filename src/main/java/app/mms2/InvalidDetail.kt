/*
 * Holds a detail string, and toString prints it under the name Invalid.
 */
package app.mms2

internal data class InvalidDetail(val detail: String) {
    override fun toString() = "Invalid(detail=$detail)"
}
