/*
 * Carries a detail message as the unavailable identity result.
 */
package app.mms2

internal data class UnavailableState(val detail: String) : IdentityResult {
    override fun toString(): String = "Unavailable(detail=$detail)"
}
